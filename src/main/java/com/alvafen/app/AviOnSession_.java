/*
 * Lazily builds the single session instance on an application context. Each injected field is
 * filled from its own singleton accessor, the application from the app instance and the REST
 * client as a new object, before afterInject runs. getPushNotificationMessage is routed through a
 * background executor with a 2000 ms delay.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.radar.RadarManager_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnSession_
    extends AviOnSession
{

    private Context context_;
    private static AviOnSession_ instance_;

    private AviOnSession_(Context context) {
        context_ = context;
    }

    public static AviOnSession_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is swapped for null during construction and restored
            // afterwards, so building the session leaves the caller's notifier untouched.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AviOnSession_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Every field must be set before afterInject, which reads myRestClient, authInterceptor
        // and application.
        application = AviOnApplication_.getInstance();
        locationsManager = LocationsManager_.getInstance_(context_);
        radarManager = RadarManager_.getInstance_(context_);
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        appDataCollector = AppDataCollector_.getInstance_(context_);
        myRestClient = new RestAPI_(context_);
        afterInject();
    }

    @Override
    public void getPushNotificationMessage() {
        // The 2000L delay matches the parent's @Background(delay = 2000). Any Throwable goes to
        // the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 2000L, "") {


            @Override
            public void execute() {
                try {
                    AviOnSession_.super.getPushNotificationMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
