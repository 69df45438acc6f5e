/*
 * Wires CustomOTAUActivity into its runtime. It injects shared helpers and intent extras, binds
 * every view field once the layout is set, and moves selected methods onto the main thread or a
 * background executor. Creation runs in a fixed order: swap in this activity's view notifier,
 * inject fields and extras, call afterInject, run the parent onCreate, restore the previous
 * notifier, then set the layout. Setting the layout triggers onViewChanged and then afterViews.
 * The static intent methods return an IntentBuilder_ that writes the same extra keys that
 * injectExtras_ reads.
 */
package com.alvafen.app.ota.custom;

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

public final class CustomOTAUActivity_ extends CustomOTAUActivity implements HasViews, OnViewChangedListener {

    /**
     * These keys are shared by IntentBuilder_, which writes them, and injectExtras_, which reads
     * them. Changing one side alone means the value is never found.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    public final static String MICROCONTROLLER_ID_EXTRA = "microcontrollerId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in before init_ so that registering this activity as a listener
        // attaches it to its own notifier, not to whichever one was current. The previous notifier
        // is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set last, so afterInject runs with helpers and extras ready but with no
        // views. Views are bound only now, through the overridden setContentView.
        setContentView(R.layout.otau_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so an id that resolves to a different view class fails with
        // ClassCastException at the typed cast in onViewChanged. An id missing from the layout
        // yields null.
        return (T) findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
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
        // Extras are injected before afterInject so that it can already read itemLocator and
        // microcontrollerId.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);
        // Each setContentView overload notifies only after the parent has set the content, so
        // onViewChanged looks up views in the new hierarchy.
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

    public static CustomOTAUActivity_.IntentBuilder_ intent(Context context) {

        return new CustomOTAUActivity_.IntentBuilder_(context);
    }

    public static CustomOTAUActivity_.IntentBuilder_ intent(Fragment fragment) {

        return new CustomOTAUActivity_.IntentBuilder_(fragment);
    }

    public static CustomOTAUActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragmentSupport) {

        return new CustomOTAUActivity_.IntentBuilder_(fragmentSupport);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {

        // Each lookup relies on its id existing in the current layout. afterViews runs only after
        // every field below has been assigned.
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
        afterViews();
    }

    private void injectExtras_() {

        // A key is read only when present, so a missing extra leaves that field at whatever value
        // it already had.
        Bundle extras_ = this.getIntent().getExtras();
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
        // A replacement intent is read again, so its extras overwrite the injected fields.
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {

        // Posts the parent call to the main thread with an empty id and no delay. The method
        // returns before the call runs, so callers on any thread may use it but must not expect
        // the UI to have changed on return. Every UiThreadExecutor wrapper below follows this
        // pattern.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.publishProgress(titleResId, msgResId);
            }
        }
        , 0L);
    }

    @Override
    public void unpublishProgress() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.unpublishProgress();
            }
        }
        , 0L);
    }

    @Override
    public void openLogin() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.openLogin();
            }
        }
        , 0L);
    }

    @Override
    public void showMessage(final int messageId) {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.showMessage(messageId);
            }
        }
        , 0L);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean cancellable, final String title, final String message) {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.showProgressDialog(context, cancellable, title, message);
            }
        }
        , 0L);
    }

    @Override
    protected void checkConnection() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.checkConnection();
            }
        }
        , 0L);
    }

    @Override
    protected void animateProgress(final HoloCircularProgressBar progressBar, final boolean swipePoint, final int durationInMillis) {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.animateProgress(progressBar, swipePoint, durationInMillis);
            }
        }
        , 0L);
    }

    @Override
    public void showMessageLog(final String data) {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.showMessageLog(data);
            }
        }
        , 0L);
    }

    @Override
    public void wakeUpForStart() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.wakeUpForStart();
            }
        }
        , 0L);
    }

    @Override
    public void wakeUpForComplete() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.wakeUpForComplete();
            }
        }
        , 0L);
    }

    @Override
    public void onOtaProgressUpdate(final int progress) {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.onOtaProgressUpdate(progress);
            }
        }
        , 0L);
    }

    @Override
    public void step1() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                // Reaches CustomOTAUActivity.step1, which calls the base version before setting
                // this screen's texts. The other step and failStep wrappers chain the same way.
                CustomOTAUActivity_.super.step1();
            }
        }
        , 0L);
    }

    @Override
    public void step2() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.step2();
            }
        }
        , 0L);
    }

    @Override
    public void step3() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.step3();
            }
        }
        , 0L);
    }

    @Override
    public void step4() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.step4();
            }
        }
        , 0L);
    }

    @Override
    public void stepFinished() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.stepFinished();
            }
        }
        , 0L);
    }

    @Override
    public void failStep1() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep1();
            }
        }
        , 0L);
    }

    @Override
    public void failStep2() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep2();
            }
        }
        , 0L);
    }

    @Override
    public void failStep3() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep3();
            }
        }
        , 0L);
    }

    @Override
    public void failStep4() {

        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                CustomOTAUActivity_.super.failStep4();
            }
        }
        , 0L);
    }

    @Override
    protected void checkStoragePermission() {

        // Runs the storage permission check on a background thread after a 1000 ms delay, with no
        // serial, so it may overlap other background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    CustomOTAUActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable from the background call goes to the default uncaught
                    // exception handler with the worker thread, so the failure is reported rather
                    // than lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {

        // Runs the schedule migration on a background thread with no delay and no serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    CustomOTAUActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {

        // The serial checkLocation makes repeated calls run one after another instead of
        // concurrently.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {

            @Override
            public void execute() {
                try {
                    CustomOTAUActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for this activity. The Fragment constructors use the fragment's
     * activity as the context and remember the fragment, so the result goes back to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<CustomOTAUActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {

            super(context, CustomOTAUActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {

            super(fragment.getActivity(), CustomOTAUActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {

            super(fragment.getActivity(), CustomOTAUActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {

            // Picks the starter in order: a support fragment, then a framework fragment, then an
            // Activity context through ActivityCompat. The support fragment path does not pass
            // lastOptions. A context that is not an Activity falls back to startActivity, where
            // the request code is dropped and no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        android.support.v4.app.ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public CustomOTAUActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {

            // The ItemLocator is stored as a Serializable extra, matching the getSerializable read
            // in injectExtras_.
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

        public CustomOTAUActivity_.IntentBuilder_ microcontrollerId(int microcontrollerId) {

            // Stored as an int extra, matching the getInt read in injectExtras_.
            return super.extra(MICROCONTROLLER_ID_EXTRA, microcontrollerId);
        }

    }

}
