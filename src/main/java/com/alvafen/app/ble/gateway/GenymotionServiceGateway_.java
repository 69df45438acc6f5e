/*
 * Holds the single shared instance of the simulated gateway for the process, created on first
 * request and bound to the application context.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GenymotionServiceGateway_
    extends GenymotionServiceGateway
{

    private Context context_;
    private static GenymotionServiceGateway_ instance_;

    private GenymotionServiceGateway_(Context context) {
        context_ = context;
    }

    /**
     * Creates the instance on the first call only, keeping the application context rather than the
     * one passed in.
     */
    public static GenymotionServiceGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside during construction and restored
            // afterward.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new GenymotionServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
