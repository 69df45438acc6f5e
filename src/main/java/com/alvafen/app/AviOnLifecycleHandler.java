/*
 * Turns the activity start and stop callbacks into a single foreground or background status, which
 * the application reads through isOnBackground and isOnForeground. Only a real change of status is
 * broadcast. The other lifecycle callbacks are left empty, so created, resumed, paused and
 * destroyed activities do not affect the count.
 */
package com.alvafen.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.alvafen.app.logger.AviOnLogger;

/**
 * Counts the app's started activities. When the first one starts the app is in FOREGROUND, when
 * the last one stops it is in BACKGROUND; each change is sent as a local broadcast STATUS_CHANGED
 * carrying the new AppStatus in STATUS_EXTRA.
 */
public class AviOnLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = AviOnLifecycleHandler.class.getSimpleName();

    public static final String STATUS_CHANGED = "com.alvafen.app.STATUS_CHANGED";
    public static final String STATUS_EXTRA = "STATUS_EXTRA";

    public enum AppStatus {
        BACKGROUND,
        FOREGROUND
    }

    private final Application application;
    /**
     * Never goes below zero, because onActivityStopped only decrements a positive count.
     */
    private int startedActivities = 0;
    /**
     * Starts as BACKGROUND, so the first activity start produces one FOREGROUND broadcast.
     */
    private AppStatus status = AppStatus.BACKGROUND;

    public AviOnLifecycleHandler(Application application) {
        this.application = application;
    }

    public boolean isOnBackground() {
        return AppStatus.BACKGROUND.equals(status);
    }

    public boolean isOnForeground() {
        return AppStatus.FOREGROUND.equals(status);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        // Only the move from 0 to 1 changes the status; a second activity starting over the first
        // (count 2) sends nothing.
        if (startedActivities == 1) {
            changeStatus(AppStatus.FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0) {
            startedActivities--;
        }
        // This check also runs when the count was already zero, but changeStatus then does
        // nothing, because the status is already BACKGROUND.
        if (startedActivities == 0) {
            changeStatus(AppStatus.BACKGROUND);
        }
    }

    private void changeStatus(AppStatus newStatus) {
        // Skipping an equal status keeps receivers from seeing repeats. The extra is the enum
        // itself, which travels as a Serializable.
        if (!newStatus.equals(status)) {
            status = newStatus;
            AviOnLogger.i(TAG, "App status: " + status);
            Intent intent = new Intent(STATUS_CHANGED);
            intent.putExtra(STATUS_EXTRA, status);
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
