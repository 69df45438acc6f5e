package com.alvafen.event;

/**
 * Marker interface for objects posted through {@link EventManager}.
 */
public interface Event {
}
