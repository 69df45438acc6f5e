/*
 * Carries the item an OTA launch concerns. The item is set once and only read afterwards.
 */
package com.alvafen.bus;

import com.alvafen.domain.Item;
import com.alvafen.event.Event;

public final class OTALaunchEvent implements Event {

    Item item;

    public OTALaunchEvent(Item item) {
        this.item = item;
    }

    public Item getItem(){ return item; }
}
