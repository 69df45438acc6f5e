/*
 * Provides the single BLEIssuesSolver instance. getInstance_ builds it on the first call with the
 * application context, and init_ copies that context into the injected field and then runs
 * afterInject. The turnOffBLE override moves the adapter shutdown onto the UI thread.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BLEIssuesSolver_ extends BLEIssuesSolver {

    private Context context_;
    private static BLEIssuesSolver_ instance_;

    private BLEIssuesSolver_(Context context) {
        context_ = context;
    }

    public static BLEIssuesSolver_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is used, so the singleton does not hold on to a
            // shorter-lived context.
            instance_ = new BLEIssuesSolver_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        afterInject();
    }

    @Override
    protected void turnOffBLE() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                BLEIssuesSolver_.super.turnOffBLE();
            }
        }, 0L);
    }

}
