/*
 * Gives out one shared LocationsSerializer, created on the first request and holding the
 * application context.
 */
package com.alvafen.persistence;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationsSerializer_
    extends LocationsSerializer
{

    private Context context_;
    private static LocationsSerializer_ instance_;

    private LocationsSerializer_(Context context) {
        context_ = context;
    }

    public static LocationsSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            // Construction runs with the OnViewChangedNotifier replaced by null, and the previous
            // notifier is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocationsSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
