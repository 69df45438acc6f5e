/*
 * Carries an updated item. The no-argument constructor leaves it null, so getItem() may return
 * null.
 */
package com.alvafen.bus;

import com.alvafen.domain.Item;
import com.alvafen.event.Event;

public final class UpdatedModelEvent implements Event {

    private Item item;

    public UpdatedModelEvent() {
    }

    public UpdatedModelEvent(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

}
