/*
 * Subclass of MotionEventSettingsActivity that sets up the activity around the superclass code. In
 * onCreate it fills the inherited beans and reads the standByAfter, locator and controllerLocator
 * extras before the superclass onCreate runs, then sets the layout. Setting any content view finds
 * the view fields by id and calls afterViews. Several methods are overridden only to move the
 * superclass body onto the UI thread or a background thread, and IntentBuilder_ puts the same
 * three extras on an intent for this class and starts it from a context, a platform fragment or a
 * support fragment.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OperableItemDetailsViewModel_;
import com.alvafen.app.common.PresetManager_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.PermissionsHelper_;
import com.alvafen.util.WhiteSeekBar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MotionEventSettingsActivity_
    extends MotionEventSettingsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys are shared by injectExtras_ and the IntentBuilder_ setters; a value is read back
     * only under the key it was stored with, so renaming one side alone loses that extra.
     */
    public static final String STAND_BY_AFTER_EXTRA = "standByAfter";
    public static final String LOCATOR_EXTRA = "locator";
    public static final String CONTROLLER_LOCATOR_EXTRA = "controllerLocator";
    /**
     * One notifier per activity; it holds this activity as its listener and is told each time the
     * content view changes.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while init_ and the superclass onCreate
        // run, so registerOnViewChangedListener in init_ lands on it; the previous notifier is put
        // back right after.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after the superclass onCreate, so afterViews, reached through setContentView and
        // onViewChanged, runs only once that onCreate has finished.
        setContentView(R.layout.activity_motion_event_settings);
    }

    /**
     * Runs before the superclass onCreate, so that code can already use every bean and extra.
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
        viewModelDevice = OperableItemDetailsViewModel_.getInstance_(this);
        viewModelController = ControllerDetailsViewModel_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        presetManager = PresetManager_.getInstance_(this);
        // Extras are read last, after all beans are set.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies after the view is set, so onViewChanged finds the
        // views again and afterViews runs again every time the content is replaced.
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

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller assigns to must match the view's class, or a
        // ClassCastException is thrown at the assignment; an id absent from the layout gives null.
        return ((T) findViewById(id));
    }

    public static MotionEventSettingsActivity_ .IntentBuilder_ intent(Context context) {
        return new MotionEventSettingsActivity_ .IntentBuilder_(context);
    }

    public static MotionEventSettingsActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new MotionEventSettingsActivity_ .IntentBuilder_(fragment);
    }

    public static MotionEventSettingsActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MotionEventSettingsActivity_ .IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        powerOnOffButton = ((Button) hasViews.internalFindViewById(R.id.power_on_off));
        powerOnOffDim = ((LinearLayout) hasViews.internalFindViewById(R.id.power_on_off_dim));
        powerOnOffSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.item_dimming));
        tempDimLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.temp_dim));
        // The view under this id must be a CustomCellView_, or the cast fails.
        durationCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.duration_cell));
        whiteDimming = ((WhiteSeekBar) hasViews.internalFindViewById(R.id.white_item_dimming));
        presetTitle = ((TextView) hasViews.internalFindViewById(R.id.preset_title));
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        associationComponent = ((AssociationComponent) hasViews.internalFindViewById(R.id.associate_component));
        genericWhitePresetView = ((GenericPresetsView) hasViews.internalFindViewById(R.id.white_preset_view));
        textCreateTv = ((TextView) hasViews.internalFindViewById(R.id.text_create));
        // Called last, so every view field above is set, or null for an id the layout lacks, when
        // afterViews runs.
        afterViews();
    }

    private void injectExtras_() {
        // Only extras present in the intent overwrite their fields; an absent key, or an intent
        // with no extras, leaves the field as it was.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(STAND_BY_AFTER_EXTRA)) {
                standByAfter = extras_.getInt(STAND_BY_AFTER_EXTRA);
            }
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The value must be an ItemLocator, as the builder's locator setter stores it, or
                // the cast throws.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(CONTROLLER_LOCATOR_EXTRA)) {
                controllerLocator = ((ItemLocator) extras_.getSerializable(CONTROLLER_LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras from the new intent; fields whose keys it lacks keep the values from
        // the earlier intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        // Runs the superclass body on the UI thread with no delay, so background code may call
        // this, and the caller does not wait for it to finish; the overrides down to
        // checkConnection follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.publishProgress(titleResId, messageResId);
            }

        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.unpublishProgress();
            }

        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.openLogin();
            }

        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showMessage(messageId);
            }

        }, 0);
    }

    @Override
    protected void showProgressDialog(final android.app.Activity activity, final boolean showProgress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showProgressDialog(activity, showProgress, title, message);
            }

        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.checkConnection();
            }

        }, 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the superclass check on a background thread about one second (1000 ms) after the
        // call, not on the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Failures go to the default uncaught-exception handler instead of being lost
                    // in the executor; the other background overrides do the same.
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
                    MotionEventSettingsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial name checkLocation makes repeated calls run one after another, in the order
        // they were made, never at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            @Override
            public void execute() {
                try {
                    MotionEventSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void processDimModelChange(final int value) {
        // The dim value is captured at the call and applied later on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.processDimModelChange(value);
            }

        }, 0);
    }

    @Override
    protected void showDuration() {
        // Waits 500 ms before running the superclass body on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MotionEventSettingsActivity_.super.showDuration();
            }

        }, 500);
    }

    /**
     * Builds the intent for this activity; the setters below add the extras that injectExtras_
     * reads.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MotionEventSettingsActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MotionEventSettingsActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses fragment.getActivity() as the context, so the fragment must be attached to an
            // activity.
            super(fragment.getActivity(), MotionEventSettingsActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MotionEventSettingsActivity_ .class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts through the support fragment first, then the platform fragment, then the
            // context if it is an Activity, so the result returns to whichever one started it.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so this
                        // starts the activity plainly and requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public MotionEventSettingsActivity_ .IntentBuilder_ standByAfter(int standByAfter) {
            // Stored under STAND_BY_AFTER_EXTRA, the key injectExtras_ reads back with getInt.
            return super.extra(STAND_BY_AFTER_EXTRA, standByAfter);
        }

        public MotionEventSettingsActivity_ .IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

        public MotionEventSettingsActivity_ .IntentBuilder_ controllerLocator(ItemLocator controllerLocator) {
            return super.extra(CONTROLLER_LOCATOR_EXTRA, controllerLocator);
        }

    }

}
