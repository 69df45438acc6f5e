/*
 * Marker event with no fields; its type alone is the signal.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class EmailChangedEvent implements Event {
}
