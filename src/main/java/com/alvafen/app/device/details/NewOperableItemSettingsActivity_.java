/*
 * Subclass of NewOperableItemSettingsActivity that supplies its dependencies, intent extras and
 * view references, then routes selected base-class methods onto the UI thread or a background
 * executor. onCreate installs this activity's view-change notifier, and init_ registers the
 * activity as its listener, fetches the singletons and reads the locator extras before the base
 * onCreate runs. setContentView then fires onViewChanged, which binds views and click handlers and
 * finally calls afterViews. IntentBuilder_ builds the launching intent with the same extra keys
 * that injectExtras_ reads back.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.BottomOptionsSettings;
import com.alvafen.app.common.CompleteDimming;
import com.alvafen.app.common.DiagnoseTool_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.PresetSelectedComponent;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.session.MembersRunner_;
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

public final class NewOperableItemSettingsActivity_
    extends NewOperableItemSettingsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key under which the device ItemLocator travels; injectExtras_ and IntentBuilder_.locator
     * repeat the same literal, so changing only one of them breaks the handoff between caller and
     * screen.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    /**
     * Key for the optional scene ItemLocator, read by injectExtras_ and written by
     * IntentBuilder_.sceneLocator with the same literal.
     */
    public final static String SCENE_LOCATOR_EXTRA = "sceneLocator";
    /**
     * Holds the listeners registered during init_ and notifies them each time content is set on
     * this activity.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the registerOnViewChangedListener call inside init_
        // lands on it; the previous notifier is put back after super.onCreate so it is left as it
        // was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the injected fields and extras are already filled when the
        // base onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout triggers onViewChanged, so views are bound and afterViews runs only
        // after the base onCreate has returned.
        setContentView(R.layout.new_activity_operable_item_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    /**
     * Registers for view-change callbacks, fills each injected field from its singleton accessor
     * (the application instance goes into both aviOnApplication and application), then reads the
     * extras.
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
        diagnoseTool = DiagnoseTool_.getInstance_(this);
        membersRunner = MembersRunner_.getInstance_(this);
        favoriteManager = FavoriteManager_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each of the three setContentView overloads notifies listeners after the content is set,
        // so the view fields are rebound to whatever hierarchy was installed last.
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
     * Entry points for launching this screen; the Fragment variants make startForResult deliver
     * the result to that fragment instead of to an activity.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        controlSection = hasViews.internalFindViewById(R.id.control_section);
        onoff = ((ImageView) hasViews.internalFindViewById(R.id.onoff));
        dimming = ((CompleteDimming) hasViews.internalFindViewById(R.id.dimming));
        dimRGBControl = ((CompleteDimming) hasViews.internalFindViewById(R.id.dimming_rgb));
        dimWhiteControl = ((CompleteDimming) hasViews.internalFindViewById(R.id.dimming_white));
        dimSaturationControl = ((CompleteDimming) hasViews.internalFindViewById(R.id.saturation));
        dimCCTControl = ((CompleteDimming) hasViews.internalFindViewById(R.id.dimming_cct));
        settingMenu = ((BottomOptionsSettings) hasViews.internalFindViewById(R.id.bottom_menu));
        completePresetContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.preset_config_container));
        completePreset = ((CompletePresetsView) hasViews.internalFindViewById(R.id.complete_preset_view));
        controls = ((LinearLayout) hasViews.internalFindViewById(R.id.controls));
        sceneBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.scene_block));
        groupBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.group_block));
        transitionBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.transition_block));
        countdownBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.countdown_block));
        scheduleBlock = ((LinearLayout) hasViews.internalFindViewById(R.id.schedule_block));
        {
            // Click handlers are attached only when the image and name views exist, so a layout
            // without them still binds without failing.
            View view = hasViews.internalFindViewById(R.id.item_image);
            View editNameView = hasViews.internalFindViewById(R.id.edit_name);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        NewOperableItemSettingsActivity_.this.editPicture();
                    }

                }
                );
            }
            if (editNameView != null) {
                editNameView .setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        NewOperableItemSettingsActivity_.this.editName();
                    }

                }
                );
            }
        }
        // The preset container doubles as the PresetSelectedComponent, so the view behind
        // preset_config_container must be of that type or this cast throws.
        presetSelectedComponent = ((PresetSelectedComponent) completePresetContainer);
        // Called last so the base class sees every bound view field and click handler.
        afterViews();
    }

    private void injectExtras_() {
        // Keys absent from the extras leave locator and sceneLocator untouched rather than
        // clearing them.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("com.alvafen.app.device.details.DEVICE")) {
                locator = ((ItemLocator) extras_.getSerializable("com.alvafen.app.device.details.DEVICE"));
            }
            if (extras_.containsKey("sceneLocator")) {
                sceneLocator = ((ItemLocator) extras_.getSerializable("sceneLocator"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the extras whenever the intent is replaced, so locator and sceneLocator follow
        // the newest intent; a key missing from it keeps the earlier value.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Hands the base call to UiThreadExecutor with an empty id and zero delay, so it runs on
        // the UI thread whichever thread calls it; every override below up to dismissOverlay wraps
        // its base method the same way.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.publishProgress(titleResId, msgResId);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.showMessage(messageId);
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.showProgressDialog(activity, progress, title, message);
            }

        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.launchOTAU();
            }

        }
        , 0);
    }

    @Override
    protected void publishProgress(final boolean progress) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.publishProgress(progress);
            }

        }
        , 0);
    }

    @Override
    protected void publishProgress(final boolean progress, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.publishProgress(progress, message);
            }

        }
        , 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.refresh();
            }

        }
        , 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.onDateAndTimeNotUpdated();
            }

        }
        , 0);
    }

    @Override
    protected void onDateInfoLoaded(final String date) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.onDateInfoLoaded(date);
            }

        }
        , 0);
    }

    @Override
    protected void onTimeInfoLoaded(final String time) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.onTimeInfoLoaded(time);
            }

        }
        , 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.onUnClaimCompleted();
            }

        }
        , 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.onUnClaimFail();
            }

        }
        , 0);
    }

    @Override
    public void loadViewComponents() {
        // These callbacks match the methods declared by OperableItemDetailsView and are marshalled
        // to the UI thread so view-model code may call them from background work.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.loadViewComponents();
            }

        }
        , 0);
    }

    @Override
    public void refreshInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.refreshInfo();
            }

        }
        , 0);
    }

    @Override
    public void refreshColorInfo() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.refreshColorInfo();
            }

        }
        , 0);
    }

    @Override
    protected void removeGroupTimeoutError() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.removeGroupTimeoutError();
            }

        }
        , 0);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                NewOperableItemSettingsActivity_.super.dismissOverlay();
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the base permission check on BackgroundExecutor after a 1000 ms delay; any
        // Throwable is passed to the default uncaught-exception handler instead of being swallowed
        // inside the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    NewOperableItemSettingsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void migrateSchedules() {
        // Runs the base schedule migration on BackgroundExecutor with no delay and no serial key;
        // failures go to the default uncaught-exception handler as above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    NewOperableItemSettingsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Uses the serial key "checkLocation", so BackgroundExecutor runs overlapping calls one
        // after another rather than concurrently.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    NewOperableItemSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builds the Intent for this activity and starts it from a Context, a framework Fragment or a
     * support Fragment; locator and sceneLocator add the extras.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        /**
         * The constructor used sets at most one of these two fields, and startForResult uses that
         * field to decide who receives the result.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, NewOperableItemSettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's host activity as the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), NewOperableItemSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), NewOperableItemSettingsActivity_.class);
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
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public NewOperableItemSettingsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            // Stores the locator as a Serializable extra under the same key injectExtras_ casts
            // back to ItemLocator.
            return super.extra("com.alvafen.app.device.details.DEVICE", locator);
        }

        public NewOperableItemSettingsActivity_.IntentBuilder_ sceneLocator(ItemLocator sceneLocator) {
            // Stores the scene locator under "sceneLocator", matching the key injectExtras_ reads.
            return super.extra("sceneLocator", sceneLocator);
        }

    }

}
