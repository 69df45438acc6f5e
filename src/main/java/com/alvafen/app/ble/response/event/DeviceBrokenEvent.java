/*
 * Marker event with no data, where its type alone is the signal.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.event.Event;

public class DeviceBrokenEvent implements Event {

}
