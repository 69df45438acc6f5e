/*
 * Finishes setting up the sensitivity screen at runtime and runs several base-class methods on the
 * UI thread or a background executor. In onCreate, this activity's own notifier is made current
 * before init_ runs. init_ registers this activity as a view listener, fetches the shared helper
 * instances and reads the configuredSensitivity extra. Then the base onCreate runs, the previous
 * notifier is restored, and the layout is set. Setting the layout triggers onViewChanged, which
 * binds the three sensitivity buttons and the title, attaches the click handlers and calls
 * afterViews. IntentBuilder_ builds the intent that launches this screen, with the sensitivity
 * value attached as an extra.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SensitivityConfigActivity_ extends com.alvafen.app.device.details.SensitivityConfigActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key of the int extra; injectExtras_ reads it and IntentBuilder_.configuredSensitivity writes
     * the same literal string, so the two must stay equal.
     */
    public final static String CONFIGURED_SENSITIVITY_EXTRA = "configuredSensitivity";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making onViewChangedNotifier_ current here means the registerOnViewChangedListener call
        // in init_ adds this activity to it; the old notifier is put back once super.onCreate
        // returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after init_, so the helpers and the extra are already set when the notification
        // below reaches onViewChanged and afterViews.
        setContentView(R.layout.activity_sensitivity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides it, so a wrong view type fails with
        // ClassCastException where the result is assigned.
        return ((T)findViewById(id));
    }

    /**
     * The listener is registered before the helpers and extras are filled in, and all of it
     * happens before the base onCreate runs, so those fields are already set when it executes.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each of the three setContentView overloads notifies, so every call rebinds the views and
        // runs afterViews again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(android.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup returns null when the layout lacks that id; the null checks below then skip
        // that listener, but afterViews still runs.
        sesitivityTitle = ((TextView) hasViews.internalFindViewById(R.id.level_type_name));
        sesitivityLow = ((Button) hasViews.internalFindViewById(R.id.sensitivity_low));
        sesitivityMedium = ((Button) hasViews.internalFindViewById(R.id.sensitivity_medium));
        sesitivityHigh = ((Button) hasViews.internalFindViewById(R.id.sensitivity_high));
        if (sesitivityLow!= null) {
            sesitivityLow.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SensitivityConfigActivity_.this.sensitivityLow();
                }

            });
        }
        if (sesitivityMedium!= null) {
            sesitivityMedium.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SensitivityConfigActivity_.this.sensitivityMedium();
                }

            });
        }
        if (sesitivityHigh!= null) {
            sesitivityHigh.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SensitivityConfigActivity_.this.sensitivityHigh();
                }

            });
        }
        // Called only after all four views are looked up and the listeners are attached.
        afterViews();
    }

    private void injectExtras_() {
        // With no extras, or without the key, configuredSensitivity keeps whatever value it
        // already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CONFIGURED_SENSITIVITY_EXTRA)) {
                configuredSensitivity = extras_.getInt(CONFIGURED_SENSITIVITY_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras so configuredSensitivity follows the new intent; if the new intent
        // lacks the key, the old value stays.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        // Hands the base call to the UI thread executor with no delay, so the progress display can
        // be requested from any thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensitivityConfigActivity_.super.publishProgress(titleResId, messageResId);
            }

        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensitivityConfigActivity_.super.unpublishProgress();
            }

        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensitivityConfigActivity_.super.openLogin();
            }

        }, 0L);
    }

    @Override
    public void showMessage(final int id) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensitivityConfigActivity_.super.showMessage(id);
            }

        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity currentActivity, final boolean specifyTimeout, final String message, final String timeoutMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensitivityConfigActivity_.super.showProgressDialog(currentActivity, specifyTimeout, message, timeoutMessage);
            }

        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensitivityConfigActivity_.super.checkConnection();
            }

        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // Delay of 1000 ms: the base permission check starts on a background thread about one
        // second after this call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    SensitivityConfigActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable from the base method goes to the thread's default uncaught
                    // exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SensitivityConfigActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial "checkLocation" run one after another, so repeated calls do not
        // check in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            @Override
            public void execute() {
                try {
                    SensitivityConfigActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<SensitivityConfigActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SensitivityConfigActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), SensitivityConfigActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SensitivityConfigActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Chooses the launcher in a fixed order: support fragment, then platform fragment, then an
         * Activity context, then a plain startActivity. The support-fragment path does not pass
         * lastOptions.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ == null) {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so requestCode is
                        // dropped here.
                        context.startActivity(intent, lastOptions);
                    }
                } else {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the value under the key injectExtras_ reads; for example,
         * configuredSensitivity(2) makes the opened screen's field 2.
         */
        public SensitivityConfigActivity_.IntentBuilder_ configuredSensitivity(int configuredSensitivity) {
            return super.extra("configuredSensitivity", configuredSensitivity);
        }

    }

}
