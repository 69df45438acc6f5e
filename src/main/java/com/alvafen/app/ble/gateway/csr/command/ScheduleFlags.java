/*
 * Schedule action codes stored as bytes; the low bit gives on or off, for example SUNSET_ON is
 * 0x05 and SUNSET_OFF is 0x04.
 */
package com.alvafen.app.ble.gateway.csr.command;

public enum ScheduleFlags
{

    ON(0x01),
    OFF(0x00),

    SUNRISE_ON(0x03),
    SUNRISE_OFF(0x02),
    SUNSET_ON(0x05),
    SUNSET_OFF(0x04);

    private byte code;

    ScheduleFlags(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }
}
