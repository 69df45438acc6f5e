/*
 * Subclass of OperableItemSettingsActivity that wires the settings screen together and adds thread
 * routing around the superclass methods. onCreate sets this instance's view-changed notifier as
 * the current one, fills the helper fields and intent extras, runs the superclass onCreate,
 * restores the previous notifier, and then sets the layout. Setting the layout fires
 * onViewChanged, which binds the view fields, attaches click handlers and finally calls
 * afterViews. Most other overrides re-run their superclass body either on the main thread or on a
 * background executor, so callers on any thread get the right one. IntentBuilder_ builds the
 * launch intent with the two locator extras and starts it from a context or a fragment.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.DiagnoseTool_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.PresetManager_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;
import com.alvafen.util.RGBSeekBar;
import com.alvafen.util.WhiteSeekBar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OperableItemSettingsActivity_
    extends OperableItemSettingsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra key for the serializable ItemLocator of the item being edited. IntentBuilder_.locator
     * writes the same literal, so the two must stay equal or injectExtras_ will never find the
     * value.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    /**
     * Extra key for an optional scene locator. IntentBuilder_.sceneLocator writes the same
     * literal.
     */
    public final static String SCENE_LOCATOR_EXTRA = "sceneLocator";
    /**
     * Notifier owned by this instance. Listeners registered while it is the current notifier, as
     * init_ does, are called each time a content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this instance's notifier current and returns the one it replaced,
        // so the registration in init_ goes to onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before super.onCreate so the helper fields and the locator extras are
        // already set when the superclass onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the previous notifier so later registrations elsewhere do not land on this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the restore. The setContentView override calls notifyViewChanged, which
        // reaches onViewChanged, so view fields are null until this line completes.
        setContentView(R.layout.activity_operable_item_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the caller's type. A layout whose id holds a different widget type
        // fails with a ClassCastException at the assignment in onViewChanged.
        return ((T) findViewById(id));
    }

    /**
     * Registers this activity as a view-changed listener, then fills each helper field through
     * getInstance_ with this context. Both application fields receive the same application
     * singleton. The extras are read last.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        membersRunner = MembersRunner_.getInstance_(this);
        favoriteManager = FavoriteManager_.getInstance_(this);
        diagnoseTool = DiagnoseTool_.getInstance_(this);
        presetManager = PresetManager_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Every setContentView variant notifies after the layout is attached, so onViewChanged
        // always rebinds fields to the views that are currently shown.
        super.setContentView(layoutResID);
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

    /**
     * Entry point for launching this screen. Callers chain locator() and sceneLocator() and then
     * start or call startForResult.
     */
    public static OperableItemSettingsActivity_.IntentBuilder_ intent(Context context) {
        return new OperableItemSettingsActivity_.IntentBuilder_(context);
    }

    public static OperableItemSettingsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new OperableItemSettingsActivity_.IntentBuilder_(fragment);
    }

    public static OperableItemSettingsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new OperableItemSettingsActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        powerOffIcon = ((ImageView) hasViews.internalFindViewById(R.id.power_off_icon));
        powerOnIcon = ((ImageView) hasViews.internalFindViewById(R.id.power_on_icon));
        modeToggleLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.color_mode_toggle));
        modeWhites = ((Button) hasViews.internalFindViewById(R.id.mode_whites));
        modeRGB = ((Button) hasViews.internalFindViewById(R.id.mode_rgb));
        tempLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.temperature_layout));
        tempDimLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.temp_dim));
        whiteDimming = ((WhiteSeekBar) hasViews.internalFindViewById(R.id.white_item_dimming));
        genericWhitePresetView = ((GenericPresetsView) hasViews.internalFindViewById(R.id.generic_white_preset_view));
        genericRgbPresetView = ((GenericPresetsView) hasViews.internalFindViewById(R.id.generic_rgb_preset_view));
        rgbLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.rgb_layout));
        rgbDimLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.rgb_dim));
        rgbDimming = ((RGBSeekBar) hasViews.internalFindViewById(R.id.rgb_item_dimming));
        presetTitle = ((TextView) hasViews.internalFindViewById(R.id.preset_title));
        fanControlsView = ((FanControlsView) hasViews.internalFindViewById(R.id.fan_controls));
        controls = ((LinearLayout) hasViews.internalFindViewById(R.id.controls));
        sceneBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.scene_block));
        groupBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.group_block));
        transitionBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.transition_block));
        countdownBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.countdown_block));
        scheduleBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.schedule_block));
        // Kept as a plain View with no cast, so any widget type with this id is accepted.
        setDimmerSpeedButton = hasViews.internalFindViewById(R.id.set_dimmer_speed_button);
        powerOnOffButton = ((Button) hasViews.internalFindViewById(R.id.power_on_off));
        powerOnOffDim = ((LinearLayout) hasViews.internalFindViewById(R.id.power_on_off_dim));
        powerOnOffSeekBar = ((SeekBar) hasViews.internalFindViewById(R.id.item_dimming));
        controlSection = hasViews.internalFindViewById(R.id.control_section);
        // The id is spelled as it appears in the layout resources and must match them exactly.
        candlelightContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.cadlelight_container));
        enableCandlelight = ((Switch) hasViews.internalFindViewById(R.id.enable_candlelight));
        transitionIcon = ((ImageView) hasViews.internalFindViewById(R.id.transition_icon));
        // Held in locals and not in fields, because they are only needed to attach the click
        // handlers.
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // A tap on the item image goes to editPicture in the superclass.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.editPicture();
                }

            });
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.editPicture();
                }

            });
        }
        // A tap on the name editor goes to editName.
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.editName();
                }

            });
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.editName();
                }

            });
        }
        // The two mode buttons switch between the whites panel and the RGB panel through
        // modeWhites and modeRGB.
        if (modeWhites!= null) {
            modeWhites.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.modeWhites();
                }

            });
        }
        if (modeRGB!= null) {
            modeRGB.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.modeRGB();
                }

            });
        }
        // The countdown, group and scene rows are whole LinearLayouts used as tap targets. Each
        // one dispatches to the superclass method with the same name.
        if (countdownBlock!= null) {
            countdownBlock.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.countdownBlock();
                }

            });
        }
        if (groupBlock!= null) {
            groupBlock.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.groupBlock();
                }

            });
        }
        if (sceneBlock!= null) {
            sceneBlock.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OperableItemSettingsActivity_.this.sceneBlock();
                }

            });
        }
        // Called only after every field above is bound, so afterViews can use the views without
        // null checks caused by ordering.
        afterViews();
    }

    /**
     * Reads only the keys that are present. An absent key leaves its field at its previous value,
     * and null extras change nothing. A value of another type under a key fails the ItemLocator
     * cast.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SCENE_LOCATOR_EXTRA)) {
                sceneLocator = ((ItemLocator) extras_.getSerializable(SCENE_LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras after the intent is replaced, so locator and sceneLocator follow the
        // latest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int title, final int progressMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.publishProgress(title, progressMessage);
                ;
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.unpublishProgress();
                ;
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.openLogin();
                ;
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.showMessage(messageId);
                ;
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final android.app.Activity activity, final boolean indeterminate, final java.lang.String title, final java.lang.String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.showProgressDialog(activity, indeterminate, title, message);
                ;
            }

        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.checkConnection();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.launchOTAU();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void publishProgress(final boolean setDimmerSpeed) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.publishProgress(setDimmerSpeed);
                ;
            }

        }
        , 0);
    }

    @Override
    protected void publishProgress(final boolean setDimmerSpeed, final String progressMessage) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.publishProgress(setDimmerSpeed, progressMessage);
                ;
            }

        }
        , 0);
    }

    @Override
    public void loadViewComponents() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.loadViewComponents();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void setEnabledColorControls(final boolean enabled) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.setEnabledColorControls(enabled);
                ;
            }

        }
        , 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.refresh();
                ;
            }

        }
        , 0);
    }

    @Override
    public void refreshInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.refreshInfo();
                ;
            }

        }
        , 0);
    }

    @Override
    public void refreshColorInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.refreshColorInfo();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void removeGroupTimeoutError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.removeGroupTimeoutError();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onDateAndTimeNotUpdated();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void onDateInfoLoaded(final String currentDate) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onDateInfoLoaded(currentDate);
                ;
            }

        }
        , 0);
    }

    @Override
    protected void onTimeInfoLoaded(final String currentTime) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onTimeInfoLoaded(currentTime);
                ;
            }

        }
        , 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onItemNotFound();
                ;
            }

        }
        , 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onUnClaimCompleted();
                ;
            }

        }
        , 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.onUnClaimFail();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OperableItemSettingsActivity_.super.dismissOverlay();
                ;
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the superclass check on a background thread after a delay of 1000 ms. Any Throwable
        // is passed to the default uncaught-exception handler, so a failure is reported as it
        // would be on the calling thread and is not lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.checkStoragePermission();
                    ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // Starts the schedule migration on a background thread right away, with the same
        // forwarding of errors.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.migrateSchedules();
                    ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Uses the serial key "checkLocation", so overlapping calls run one at a time in the order
        // they were submitted and do not run in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    OperableItemSettingsActivity_.super.checkForLocationServiceOnRab();
                    ;
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Fluent builder for the launch intent. It records which fragment, if any, should own the
     * start so that a result returns to that fragment.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<OperableItemSettingsActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, OperableItemSettingsActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // Uses the fragment's activity as the context, so the fragment must be attached when
            // this builder is created.
            super(fragment.getActivity(), OperableItemSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), OperableItemSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public OperableItemSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            // Writes under the same literal as LOCATOR_EXTRA.
            return super.extra("com.alvafen.app.device.details.DEVICE", locator);
        }

        public OperableItemSettingsActivity_.IntentBuilder_ sceneLocator(ItemLocator sceneLocator) {
            // Writes under the same literal as SCENE_LOCATOR_EXTRA.
            return super.extra("sceneLocator", sceneLocator);
        }

    }

}
