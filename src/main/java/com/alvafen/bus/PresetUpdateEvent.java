/*
 * Marker event with no data; its type alone is the signal.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class PresetUpdateEvent implements Event {
}
