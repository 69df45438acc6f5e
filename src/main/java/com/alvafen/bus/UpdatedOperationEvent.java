/*
 * Event without data; its explicit empty constructor adds no state.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class UpdatedOperationEvent implements Event {

    public UpdatedOperationEvent() {
    }

}
