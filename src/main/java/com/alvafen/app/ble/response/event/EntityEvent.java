/*
 * Base for events addressed to one entity by aviId. belongsTo lets subscribers filter events by
 * comparing that id with the entity's own.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.domain.Entity;
import com.alvafen.event.Event;

/**
 * Event with entity.
 */
public abstract class EntityEvent implements Event {

    protected int aviId;

    public int getAviId() {
        return aviId;
    }


    public boolean belongsTo(Entity entity) {
        return aviId == entity.getAviId();
    }

}
