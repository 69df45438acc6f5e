/*
 * Carries an already-resolved OperableItem with a color reading. RemoteResponseListener applies it
 * through updateOperableItemColorState, and it has no aviId to look up.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.Event;

public class ColorRemoteNotificationEvent implements Event {

    private OperableItem operableItem;
    private ReadColorResponse readColorResponse;

    public ColorRemoteNotificationEvent(OperableItem operableItem, ReadColorResponse readColorResponse) {
        this.operableItem = operableItem;
        this.readColorResponse = readColorResponse;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public ReadColorResponse getReadColorResponse() {
        return readColorResponse;
    }

}
