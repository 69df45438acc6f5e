package com.alvafen.event;

/**
 * Marker for objects that register with {@link EventManager} to receive events.
 */
public interface Subscriber {
}
