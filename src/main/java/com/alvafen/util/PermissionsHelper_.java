/*
 * Supplies the singleton instance and its injected fields, and moves each annotated method onto an
 * executor. checkForLocation and checkStoragePermission are queued as background tasks under the
 * serial ids "locationPermit" and "storagePermit", so calls with the same id run one after
 * another. Both dialog methods are posted to the UI thread, so the background checks return before
 * any dialog is shown. Throwables from the background tasks are passed to the default
 * uncaught-exception handler.
 */
package com.alvafen.util;

import android.content.Context;

import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PermissionsHelper_
    extends PermissionsHelper
{

    private Context context_;
    /**
     * Created on the first getInstance_ call and reused by every later call.
     */
    private static PermissionsHelper_ instance_;

    private PermissionsHelper_(Context context) {
        context_ = context;
    }

    public static PermissionsHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is detached during construction and restored
            // afterward.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeps the application context rather than the caller's, so the singleton does not
            // hold on to an activity; init_ copies it into the parent's context field.
            instance_ = new PermissionsHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        // Fills the fields that the parent marks with @App and @RootContext; they are null until
        // this runs.
        aviOnApplication = AviOnApplication_.getInstance();
        context = context_;
    }

    @Override
    protected void showExplanationPermissionsDialog(final AuthorizedAviOnActivity activity, final int title, final int message, final boolean location) {
        // Posted with zero delay and no id; the caller does not wait for the dialog to appear.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PermissionsHelper_.super.showExplanationPermissionsDialog(activity, title, message, location);
            }
        }, 0L);
    }

    @Override
    protected void showDeniedPermissionsDialog(final AuthorizedAviOnActivity activity, final int title, final int message, final boolean cancelable) {
        // Posted the same way, so the denied-dialog checks run on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PermissionsHelper_.super.showDeniedPermissionsDialog(activity, title, message, cancelable);
            }
        }, 0L);
    }

    @Override
    public void checkForLocation(final AuthorizedAviOnActivity activity) {
        // The "locationPermit" serial id makes successive location checks run one after another,
        // so the asking flag is read and set in call order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "locationPermit") {


            @Override
            public void execute() {
                try {
                    PermissionsHelper_.super.checkForLocation(activity);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkStoragePermission(final AuthorizedAviOnActivity activity, final boolean needForImages, final boolean needForFirmware, final boolean showSettingsIfPermanentlyDenied) {
        // Uses the separate "storagePermit" queue, so a storage check can run alongside a location
        // check; only the shared flags keep the two requests apart.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "storagePermit") {


            @Override
            public void execute() {
                try {
                    PermissionsHelper_.super.checkStoragePermission(activity, needForImages, needForFirmware, showSettingsIfPermanentlyDenied);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
