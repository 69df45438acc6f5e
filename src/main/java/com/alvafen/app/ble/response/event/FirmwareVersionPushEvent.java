/*
 * Push event pairing a device's aviId with the firmware version response received from it.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;

public class FirmwareVersionPushEvent extends PushEvent<FirmwareVersionMessageResponse> {

    public FirmwareVersionPushEvent(int aviId, FirmwareVersionMessageResponse response) {
        super(aviId, response);
    }
}
