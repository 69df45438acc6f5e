/*
 * Keeps one shared AppDataCollector built from the application context. The first getInstance_
 * call creates it and fills appDataManager and trackEventExecutor, and later calls return it
 * unchanged.
 */
package com.alvafen.app.rating;

import android.content.Context;

import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppDataCollector_
    extends AppDataCollector
{
    private static AppDataCollector_ instance_;

    private Context context_;

    private AppDataCollector_(Context context) {
        context_ = context;
    }

    public static AppDataCollector_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is set to null while the instance is built and wired, then
            // the previous one is restored.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, so the singleton holds no activity.
            instance_ = new AppDataCollector_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        appDataManager = AppDataManager_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
    }

}
