package com.alvafen.app.LocationService;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Singleton wiring for the location service. instance_ is assigned before init_, so the session
 * built there, which asks for this service, gets this same instance.
 */
public final class LocationService_
    extends LocationService
{

    private Context context_;
    private static LocationService_ instance_;

    private LocationService_(Context context) {
        context_ = context;
    }

    public static LocationService_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new LocationService_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        session = AviOnSession_.getInstance_(context_);
        afterInject();
    }

}
