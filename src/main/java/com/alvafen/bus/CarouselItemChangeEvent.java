/*
 * Signals a carousel item change and records whether a click caused it.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class CarouselItemChangeEvent implements Event {

    boolean fromClick = false;

    public CarouselItemChangeEvent(boolean fromClick) {
        this.fromClick = fromClick;
    }

    public boolean isFromClick() {
        return fromClick;
    }
}
