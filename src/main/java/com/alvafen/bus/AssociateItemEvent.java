/*
 * Carries an operable item with an active flag. Both are fixed in the constructor and read back
 * unchanged through the getters by whoever receives the event.
 */
package com.alvafen.bus;

import com.alvafen.domain.OperableItem;
import com.alvafen.event.Event;

public final class AssociateItemEvent implements Event {


    OperableItem operableItem;

    boolean active;

    public AssociateItemEvent(boolean active, OperableItem operableItem) {

        this.active = active;
        this.operableItem = operableItem;

    }

    public boolean isActive() {
        return active;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }
}
