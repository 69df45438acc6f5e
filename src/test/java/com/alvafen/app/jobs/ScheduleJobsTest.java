package com.alvafen.app.jobs;

import android.app.Activity;
import android.content.Intent;

import com.alvafen.AppHarness;

import org.robolectric.Robolectric;

/**
 * Was issue 10's countdown job, opened by intent; that job now runs from the app's start in
 * com.alvafen.app.device.schedule.ScheduleJobsTest. What is left: the screen opener the
 * controller jobs use.
 */
public class ScheduleJobsTest {

    static Activity open(Intent intent) {
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            AppHarness.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
