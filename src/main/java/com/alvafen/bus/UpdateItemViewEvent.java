/*
 * Carries one int id, set at construction and returned by getId().
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class UpdateItemViewEvent implements Event {

    private int id;

    public UpdateItemViewEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}
