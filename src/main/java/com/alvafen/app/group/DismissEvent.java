/*
 * Marker Event with no data; its type alone identifies it.
 */
package com.alvafen.app.group;

import com.alvafen.event.Event;

public class DismissEvent implements Event {
}
