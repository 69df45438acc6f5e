/*
 * Data-free marker event; receivers act on its type alone.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class BLEDeviceFoundEvent implements Event {
}
