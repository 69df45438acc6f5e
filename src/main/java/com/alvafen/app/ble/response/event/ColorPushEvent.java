/*
 * Push event carrying a color reading for the device with the given aviId.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.ReadColorResponse;

public class ColorPushEvent extends PushEvent<ReadColorResponse> {

    public ColorPushEvent(int aviId, ReadColorResponse response) {
        super(aviId, response);
    }
}
