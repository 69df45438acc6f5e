package com.alvafen.bus;

import com.alvafen.domain.Rab;
import com.alvafen.event.Event;

/**
 * A RAB went from UPDATING back to ONLINE: its firmware update over the internet is done.
 */
public class OTICompletedEvent implements Event {

    private Rab item;

    public OTICompletedEvent(Rab item) {
        this.item = item;
    }

    public Rab getItem() {
        return item;
    }
}
