package com.calterex.csrmesh2;

import android.bluetooth.BluetoothDevice;

/**
 * Callback class for notifications about new devices discovered.
 * Override this class and pass to {@link MeshService#setScanCallback}
 * to receive notification when the service discovers a device.
 */
public class LeScanCallback {
    /**
     * Callback called each time a device was found.
     * 
     * @param device the remote device.
     * @param rssi the received signal strength.
     * @param scanRecord the content of the advertisement record.
     */
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    }

}
