/*
 * Base for events built from a pushed message response. It binds the response to the sender's
 * aviId, which the inherited belongsTo compares against entities.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.PushMessage;

public abstract class PushEvent<T extends MessageResponse & PushMessage> extends EntityEvent {

    protected T response;

    public PushEvent(int aviId, T response) {
        this.aviId = aviId;
        this.response = response;
    }

    public T getResponse() {
        return response;
    }
}
