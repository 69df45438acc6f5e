/*
 * Created by ReadDimMessageResponse.createEvent. BLEPushMessageResponseListener looks up its aviId
 * and applies the dimming level.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;

public class ReadDimmingNotificationEvent extends PushEvent<ReadDimMessageResponse> {

    public ReadDimmingNotificationEvent(int aviId, ReadDimMessageResponse response) {
        super(aviId, response);
    }

}
