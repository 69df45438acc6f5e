/*
 * Lists the object codes of the device command set, each stored as a byte, with NONE as the
 * fallback for codes that match nothing.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public enum Noun
{

    DIMMING(0x0A),
    FADE_TIME(0x19),
    COUNTDOWN(0x09),

    DATE(0x15),

    TIME(0x16),

    SCHEDULE(0x07),

    GROUPS(0x03),

    SUNRISE_SUNSET(0x06),

    ASSOCIATION(0x1B),

    WAKE_STATUS(0x1C),

    COLOR(0x1D),

    CONFIG(0x1E),

    WIFI_NETWORKS(0x1F),

    ASSOCIATED_WIFI_NETWORK(0x20),

    ASSOCIATED_WIFI_NETWORK_STATUS(0x21),

    SCENES(0x22),
    SCHEDULE_2(0x23),

    RAB_IP(0x24),

    RAB_ENV(0x25),

    FIRMWARE_VERSION(0x28),

    NONE(0xFF);


    private byte code;

    Noun(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * The int argument is compared with the byte code widened to int, so 0x1D matches COLOR. Any
     * code that matches nothing returns NONE, not null.
     */
    public static Noun fromCode(final int code) {
        return Iterables.tryFind(Lists.newArrayList(values()), new Predicate<Noun>() {

            @Override
            public boolean apply(Noun noun) {
                return code == noun.code;
            }

        }).or(NONE);
    }

}
