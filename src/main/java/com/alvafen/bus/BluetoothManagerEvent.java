/*
 * Event whose only payload is an enable flag. The private constructor makes callers use enable()
 * or disable(), which set the flag to true or false.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class BluetoothManagerEvent implements Event {

    private boolean enable = false;

    private BluetoothManagerEvent(boolean enable) {
        this.enable = enable;
    }

    public static BluetoothManagerEvent enable() {
        return new BluetoothManagerEvent(true);
    }

    public static BluetoothManagerEvent disable() {
        return new BluetoothManagerEvent(false);
    }

    public boolean isEnable() {
        return enable;
    }

}
