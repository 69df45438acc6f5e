/*
 * Lazily builds one shared BridgeController_ on the application context, fills its
 * permissionsManager and context fields, and then runs afterInject. The view-change notifier is
 * detached while the instance is built and restored afterwards.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BridgeController_ extends BridgeController {
    private Context context_;
    private static BridgeController_ instance_;

    private BridgeController_(Context context) {
        context_ = context;
    }

    public static BridgeController_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the instance does not keep the caller's
            // context.
            instance_ = new BridgeController_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        permissionsManager = PermissionsManager_.getInstance_(context_);
        context = context_;
        afterInject();
    }
}
