/*
 * Republishes a ColorPushEvent as a separate event type once its color has been applied. Every
 * accessor delegates to the wrapped push event.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.domain.Entity;

public class ColorChangedEvent extends PushEvent<ReadColorResponse> {

    private ColorPushEvent pushEvent;

    public ColorChangedEvent(ColorPushEvent pushEvent) {
        // The superclass receives the same id and response, so the inherited fields match the
        // delegate's values.
        super(pushEvent.aviId, pushEvent.getResponse());
        this.pushEvent = pushEvent;
    }

    @Override
    public int getAviId() {
        return pushEvent.getAviId();
    }

    @Override
    public ReadColorResponse getResponse() {
        return pushEvent.getResponse();
    }

    @Override
    public boolean belongsTo(Entity entity) {
        return pushEvent.belongsTo(entity);
    }
}
