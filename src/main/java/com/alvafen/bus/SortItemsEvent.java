/*
 * Reports whether sort mode is on, as a flag set once at construction.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class SortItemsEvent implements Event {

    private boolean onSortMode = false;

    public SortItemsEvent(boolean onSortMode) {
        this.onSortMode = onSortMode;
    }

    public boolean isOnSortMode() {
        return onSortMode;
    }
}
