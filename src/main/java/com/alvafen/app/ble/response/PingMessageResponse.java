package com.alvafen.app.ble.response;

/**
 * A device's answer to a ping: its firmware version and whether its date and time are set.
 */
public class PingMessageResponse extends MessageResponse {

    private int major;
    private int minor;
    private int patch;
    private int flags;

    public PingMessageResponse(int major, int minor, int patch, int flags) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.flags = flags;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    /**
     * Bit 0 of the flags byte says the date is set, bit 1 that the time is set.
     */
    public PingFlags getFlags() {
        return PingFlags.values()[flags & 0x03];
    }

    /**
     * The firmware version as major.minor.patch.
     */
    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }

    /**
     * In the order of the flag bits' value: DATE_TIME_UNSET (0), DATE_SET (1), TIME_SET (2),
     * DATE_TIME_SET (3).
     */
    public enum PingFlags {
        DATE_TIME_UNSET,
        DATE_SET,
        TIME_SET,
        DATE_TIME_SET
    }
}
