// Stand-in for the Genymotion Java API (com.genymotion.api.GenymotionManager), which no registry
// serves. Whether the app runs in the Genymotion simulator is a setting here: the Java system
// property "genymotion.device" set to "true" (e.g. -Dgenymotion.device=true) says it does, so the
// app's own simulating gateway is chosen on a machine without a Bluetooth LE mesh.
package com.genymotion.api;

public final class GenymotionManager {

    public static final String DEVICE_PROPERTY = "genymotion.device";

    private GenymotionManager() {
    }

    public static boolean isGenymotionDevice() {
        return Boolean.getBoolean(DEVICE_PROPERTY);
    }
}
