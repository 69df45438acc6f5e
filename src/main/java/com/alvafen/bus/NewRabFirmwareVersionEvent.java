/*
 * Carries only an integer Rab id, set once in the constructor.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class NewRabFirmwareVersionEvent implements Event {

    private int rabId;

    public NewRabFirmwareVersionEvent(int rabId) {
        this.rabId = rabId;
    }

    public int getRabId() {
        return rabId;
    }
}
