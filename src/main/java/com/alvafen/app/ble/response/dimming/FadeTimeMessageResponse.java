/*
 * Holds a device id and a fade time in milliseconds, set only in the constructor. Unlike
 * ReadDimMessageResponse it is not a PushMessage, so it cannot back a PushEvent.
 */
package com.alvafen.app.ble.response.dimming;

import com.alvafen.app.ble.response.MessageResponse;

public class FadeTimeMessageResponse extends MessageResponse {

    private int deviceId;
    private int fadeTimeInMillis;

    public FadeTimeMessageResponse(int deviceId, int fadeTimeInMillis) {
        this.deviceId = deviceId;
        this.fadeTimeInMillis = fadeTimeInMillis;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getFadeTimeInMillis() {
        return fadeTimeInMillis;
    }
}
