package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothDevice;

/**
 * A bridge seen in an advert: the device, the advert's signal strength and when it was seen, in
 * elapsed-realtime nanoseconds.
 */
final class DiscoveredDevice {

    private final BluetoothDevice device;
    private final int rssi;
    private final long timestamp;

    DiscoveredDevice(BluetoothDevice device, int rssi, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    BluetoothDevice getDevice() {
        return device;
    }

    int getRssi() {
        return rssi;
    }

    long getTimestamp() {
        return timestamp;
    }
}
