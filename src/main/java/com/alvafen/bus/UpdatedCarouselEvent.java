/*
 * Carries the operable item for a carousel update. The constructor takes it and getOperableItem()
 * returns it unchanged.
 */
package com.alvafen.bus;

import com.alvafen.domain.OperableItem;
import com.alvafen.event.Event;

public class UpdatedCarouselEvent implements Event {

    private OperableItem operableItem;

    public UpdatedCarouselEvent(OperableItem operableItem) {
        this.operableItem = operableItem;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }

}
