/*
 * Carries a Rab whose status was updated, held in a public field.
 */
package com.alvafen.bus;

import com.alvafen.domain.Rab;
import com.alvafen.event.Event;

public class RabStatusUpdatedEvent implements Event {

    public Rab rab;

    public RabStatusUpdatedEvent(Rab rab)
    {
        this.rab = rab;
    }
}
