/*
 * Builds the singleton listener once, bound to the application context, and injects the
 * AviOnSession singleton before handing it out.
 */
package com.alvafen.app.ble.response.dimming;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BLEPushMessageResponseListener_
        extends BLEPushMessageResponseListener {

    private Context context_;

    private BLEPushMessageResponseListener_(Context context) {
        context_ = context;
    }

    public static BLEPushMessageResponseListener_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside while the bean is built and put back
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps the long-lived singleton from holding a
            // shorter-lived context.
            instance_ = new BLEPushMessageResponseListener_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private static BLEPushMessageResponseListener_ instance_;

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
    }

}
