/*
 * Carries the item tag picked by a filter carousel click, fixed at construction.
 */
package com.alvafen.bus;

import com.alvafen.domain.Item;
import com.alvafen.event.Event;

public class FilterCarouselClickEvent implements Event {

    private Item.Tag itemTag;

    public FilterCarouselClickEvent(Item.Tag itemTag) {
        this.itemTag = itemTag;
    }

    public Item.Tag getItemTag() {
        return itemTag;
    }

}
