/*
 * Push event tying a status response message to the aviId of the device that sent it.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.RabStatusMessageResponse;

public class RabStatusPushEvent extends PushEvent<RabStatusMessageResponse> {

    public RabStatusPushEvent(int aviId, RabStatusMessageResponse response) {
        super(aviId, response);
    }

}
