/*
 * Keeps one lazily created RadarSerializer_ bound to the application context. getInstance_ builds
 * it on first call, suspending the view-change notifier around construction and init_ and then
 * restoring the previous notifier; later calls return the same instance.
 */
package com.alvafen.radar;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RadarSerializer_ extends RadarSerializer {

    private Context context_;

    private static RadarSerializer_ instance_;

    public static RadarSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_= OnViewChangedNotifier.replaceNotifier(null);
            instance_ =new RadarSerializer_(context.getApplicationContext() );
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private RadarSerializer_(Context context) {
        context_ = context;
    }

    private void init_() {
    }

}
