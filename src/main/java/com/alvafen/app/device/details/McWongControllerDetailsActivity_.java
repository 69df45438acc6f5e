/*
 * Subclass of McWongControllerDetailsActivity that carries out the AndroidAnnotations setup
 * declared on it. It fills the injected helper fields, reads the locator extra, binds views by id,
 * routes request-code 980 results to onResult, and wraps selected methods so they run on the UI
 * thread or a background executor. onCreate injects fields while this instance's
 * OnViewChangedNotifier is current, then setContentView triggers onViewChanged, which binds the
 * cells and calls afterViews. The nested IntentBuilder_ builds the launch intent and starts the
 * activity from a context, a framework fragment or a support fragment.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

public final class McWongControllerDetailsActivity_
        extends McWongControllerDetailsActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Key names for the extras used below: the intent's "locator" read by injectExtras_ and set by
     * IntentBuilder_.locator, and the result's "itemLocator" read in onActivityResult; those
     * methods use string literals with the same text.
     */
    public static final String LOCATOR_EXTRA = "locator";
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Holds the listeners registered during init_, this activity among them; setContentView
     * notifies them once the layout is in place.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so registerOnViewChangedListener in init_ adds to it;
        // the previous notifier is restored right after super.onCreate, so registrations made by
        // other code do not end up here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate, so the base class already sees every helper field
        // and the locator set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the content last binds the views after injection and the base onCreate; the
        // override below notifies onViewChanged.
        setContentView(R.layout.activity_mcwong_sensor_controller_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast to the caller's type; findViewById yields null for an id not in the
        // current layout.
        return ((T) (findViewById(id)));
    }

    /**
     * Each helper field is filled from its class factory, most of them bound to this activity;
     * extras are read next, and afterInject runs only once all fields are set.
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
        // Each setContentView overload notifies the listeners after the content is set, so
        // onViewChanged can find the views by id.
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
     * Entry points for launching: each returns a builder whose intent targets this subclass, so
     * the injection here takes place.
     */
    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds the header and the six cells by id; a cell missing from the layout leaves its
        // field null.
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        associatedDeviceCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.associated_device_cell));
        motionLevelCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.motion_level_cell));
        timeDelay1Cell = ((CustomCellView_) hasViews.internalFindViewById(R.id.time_delay_1_cell));
        dimLevelCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.dim_level_cell));
        timeDelay2Cell = ((CustomCellView_) hasViews.internalFindViewById(R.id.time_delay_2_cell));
        sensitivityCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.sensitivity_cell));
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // item_image and edit_name are optional: listeners calling editPicture and editName are
        // attached only when those views exist.
        if (view_item_image != null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPicture();
                }
            });
        }
        if (view_edit_name != null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editName();
                }
            });
        }
        // afterViews runs only after all view fields are bound.
        afterViews();
    }

    private void injectExtras_() {
        // Only the "locator" key is read; with no extras or no such key, locator keeps its
        // previous value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("locator")) {
                locator = ((ItemLocator) extras_.getSerializable("locator"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Extras are read again so locator follows the replacement intent.
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handler runs first, and only request 980 is routed; a null data intent or
        // missing extras becomes an empty Bundle, so onResult then receives a null itemLocator
        // rather than the lookup throwing.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 980:
                Bundle data_ = ((data != null) && (data.getExtras() != null)) ? data.getExtras() : new Bundle();
                onResult(resultCode, ((ItemLocator) data_.getSerializable("itemLocator")));
                break;
            default:
                break;
        }
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        // Each wrapper in this group queues the base method on the UI thread through
        // UiThreadExecutor with no delay and returns without waiting, so callers on any thread can
        // use it but must not rely on the body having run.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.publishProgress(titleResId, messageResId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean showDialogTitle, final String dialogTitle, final String progressMessage) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.showProgressDialog(activity, showDialogTitle, dialogTitle, progressMessage);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.launchOTAU();
            }
        }, 0L);
    }

    @Override
    protected void updateAssociatedItem() {
        // updateAssociatedItem, setUpOperableItems and refresh are queued the same way, so their
        // view updates never run off the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.updateAssociatedItem();
            }
        }, 0L);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.setUpOperableItems();
            }
        }, 0L);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }, 0L);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onItemNotFound();
            }
        }, 0L);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onUnClaimCompleted();
            }
        }, 0L);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onUnClaimFail();
            }
        }, 0L);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.refresh();
            }
        }, 0L);
    }

    @Override
    protected void onDateInfoLoaded(final String date) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onDateInfoLoaded(date);
            }
        }, 0L);
    }

    @Override
    protected void onTimeInfoLoaded(final String time) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onTimeInfoLoaded(time);
            }
        }, 0L);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0L);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.dismissOverlay();
            }
        }, 0L);
    }

    @Override
    public void refreshInfoView(final WakeUpMessageResponse wakeUpReponse) {
        // The wake-up response is captured and passed unchanged to the base refreshInfoView on the
        // UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.refreshInfoView(wakeUpReponse);
            }
        }, 0L);
    }

    @Override
    public void onClickAssociatedDeviceCell(final View v) {
        // Click handlers are queued too, so the base handler runs on a later pass of the UI thread
        // rather than inside the click itself.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onClickAssociatedDeviceCell(v);
            }
        }, 0L);
    }

    @Override
    public void onClickTimeCell(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onClickTimeCell(v);
            }
        }, 0L);
    }

    @Override
    public void onClickLevelCell(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onClickLevelCell(v);
            }
        }, 0L);
    }

    @Override
    public void onClickSensitivityCell(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onClickSensitivityCell(v);
            }
        }, 0L);
    }

    @Override
    public void onClickColorCell(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onClickColorCell(v);
            }
        }, 0L);
    }

    @Override
    public void onClickMotionEvent(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onClickMotionEvent(v);
            }
        }, 0L);
    }

    @Override
    public void onClickStandByEvent(final View v) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.onClickStandByEvent(v);
            }
        }, 0L);
    }

    @Override
    protected void checkEnableDisableElements() {
        // This wrapper is what init, onResult and onEvent(ConnectionEvent) reach through virtual
        // dispatch, so their enable/disable updates are always queued on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                McWongControllerDetailsActivity_.super.checkEnableDisableElements();
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the base storage-permission check on a background executor after a 1000 ms delay;
        // any throwable goes to the default uncaught-exception handler instead of being lost in
        // the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    McWongControllerDetailsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // The handler is called on the executor's thread, since Thread.currentThread()
                    // is read inside execute.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Same background pattern, without delay, for migrating schedules.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    McWongControllerDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial "checkLocation" run one at a time in submission order, so
        // repeated calls do not overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    McWongControllerDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder for the launch intent; the fragment constructors take the fragment's activity as
     * context and keep the fragment so the result returns to it.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, McWongControllerDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), McWongControllerDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), McWongControllerDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Start order: support fragment first, then framework fragment, then the context
            // through ActivityCompat when it is an Activity; a support fragment start passes no
            // lastOptions.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else
            if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else {
                if (context instanceof Activity) {
                    android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    // A non-Activity context cannot receive a result, so the activity is started
                    // plainly and requestCode is unused.
                    context.startActivity(intent, lastOptions);
                }
            }
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ locator(ItemLocator locator) {
            // Stores the locator under the key injectExtras_ reads.
            return ((IntentBuilder_) super.extra("locator", locator));
        }

    }

}
