/*
 * Marker event with no data; receivers act on its type alone.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class FetchLocationEvent implements Event {
}
