/*
 * Pairs an already-resolved OperableItem with a dimming value. RemoteResponseListener passes both
 * to updateOperableItemDimState, where zero versus nonzero decides power for items that cannot
 * dim.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.domain.OperableItem;
import com.alvafen.event.Event;

public class DimmingRemoteNotificationEvent implements Event {

    private OperableItem operableItem;
    private int dimmingValue;

    public DimmingRemoteNotificationEvent(OperableItem operableItem, int dimmingValue) {
        this.operableItem = operableItem;
        this.dimmingValue = dimmingValue;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

    public int getDimmingValue() {
        return dimmingValue;
    }

}
