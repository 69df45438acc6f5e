/*
 * A ResponseEvent subtype that adds nothing. Both constructors pass straight through to the
 * parent, so receivers can tell schedule updates apart by type alone.
 */
package com.alvafen.bus;

import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesResponseCode;
import com.alvafen.rest.PushChanges;

public final class ScheduleUpdatedEvent extends ResponseEvent {

    public ScheduleUpdatedEvent() {
        super();
    }

    public ScheduleUpdatedEvent(PushChanges.ChangesAction action, ChangesResponseCode code, MessageResponseCode messageCode) {
        super(action, code, messageCode);
    }

}
