package com.alvafen.app.ble;

/**
 * Hears the bridge connection of a gateway: BLEBridge sets itself on the gateway it creates.
 */
public interface GatewayConnectionStateListener {

    void onConnecting();

    void onConnected();

    void onDisconnecting();

    void onDisconnected();
}
