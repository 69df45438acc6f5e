package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.WakeUpPushEvent;

/**
 * Pushed by a battery device when it wakes up: its firmware version and battery state.
 */
public class WakeUpMessageResponse extends MessageResponse implements PushMessage<WakeUpPushEvent> {

    private int major;
    private int minor;
    private int patch;
    private int batteryLevel;
    private int batteryAllowOTA;

    public WakeUpMessageResponse(int major, int minor, int patch, int batteryLevel, int batteryAllowOTA) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.batteryLevel = batteryLevel;
        this.batteryAllowOTA = batteryAllowOTA;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Any non-zero flag means the battery holds enough for a firmware update.
     */
    public boolean isBatteryAllowOTA() {
        return batteryAllowOTA != 0;
    }

    /**
     * The firmware version as major.minor.patch.
     */
    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }

    @Override
    public WakeUpPushEvent createEvent(int aviServiceID) {
        return new WakeUpPushEvent(aviServiceID, this);
    }
}
