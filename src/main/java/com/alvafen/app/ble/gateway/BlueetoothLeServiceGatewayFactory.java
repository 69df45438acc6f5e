/*
 * Chooses the BLE service gateway for the current device. On a Genymotion emulator it takes the
 * Genymotion gateway, and on any other device the CSR mesh gateway, both from getInstance_. The
 * given connection-state listener is set on the chosen gateway before it is returned.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.CSRMeshServiceGateway_;
import com.genymotion.api.GenymotionManager;

public class BlueetoothLeServiceGatewayFactory {
    public static BluetoothLeServiceGateway create(Context context, GatewayConnectionStateListener gatewayConnectionStateListener) {
        BluetoothLeServiceGateway gateway;

        if (GenymotionManager.isGenymotionDevice()) {
            gateway = GenymotionServiceGateway_.getInstance_(context);
        } else {
            gateway = CSRMeshServiceGateway_.getInstance_(context);
        }

        gateway.setGatewayConnectionStateListener(gatewayConnectionStateListener);

        return gateway;
    }
}
