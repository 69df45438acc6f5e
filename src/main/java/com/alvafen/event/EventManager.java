/*
 * Thin wrapper over the process-wide default EventBus, so every instance shares one bus and its
 * sticky events. register checks state first because EventBus rejects registering the same
 * subscriber twice.
 */
package com.alvafen.event;

import de.greenrobot.event.EventBus;

public class EventManager {
    public EventManager() {
        eventBus = EventBus.getDefault();
    }

    public void post(Event event) {
        eventBus.post(event);
    }

    public void postSticky(Event event) {
        eventBus.postSticky(event);
    }

    /**
     * Only the class of the argument is used to look up the sticky event.
     */
    public Event getSticky(Event event) {
        return eventBus.getStickyEvent(event.getClass());
    }

    public void cleanSticky(){
        eventBus.removeAllStickyEvents();
    }

    public void register(Subscriber subscriber) {
        if(!eventBus.isRegistered(subscriber))
            eventBus.register(subscriber);
    }

    public void unregister(Subscriber subscriber) {
        if(eventBus.isRegistered(subscriber))
            eventBus.unregister(subscriber);
    }

    private EventBus eventBus;
}
