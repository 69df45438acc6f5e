/*
 * Data-free marker event; its type alone is the signal.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class DismissOverlayEvent implements Event {
}
