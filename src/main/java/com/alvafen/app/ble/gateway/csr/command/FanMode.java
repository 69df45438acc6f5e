/*
 * Fan direction codes as the device encodes them, with DOWN as 0x02 and UP as 0x01, plus one
 * configuration key of 0x01 shared by both.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;

public enum FanMode
{


    DOWN((byte) 0x02),
    UP((byte) 0x01);

    private static final int CONFIG_KEY = 0x01;

    public static int getConfigKey() {
        return CONFIG_KEY;
    }

    private byte mode;

    FanMode(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }

    /**
     * Returns null for any byte other than 0x01 or 0x02.
     */
    public static FanMode fromMode(final byte mode) {
        return FluentIterable.from(Arrays.asList(values())).firstMatch(new Predicate<FanMode>() {

            @Override
            public boolean apply(FanMode fanMode) {
                return fanMode.mode == mode;
            }

        }).orNull();
    }

}
