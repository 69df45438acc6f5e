/*
 * Carries one microcontroller's firmware version and id. createEvent wraps it, together with a
 * service id, into a FirmwareVersionPushEvent so the reply can be delivered as a push event.
 */
package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent;

/**
 * Firmware version of one microcontroller of a device.
 */
public class FirmwareVersionMessageResponse extends MessageResponse implements PushMessage<FirmwareVersionPushEvent> {

    private int major;
    private int minor;
    private int patch;
    private int microcontrollerId;

    public FirmwareVersionMessageResponse(int major, int minor, int patch, int microcontrollerId) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.microcontrollerId = microcontrollerId;
    }

    public int getMicrocontrollerId() {
        return microcontrollerId;
    }

    /**
     * The version as major.minor.patch, the form Firmware compares.
     */
    public String versionToString() {
        // The parts are joined without padding: major 1, minor 10, patch 0 gives 1.10.0.
        return major + "." + minor + "." + patch;
    }

    @Override
    public FirmwareVersionPushEvent createEvent(int aviServiceID) {
        return new FirmwareVersionPushEvent(aviServiceID, this);
    }
}
