package com.alvafen.bus;

import com.alvafen.domain.Rab;
import com.alvafen.event.Event;

/**
 * A RAB entered UPDATING: its firmware update over the internet is running.
 */
public class OTIInProgressEvent implements Event {

    private Rab item;

    public OTIInProgressEvent(Rab item) {
        this.item = item;
    }

    public Rab getItem() {
        return item;
    }
}
