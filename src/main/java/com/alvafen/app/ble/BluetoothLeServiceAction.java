package com.alvafen.app.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;

/**
 * Broadcasts of the BLE layer. The gateways and the bridge send them inside the app; the screens
 * register for them. The extras travel as given to send(Bundle): "CONNECTION_STATE" (a
 * BLEBridge.ConnectionState), "GROUP_ID", "SCENE_ID", "DEVICE_ID", and for a discovered device
 * "DEVICE_UUID", "DEVICE_NAME", "VENDOR", "PRODUCT_ID" and "MAC_ADDRESS".
 * ON_BLUETOOTH_CONNECTION_STATE_CHANGED is the system's adapter state broadcast (extra
 * BluetoothAdapter.EXTRA_STATE), so it is registered with the context rather than locally.
 */
public enum BluetoothLeServiceAction {
    ON_CONNECTION_STATE_CHANGED,
    ON_GROUP_UPDATED,
    ON_GROUP_REMOVED,
    ON_UNCLAIMED,
    ON_MESSAGE_NOT_SENT,
    ON_DEVICE_DISCOVERED,
    ON_TIMEOUT,
    ON_CLAIMED,
    ON_SCENE_UPDATED,
    ON_SCENE_REMOVED,
    ON_POWER_STATE,
    ON_BLUETOOTH_CONNECTION_STATE_CHANGED(BluetoothAdapter.ACTION_STATE_CHANGED, false);

    private final String action;
    private final boolean local;

    BluetoothLeServiceAction() {
        this.action = BluetoothLeServiceAction.class.getName() + "." + name();
        this.local = true;
    }

    BluetoothLeServiceAction(String action, boolean local) {
        this.action = action;
        this.local = local;
    }

    public void send() {
        send(null);
    }

    public void send(Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        Context context = AviOnApplication.getInstance();
        if (local) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    public void register(Context context, BroadcastReceiver receiver) {
        if (local) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        } else {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    public void unregister(Context context, BroadcastReceiver receiver) {
        if (local) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } else {
            context.unregisterReceiver(receiver);
        }
    }
}
