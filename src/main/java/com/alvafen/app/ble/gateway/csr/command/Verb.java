/*
 * Lists the operation codes of the device command set as bytes, with NONE returned by fromCode
 * when no verb matches.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public enum Verb
{

    WRITE(0x00),

    READ(0x01),

    INSERT(0x02),

    TRUNCATE(0x03),

    COUNT(0x04),

    DELETE(0x05),

    PING(0x06),

    SYNC(0x07),

    OTA(0x08),

    UPDATE(0x10),

    PUSH(0x0B),

    SCAN_WIFI(0x0C),

    CANCEL_DATASTREAM(0x0D),

    DISCONNECT_OTA(0x12),

    NONE(0xFF);


    private byte code;

    Verb(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Compares against the byte code widened to int, so fromCode(0x10) gives UPDATE, and
     * fromCode(0x09), which no verb uses, gives NONE.
     */
    public static Verb fromCode(final int code) {
        return Iterables.tryFind(Lists.newArrayList(values()), new Predicate<Verb>() {

            @Override
            public boolean apply(Verb verb) {
                return code == verb.code;
            }

        }).or(NONE);
    }

}
