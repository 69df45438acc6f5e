/*
 * On the first call getInstance_ creates one listener bound to the application context, and later
 * calls return that same instance. init_ is empty because nothing is injected.
 */
package com.alvafen.app.ble.response.dimming;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RemoteResponseListener_ extends RemoteResponseListener {

    private Context context_;

    private RemoteResponseListener_(Context context) {
        context_ = context;
    }

    public static RemoteResponseListener_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view-change notifier is detached during construction and restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new RemoteResponseListener_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static RemoteResponseListener_ instance_;

    private void init_() {}
}
