/*
 * Push event tying a wake-up response message to the aviId of the device that sent it.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.WakeUpMessageResponse;

public class WakeUpPushEvent extends PushEvent<WakeUpMessageResponse> {

    public WakeUpPushEvent(int aviId, WakeUpMessageResponse response) {
        super(aviId, response);
    }

}
