/*
 * Bundles a changes action, a changes response code and a message response code into one event.
 * ScheduleUpdatedEvent extends this class without adding fields.
 */
package com.alvafen.bus;

import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesResponseCode;
import com.alvafen.event.Event;
import com.alvafen.rest.PushChanges;

public class ResponseEvent implements Event {

    private PushChanges.ChangesAction changesAction;

    private ChangesResponseCode changesResponseCode;
    private MessageResponseCode messageResponseCode;

    /**
     * Leaves all three fields null, so every getter returns null for an event built this way.
     */
    public ResponseEvent() {
    }

    public ResponseEvent(PushChanges.ChangesAction action, ChangesResponseCode code, MessageResponseCode messageCode) {
        this.changesAction = action;
        this.changesResponseCode = code;
        this.messageResponseCode = messageCode;
    }

    public PushChanges.ChangesAction getChangesAction() {
        return changesAction;
    }

    public ChangesResponseCode getChangesResponseCode() {
        return changesResponseCode;
    }

    public MessageResponseCode getMessageResponseCode() {
        return messageResponseCode;
    }

}
