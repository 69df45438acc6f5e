package com.alvafen.app.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives each scan result, whichever scan API (BLEApiResolver's updated or compatible mode)
 * produced it.
 */
public interface BLEAviOnCallback {

    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
}
