/*
 * Chooses and holds the BLEBridge implementation and forwards connection, scan and state calls to
 * it. afterInject picks a Samsung or a generic bridge and then initializes it. The choice comes
 * from the signed-in user's saved setting when bridge settings are allowed and have been updated,
 * and otherwise from the phone manufacturer. Every forwarding method relies on afterInject having
 * set bleBridge.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;
import android.os.Build;

import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.User;
import com.alvafen.persistence.UserManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class BridgeController {

    @RootContext
    protected Context context;

    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * The ordinal is saved in the user's credentials (SAMSUNG 0, OTHER 1), so reordering these
     * constants changes what saved values mean.
     */
    private enum LogicType {
        SAMSUNG,
        OTHER
    }

    private BLEBridge bleBridge;
    private static final String TAG = BridgeController.class.getSimpleName();

    public BluetoothLeServiceGateway getMeshGateway() {
        return bleBridge.getMeshGateway();
    }

    public Boolean isBridgeConnected() {
        return bleBridge.isBridgeConnected();
    }

    @AfterInject
    protected void afterInject() {
        // Lowercased so that the match on "samsung" ignores case.
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        AviOnLogger.i(TAG, "Phone manufacturer " + manufacturer);

        if (permissionsManager.isBridgeSettingsAvailable()) {
            User.getInstance();
            if (User.isAuthenticated() && User.getInstance().getCredentials().isBridgeSettingsUpdated()) {
                // The saved ordinal indexes values() directly; a value outside 0..1 throws
                // ArrayIndexOutOfBoundsException.
                LogicType logicType = LogicType.values()[User.getInstance().getCredentials().getBridgeLogic()];
                switch (logicType) {
                    case SAMSUNG:
                        AviOnLogger.i(TAG, "FORCE SAMSUNG BRIDGE");
                        bleBridge = SamsungBridge_.getInstance_(context);
                        bleBridge.initializeConfiguration();
                        // Returning here skips manufacturer detection and leaves the saved choice
                        // unchanged.
                        return;
                    case OTHER:
                        AviOnLogger.i(TAG, "FORCE OTHER BRIDGE");
                        bleBridge = CustomBridge_.getInstance_(context);
                        bleBridge.initializeConfiguration();
                        return;
                    default:
                        bleBridge.initializeConfiguration();
                        return;
                }
            }
        }

        LogicType logicType;
        switch (manufacturer) {
            case "samsung":
                AviOnLogger.i(TAG, "SAMSUNG BRIDGE");
                bleBridge = SamsungBridge_.getInstance_(context);
                logicType = LogicType.SAMSUNG;
                break;
            default:
                AviOnLogger.i(TAG, "OTHER BRIDGE");
                bleBridge = CustomBridge_.getInstance_(context);
                logicType = LogicType.OTHER;
        }

        User.getInstance();
        // The detected choice is saved only for a signed-in user; it is read back above only once
        // the bridge settings are marked as updated.
        if (User.isAuthenticated()) {
            User.getInstance().getCredentials().setBridgeLogic(logicType.ordinal());
            UserManager.saveCurrentUser();
        }

        bleBridge.initializeConfiguration();
    }

    public void updateBluetoothAdapter() {
        bleBridge.updateBluetoothAdapter();
    }

    public BLEBridge.ConnectionState getConnectionState() {
        return bleBridge.getConnectionState();
    }

    public String getLastConnectedDevice() {
        return bleBridge.getLastConnectedDevice();
    }

    public void disconnect() {
        bleBridge.disconnect();
    }

    public void startScan() {
        bleBridge.startScan();
    }

    public void stopScan() {
        bleBridge.stopScan();
    }
}
