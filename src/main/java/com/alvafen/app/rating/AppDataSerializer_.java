/*
 * Keeps one shared AppDataSerializer holding the application context. init_ is empty, so
 * first-time setup only stores the context while the notifier is suspended.
 */
package com.alvafen.app.rating;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppDataSerializer_
    extends AppDataSerializer
{
    private static AppDataSerializer_ instance_;

    private Context context_;

    private AppDataSerializer_(Context context) {
        context_ = context;
    }

    public static AppDataSerializer_ getInstance_(Context context) {
        // Later calls return the first instance and ignore the context passed in.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AppDataSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
