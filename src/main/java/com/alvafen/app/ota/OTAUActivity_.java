/*
 * Wires OTAUActivity to its runtime: it injects singletons and intent extras, binds views once
 * content is set, and gives callers a builder to start the screen. The order in onCreate matters.
 * init_ registers this activity as a view listener and fills fields before the base onCreate runs.
 * The layout is set only afterward, which triggers onViewChanged, then afterViews. Methods marked
 * for the main thread are passed to UiThreadExecutor, so the step and fail callbacks can be called
 * from any thread. A few maintenance tasks run on BackgroundExecutor, and failures there go to the
 * default uncaught-exception handler.
 */
package com.alvafen.app.ota;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.app.rating.AppDataManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.CircularStep;
import com.alvafen.util.HoloCircularProgressBar;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OTAUActivity_
        extends OTAUActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Intent extra keys read by injectExtras_. IntentBuilder_ writes the same literal strings, so
     * a rename must change both places.
     */
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    public static final String MICROCONTROLLER_ID_EXTRA = "microcontrollerId";
    /**
     * Holds the listener registered in init_ and fires onViewChanged each time a content view is
     * set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Makes this activity's notifier current, so the registration in init_ attaches to it. The
        // previous notifier is restored right after the base onCreate.
        OnViewChangedNotifier previousNotifier =
                OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate, so injected singletons and extras such as itemLocator are
        // already set when the base class builds its state.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the notifier is restored. This call binds every view field and runs
        // afterViews, so view fields are still unbound while the base onCreate runs.
        setContentView(R.layout.otau_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a view of the wrong type only fails with ClassCastException at the cast
        // in onViewChanged.
        return ((T) (findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        // Attaches to whichever notifier is current, which is onViewChangedNotifier_ because
        // onCreate swapped it in.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        appDataManager = AppDataManager_.getInstance_(this);
        appDataCollector = AppDataCollector_.getInstance_(this);
        // Extras are read before afterInject, so afterInject already sees itemLocator and
        // microcontrollerId.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies the listener, so any layout change binds all view
        // fields again.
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

    public static OTAUActivity_.IntentBuilder_ intent(Context context) {
        return new OTAUActivity_.IntentBuilder_(context);
    }

    public static OTAUActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new OTAUActivity_.IntentBuilder_(fragment);
    }

    public static OTAUActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OTAUActivity_.IntentBuilder_(supportFragment);
    }


    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id in the current layout, and an id the layout lacks leaves
        // that field null.
        mDataField = ((TextView) hasViews.internalFindViewById(R.id.data_value));
        titleText = ((TextView) hasViews.internalFindViewById(R.id.title));
        processTitle = ((TextView) hasViews.internalFindViewById(R.id.ota_process_title));
        text1 = ((TextView) hasViews.internalFindViewById(R.id.ota_text1));
        text2 = ((TextView) hasViews.internalFindViewById(R.id.ota_text2));
        text3 = ((TextView) hasViews.internalFindViewById(R.id.ota_text3));
        text4 = ((TextView) hasViews.internalFindViewById(R.id.ota_text4));
        cancelButton = ((TextView) hasViews.internalFindViewById(R.id.ota_button_left));
        startOverButton = ((TextView) hasViews.internalFindViewById(R.id.ota_button_center));
        textDo = ((TextView) hasViews.internalFindViewById(R.id.ota_button_right));
        otaExplanation = ((LinearLayout) hasViews.internalFindViewById(R.id.ota_explanation));
        stepsLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.ota_steps));
        step1 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step1));
        step2 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step2));
        step3 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step3));
        step4 = ((CircularStep) hasViews.internalFindViewById(R.id.ota_step4));
        otaUpdateProgress = ((TextView) hasViews.internalFindViewById(R.id.ota_progress));
        deviceImage = ((RoundedImageView) hasViews.internalFindViewById(R.id.device_image));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.item_device_image_progress));
        // Called only after every view field is assigned.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Fields whose keys are absent, or all of them when there are no extras, keep their
        // current values.
        if (extras_ != null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(MICROCONTROLLER_ID_EXTRA)) {
                microcontrollerId = extras_.getInt(MICROCONTROLLER_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras, so a new intent overwrites itemLocator and microcontrollerId, but
        // only for the keys it carries.
        injectExtras_();
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        /**
         * At most one of these is set, depending on the constructor, and startForResult uses it to
         * choose who starts the activity.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OTAUActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), OTAUActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OTAUActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts through the first available caller: the support fragment, the platform
            // fragment, an Activity context, or a plain context. With a plain context no request
            // code is used, so no result comes back. The support-fragment path does not pass
            // lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Same key as ITEM_LOCATOR_EXTRA, so injectExtras_ reads the value written here.
            return super.extra("itemLocator", itemLocator);
        }

        public IntentBuilder_ microcontrollerId(int microcontrollerId) {
            // Same key as MICROCONTROLLER_ID_EXTRA, and the value is read back with getInt.
            return super.extra("microcontrollerId", microcontrollerId);
        }

    }

    @Override
    public void publishProgress(final int title, final int message) {
        // Passes the base implementation to UiThreadExecutor with no delay and an empty id, so its
        // work runs on the main thread whichever thread calls it. The overrides below follow the
        // same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.publishProgress(title, message);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.showMessage(message);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean isCancelable, final String title, final String indeterminateMessage) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.showProgressDialog(activity, isCancelable, title, indeterminateMessage);
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    protected void animateProgress(final HoloCircularProgressBar progressBar, final boolean forward, final int durationInMillis) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.animateProgress(progressBar, forward, durationInMillis);
            }
        }, 0);
    }

    @Override
    public void showMessageLog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.showMessageLog(message);
            }
        }, 0);
    }

    @Override
    public void wakeUpForStart() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.wakeUpForStart();
            }
        }, 0);
    }

    @Override
    public void wakeUpForComplete() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.wakeUpForComplete();
            }
        }, 0);
    }

    @Override
    public void onOtaProgressUpdate(final int precentage) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.onOtaProgressUpdate(precentage);
            }
        }, 0);
    }

    @Override
    public void cancelOta(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.cancelOta(v);
            }
        }, 0);
    }

    @Override
    public void step1dfu() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.step1dfu();
            }
        }, 0);
    }

    @Override
    public void step1() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.step1();
            }
        }, 0);
    }

    @Override
    public void step2() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.step2();
            }
        }, 0);
    }

    @Override
    public void step3() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.step3();
            }
        }, 0);
    }

    @Override
    public void step4() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.step4();
            }
        }, 0);
    }

    @Override
    public void stepFinished() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.stepFinished();
            }
        }, 0);
    }

    @Override
    public void failStep2() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.failStep2();
            }
        }, 0);
    }

    @Override
    public void failStep3() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.failStep3();
            }
        }, 0);
    }

    @Override
    public void failStep4() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                OTAUActivity_.super.failStep4();
            }
        }, 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the base check on a background thread after a 1000 ms delay. A throwable is passed
        // to the default uncaught-exception handler rather than being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    OTAUActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Same forwarding as checkStoragePermission but with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OTAUActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial key checkLocation makes calls that share it run one after another instead of
        // overlapping.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    OTAUActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
