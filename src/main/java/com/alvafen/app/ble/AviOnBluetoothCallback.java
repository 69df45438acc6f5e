package com.alvafen.app.ble;

import android.bluetooth.BluetoothGattCallback;

/**
 * GATT callback for the short connections BLEIssuesSolver opens only to refresh a device's cache;
 * their events are not needed, so the default (empty) handlers are kept.
 */
public class AviOnBluetoothCallback extends BluetoothGattCallback {
}
