package com.alvafen.event;

import de.greenrobot.event.EventBus;

public class EventManager {
    public EventManager() {
        eventBus = EventBus.getDefault();
    }

    public void post(Event event) {
        eventBus.d(event);
    }

    public void postSticky(Event event) {
        eventBus.e(event);
    }

    public Event getSticky(Event event) {
        return eventBus.a(event.getClass());
    }

    public void cleanSticky(){
        eventBus.removeAllStickyEvents();
    }

    public void register(Subscriber subscriber) {
        if(!eventBus.b(subscriber))
            eventBus.a(subscriber);
    }

    public void unregister(Subscriber subscriber) {
        if(eventBus.b(subscriber))
            eventBus.c(subscriber);
    }

    private EventBus eventBus;
}
