/*
 * Marker event with no data; receivers react to its type alone.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class AvailableProductsEvent implements Event {
}
