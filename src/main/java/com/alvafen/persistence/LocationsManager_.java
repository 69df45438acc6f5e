/*
 * Holds one lazily created LocationsManager per process, bound to the application context rather
 * than the caller's context. The view-change notifier is cleared during creation and restored
 * afterwards.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationsManager_
    extends LocationsManager
{

    private static LocationsManager_ instance_;
    private Context context_;

    private LocationsManager_(Context context) {
        context_ = context;
    }

    public static LocationsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context outlives activities, so the singleton holds no activity.
            instance_ = new LocationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
