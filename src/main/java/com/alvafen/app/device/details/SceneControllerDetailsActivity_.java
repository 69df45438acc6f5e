/*
 * Extends SceneControllerDetailsActivity to fill in its dependencies, launch extras and views, and
 * to move selected methods onto the right thread. onCreate makes this activity's
 * OnViewChangedNotifier current while dependencies are fetched and extras injected. setContentView
 * then fires onViewChanged, which binds the header, the four associated-device cells and two click
 * targets before calling afterViews. A nested IntentBuilder_ builds launch intents carrying an
 * ItemLocator under LOCATOR_EXTRA, and onActivityResult hands request code 980 back to the parent
 * with the ItemLocator found under ITEM_LOCATOR_EXTRA. Most overridden callbacks are posted to the
 * main thread through UiThreadExecutor, while three run off it through BackgroundExecutor.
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

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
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

public final class SceneControllerDetailsActivity_ extends SceneControllerDetailsActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Key under which a finished child activity returns its ItemLocator; it is read only in
     * onActivityResult.
     */
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Key of the incoming ItemLocator; IntentBuilder_.locator writes it and injectExtras_ reads it
     * back.
     */
    public static final String LOCATOR_EXTRA = "locator";
    /**
     * Per-instance notifier; listeners registered on it are called each time a setContentView
     * overload runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current, so listeners registered during init_, this
        // activity included, attach to it rather than to whichever notifier was active before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Dependencies and extras are injected before super.onCreate, so the parent's onCreate
        // already sees locator and the helper fields set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the previous notifier back, so registrations made later elsewhere are not captured
        // by this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout fires notifyViewChanged, and with it onViewChanged and afterViews,
        // only after all of init_ has finished.
        setContentView(R.layout.activity_scene_controller_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type must match the view's real class, or the
        // assignment throws ClassCastException.
        return (T) findViewById(id);
    }

    /**
     * Fills injected fields in a fixed order: application and helper instances first, then extras,
     * then afterInject, so afterInject can rely on both.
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
        unClaimProcess = UnClaimProcess_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies listeners, so view fields are rebound whichever
        // one is used; a second call rebinds them and runs afterViews again.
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
     * Entry points for starting this screen; the overload chosen decides which object
     * startForResult later launches from.
     */
    public static SceneControllerDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new SceneControllerDetailsActivity_.IntentBuilder_(context);
    }

    public static SceneControllerDetailsActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SceneControllerDetailsActivity_.IntentBuilder_(fragment);
    }

    public static SceneControllerDetailsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SceneControllerDetailsActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Runs on every notifyViewChanged; the five view fields are assigned even when a lookup
     * returns null.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        this.settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        this.associatedDeviceCell1 = ((SceneControllerCellView) hasViews.internalFindViewById(R.id.associated_device_cell_1));
        this.associatedDeviceCell2 = ((SceneControllerCellView) hasViews.internalFindViewById(R.id.associated_device_cell_2));
        this.associatedDeviceCell3 = ((SceneControllerCellView) hasViews.internalFindViewById(R.id.associated_device_cell_3));
        this.associatedDeviceCell4 = ((SceneControllerCellView) hasViews.internalFindViewById(R.id.associated_device_cell_4));
        View view = hasViews.internalFindViewById(R.id.item_image);
        View view_ = hasViews.internalFindViewById(R.id.edit_name);
        // Click handlers are attached only when the layout holds the view, so a layout without
        // item_image or edit_name simply gets no handler for it.
        if (view != null) {
            view.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(android.view.View view) {
                    SceneControllerDetailsActivity_.this.editPicture();
                }
            });
        }
        if (view_ != null) {
            view_.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(android.view.View view) {
                    SceneControllerDetailsActivity_.this.editName();
                }
            });
        }
        // Called last so that afterViews finds every view field already bound.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, or no locator key, the current locator is kept rather than cleared.
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras so a replacement intent updates locator; an intent without the key
        // leaves the old value.
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data_) {
        // Super runs for every request code; only 980 is routed further, and all others stop here.
        super.onActivityResult(requestCode, resultCode, data_);
        switch (requestCode) {
            case 980:
                // Null data, or data without extras, becomes an empty Bundle, so getSerializable
                // returns null and the parent callback gets a null locator instead of this line
                // throwing.
                Bundle extras_ = (data_ != null)?data_.getExtras() == null?new Bundle():data_.getExtras():new Bundle();
                ItemLocator locator_ = (ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA);
                onResult$app_productionHaloRelease(resultCode, locator_);
                break;
            default:
                break;
        }
    }

    @Override
    public void publishProgress(final int titleId, final int message) {
        // Posts the parent call to the main thread and returns at once, so callers on any thread
        // can use it; the parent method runs afterwards. Each override below that uses
        // UiThreadExecutor follows this same pattern.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.publishProgress(titleId, message);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int msgResource) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.showMessage(msgResource);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.showProgressDialog(activity, progress, title, message);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.launchOTAU();
            }
        }, 0L);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.updateAssociatedItem();
            }
        }, 0L);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.setUpOperableItems();
            }
        }, 0L);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onBatteryDeviceUnclaimProcess();
            }
        }, 0L);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onItemNotFound();
            }
        }, 0L);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onUnClaimCompleted();
            }
        }, 0L);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onUnClaimFail();
            }
        }, 0L);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.refresh();
            }
        }, 0L);
    }

    @Override
    protected void onDateInfoLoaded(final String date) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onDateInfoLoaded(date);
            }
        }, 0L);
    }

    @Override
    protected void onTimeInfoLoaded(final String time) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onTimeInfoLoaded(time);
            }
        }, 0L);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onDateAndTimeNotUpdated();
            }
        }, 0L);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.dismissOverlay();
            }
        }, 0L);
    }

    @Override
    public void refreshInfoView(final WakeUpMessageResponse msg) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.refreshInfoView(msg);
            }
        }, 0L);
    }

    /**
     * As in the methods above, the argument is captured as final and only used when the posted
     * task runs on the main thread.
     */
    @Override
    public void onClickAssociatedDeviceCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onClickAssociatedDeviceCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickTimeCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onClickTimeCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickLevelCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onClickLevelCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickSensitivityCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onClickSensitivityCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickColorCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onClickColorCell(view);
            }
        }, 0L);
    }

    @Override
    public void onClickMotionEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onClickMotionEvent(view);
            }
        }, 0L);
    }

    @Override
    public void onClickStandByEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.onClickStandByEvent(view);
            }
        }, 0L);
    }

    @Override
    protected void checkEnableDisableElements() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                SceneControllerDetailsActivity_. super.checkEnableDisableElements();
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the parent check on a background thread after a 1000 ms delay; any Throwable is
        // passed to the default uncaught-exception handler rather than lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {

            @Override
            public void execute() {
                try {
                    SceneControllerDetailsActivity_. super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Same background hand-off with no delay, and errors are forwarded the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    SceneControllerDetailsActivity_. super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial key checkLocation run one after another, so overlapping calls
        // queue instead of running in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {

            @Override
            public void execute() {
                try {
                    SceneControllerDetailsActivity_. super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for this activity and starts it from a context, a platform fragment
     * or a support fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<SceneControllerDetailsActivity_.IntentBuilder_> {

        /**
         * At most one of the two fragment fields is set, depending on the constructor used; when
         * both are null the launch goes through the context.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SceneControllerDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity supplies the context the intent is built with.
            super(fragment.getActivity(), SceneControllerDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SceneControllerDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * The launcher is chosen in order: support fragment, then platform fragment, then the
         * context if it is an Activity; the result returns to whichever of these started it.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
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
                        // A context that is not an Activity cannot receive results, so requestCode
                        // is dropped and the activity is started plainly.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stores the locator under LOCATOR_EXTRA, the key injectExtras_ reads back.
         */
        public SceneControllerDetailsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

    }

}
