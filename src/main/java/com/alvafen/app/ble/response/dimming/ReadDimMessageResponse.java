/*
 * Carries a device id and a dimming level read from a device. As a PushMessage it converts itself
 * into a ReadDimmingNotificationEvent, which BLEPushMessageResponseListener handles.
 */
package com.alvafen.app.ble.response.dimming;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.PushMessage;
import com.alvafen.app.ble.response.event.ReadDimmingNotificationEvent;

public class ReadDimMessageResponse extends MessageResponse implements PushMessage<ReadDimmingNotificationEvent> {

    private int deviceId;
    private int dimming;

    public ReadDimMessageResponse(int deviceId, int dimming) {
        this.deviceId = deviceId;
        this.dimming = dimming;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public int getDimming() {
        return dimming;
    }

    @Override
    public ReadDimmingNotificationEvent createEvent(int aviId) {
        return new ReadDimmingNotificationEvent(aviId, this);
    }
}
