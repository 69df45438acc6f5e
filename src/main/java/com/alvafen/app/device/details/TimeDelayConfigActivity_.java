/*
 * Subclass of TimeDelayConfigActivity that does its injection, view binding and threading.
 * onCreate runs init_, which fills the helper beans, reads intent extras and calls afterInject
 * before the base onCreate. setContentView then notifies onViewChanged, which binds the view
 * fields and calls afterViews, so the screen is set up before onStart and onResume. Methods that
 * the base class runs on a thread are overridden here to hand the super call to UiThreadExecutor
 * or BackgroundExecutor. IntentBuilder_ builds the launching intent, storing each extra under the
 * same key that injectExtras_ reads.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimeDelayConfigActivity_ extends TimeDelayConfigActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Keys shared by IntentBuilder_ and injectExtras_; changing one without the other loses that
     * extra silently.
     */
    public static final String LOCATOR_EXTRA = "locator";
    public static final String HOUR_SELECTED_EXTRA = "hourSelected";
    public static final String MINUTE_SELECTED_EXTRA = "minuteSelected";
    public static final String SECOND_SELECTED_EXTRA = "secondSelected";
    public static final String FULL_NIGHT_SELECTED_EXTRA = "fullNightSelected";
    public static final String CONFIG_TYPE_EXTRA = "configType";
    public static final String TITLE_EXTRA = "title";
    public static final String USE_HOUR_MIN_SEC_FORMAT_EXTRA = "useHourMinSecFormat";
    public static final String HAS_DUSK_TO_DAWN_EXTRA = "hasDuskToDawn";

    /**
     * Holds the listeners registered during init_, here only this activity, and fires them when a
     * layout is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so registerOnViewChangedListener inside init_ attaches
        // to it; the previous notifier is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored. Setting it fires onViewChanged and therefore
        // afterViews while still inside onCreate.
        setContentView(R.layout.activity_time_delay);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so an id whose view has a different type fails only when the
        // caller assigns the result.
        return (T) findViewById(id);
    }

    /**
     * Order matters: saveCancelHelper and the extras must be assigned before afterInject, which
     * calls saveCancelHelper.init.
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
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload re-binds the views and runs afterViews again, so setting a
        // layout twice rebuilds the wheels.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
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

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {
        return new IntentBuilder_(fragmentSupport);
    }

    /**
     * All view fields are bound before afterViews is called, because it uses them immediately. An
     * id missing from the layout leaves its field null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        titleTv = (TextView) hasViews.internalFindViewById(R.id.delay_time_name);
        hourIndicatorTv = (TextView) hasViews.internalFindViewById(R.id.hour_indicator);
        hourWheel = (WheelVerticalView) hasViews.internalFindViewById(R.id.hour);
        minuteWheel = (WheelVerticalView) hasViews.internalFindViewById(R.id.minute);
        secondWheel = (WheelVerticalView) hasViews.internalFindViewById(R.id.second);
        duskToDawnControl = (LinearLayout) hasViews.internalFindViewById(R.id.dusk_to_dawn);
        duskToDawnIndicator = (ImageView) hasViews.internalFindViewById(R.id.dusk_to_dawn_indicator);
        timeContainer = (LinearLayout) hasViews.internalFindViewById(R.id.container);
        customControl = (LinearLayout) hasViews.internalFindViewById(R.id.custom_timer);
        customTimerIndicator = (ImageView) hasViews.internalFindViewById(R.id.custom_indicator);
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Only keys that are present overwrite fields. With no extras bundle, the field
        // initializers stand: hours 0, full night true, TIME_DELAY_1 and an empty title.
        if (extras_ != null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // Serializable values are cast back to their types; a value of another type under
                // this key throws ClassCastException here.
                locator = (ItemLocator) extras_.getSerializable(LOCATOR_EXTRA);
            }
            if (extras_.containsKey(HOUR_SELECTED_EXTRA)) {
                hourSelected = extras_.getInt(HOUR_SELECTED_EXTRA);
            }
            if (extras_.containsKey(MINUTE_SELECTED_EXTRA)) {
                minuteSelected = extras_.getInt(MINUTE_SELECTED_EXTRA);
            }
            if (extras_.containsKey(SECOND_SELECTED_EXTRA)) {
                secondSelected = extras_.getInt(SECOND_SELECTED_EXTRA);
            }
            if (extras_.containsKey(FULL_NIGHT_SELECTED_EXTRA)) {
                fullNightSelected = extras_.getBoolean(FULL_NIGHT_SELECTED_EXTRA);
            }
            if (extras_.containsKey(CONFIG_TYPE_EXTRA)) {
                configType = (ConfigType) extras_.getSerializable(CONFIG_TYPE_EXTRA);
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
            if (extras_.containsKey(USE_HOUR_MIN_SEC_FORMAT_EXTRA)) {
                useHourMinSecFormat = extras_.getBoolean(USE_HOUR_MIN_SEC_FORMAT_EXTRA);
            }
            if (extras_.containsKey(HAS_DUSK_TO_DAWN_EXTRA)) {
                hasDuskToDawn = extras_.getBoolean(HAS_DUSK_TO_DAWN_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras into the fields but does not rerun afterViews, so the wheels keep
        // their old positions.
        injectExtras_();
    }

    @Override
    public void publishProgress(final int title, final int message) {
        // The arguments are captured as final locals and the super call is handed to
        // UiThreadExecutor with id "" and no delay. The other UI-thread overrides below follow the
        // same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.publishProgress(title, message);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.showMessage(message);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean horizontal, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.showProgressDialog(context, horizontal, title, message);
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TimeDelayConfigActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void onTimeTypeSelected(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // Because of this override, the base class's call to onTimeTypeSelected in
                // onResume goes through the executor instead of running inline.
                TimeDelayConfigActivity_.super.onTimeTypeSelected(v);
            }
        }, 0);
    }

    @Override
    protected void refreshClock(final int hourTmp, final int minuteTmp, final int secondTmp) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // afterViews reaches refreshClock through this override, so wheel setup also runs
                // through the executor.
                TimeDelayConfigActivity_.super.refreshClock(hourTmp, minuteTmp, secondTmp);
            }
        }, 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Background task with a 1000 ms delay. Any Throwable is passed to the thread's default
        // uncaught exception handler instead of being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Same handling, with no delay and "checkLocation" as the task's third argument.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {
            @Override
            public void execute() {
                try {
                    TimeDelayConfigActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Fluent builder for the launching intent. The extra setters return the builder so calls can
     * be chained before a start method.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, TimeDelayConfigActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment constructors take the context from the fragment's activity and keep the
            // fragment so startForResult can launch through it.
            super(fragment.getActivity(), TimeDelayConfigActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TimeDelayConfigActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment, then framework fragment, then an Activity context.
            // The support fragment path does not pass lastOptions.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is dropped and a plain start is used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ locator(ItemLocator locator) {
            // Stored as a Serializable under LOCATOR_EXTRA; injectExtras_ casts it back to
            // ItemLocator.
            return super.extra(LOCATOR_EXTRA, locator);
        }

        public IntentBuilder_ hourSelected(int hourSelected) {
            return super.extra(HOUR_SELECTED_EXTRA, hourSelected);
        }

        public IntentBuilder_ minuteSelected(int minuteSelected) {
            return super.extra(MINUTE_SELECTED_EXTRA, minuteSelected);
        }

        public IntentBuilder_ secondSelected(int secondSelected) {
            return super.extra(SECOND_SELECTED_EXTRA, secondSelected);
        }

        public IntentBuilder_ fullNightSelected(boolean fullNightSelected) {
            return super.extra(FULL_NIGHT_SELECTED_EXTRA, fullNightSelected);
        }

        public IntentBuilder_ configType(ConfigType configType) {
            // The enum is stored as a Serializable and cast back to ConfigType in injectExtras_.
            return super.extra(CONFIG_TYPE_EXTRA, configType);
        }

        public IntentBuilder_ title(String title) {
            return super.extra(TITLE_EXTRA, title);
        }

        public IntentBuilder_ useHourMinSecFormat(boolean useHourMinSecFormat) {
            return super.extra(USE_HOUR_MIN_SEC_FORMAT_EXTRA, useHourMinSecFormat);
        }

        public IntentBuilder_ hasDuskToDawn(boolean hasDuskToDawn) {
            return super.extra(HAS_DUSK_TO_DAWN_EXTRA, hasDuskToDawn);
        }
    }
}
