/*
 * Marker event with no fields; its type alone carries the meaning.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class DiscardChangesEvent implements Event {
}
