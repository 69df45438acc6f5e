/*
 * Builds a ScheduleViewModel from an Android Context. The constructor stores the context and calls
 * init_, which reads the schedule string resource and fills the application, session, location
 * service, helper and permissions fields. getInstance_ returns a new instance on each call. rebind
 * swaps the context and reruns init_, so every one of those references is replaced.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;
import android.content.res.Resources;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;

public final class ScheduleViewModel_ extends ScheduleViewModel {
    private Context context_;

    private ScheduleViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ScheduleViewModel_ getInstance_(Context context) {
        return new ScheduleViewModel_(context);
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        scheduleString = resources_.getString(R.string.schedule);
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
