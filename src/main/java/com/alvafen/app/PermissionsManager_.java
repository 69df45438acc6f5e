/*
 * Lazily builds one PermissionsManager_ bound to the application context and wires its session and
 * context before handing it out; later calls return that same instance whatever context they pass.
 */
package com.alvafen.app;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionsManager_ extends PermissionsManager {

    private Context context_;
    private static PermissionsManager_ instance_;

    private PermissionsManager_(Context context) {
        context_ = context;
    }



    public static PermissionsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the current view notifier during construction so setup isn't reported to it,
            // then restores it.
            OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new PermissionsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private void init_() {
        this.session = AviOnSession_.getInstance_(context_);
        this.context = context_;
    }
}
