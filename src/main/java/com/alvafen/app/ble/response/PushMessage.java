package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.PushEvent;

/* A message that generates a push event */
public interface PushMessage<T extends PushEvent> {

    /**
     * Builds the event tagged with the service ID passed in.
     */
    T createEvent(int aviServiceID);
}
