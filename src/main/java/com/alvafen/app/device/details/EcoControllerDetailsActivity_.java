/*
 * Extends EcoControllerDetailsActivity with dependency wiring, view binding, extra injection and
 * thread dispatch. onCreate makes this instance's OnViewChangedNotifier current while init_ fills
 * the inherited helper fields and the locator extra and calls afterInject. After that,
 * setContentView notifies this class, and onViewChanged looks up the cells, attaches two click
 * listeners and calls afterViews. Most overridden callbacks route the superclass body onto the
 * main thread through UiThreadExecutor, and three move it to BackgroundExecutor. IntentBuilder_
 * builds the launching Intent and starts it from an Activity, a platform Fragment or a support
 * Fragment.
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
import com.alvafen.app.common.OverlayDialogHelper;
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

public final class EcoControllerDetailsActivity_
    extends EcoControllerDetailsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key under which IntentBuilder_.locator stores the ItemLocator and from which injectExtras_
     * reads it back.
     */
    public final static String LOCATOR_EXTRA = "locator";
    /**
     * Key read from the result Intent of request code 980 in onActivityResult.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Owned by this instance; init_ registers this activity on it while it is the current
     * notifier, and the setContentView overrides fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this notifier the static current one, so the
        // registerOnViewChangedListener call inside init_ attaches to it; the previous notifier is
        // put back at the next step but one, so later registrations elsewhere do not land on this
        // activity.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the helper fields and the locator are already set when the
        // superclass onCreate body executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; the override below fires onViewChanged, so views
        // are bound only once the layout exists and afterViews always follows afterInject.
        setContentView(R.layout.activity_eco_sensor_controller_settings);
    }

    /**
     * Unchecked cast to whatever type the caller expects; findViewById returns null for an id not
     * in the layout, which the null checks in onViewChanged rely on.
     */
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Must happen before any setContentView call, since notifyViewChanged only reaches
        // listeners already registered.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each inherited field is filled from the matching getInstance_ factory before
        // afterInject, so afterInject can already use all of them.
        aviOnApplication = (AviOnApplication_.getInstance());
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = UnClaimProcess_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        // Extras are read before afterInject, so the locator is available to it.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant fires the notifier, so replacing the layout rebinds all
        // view fields and runs afterViews again.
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
     * An IntentBuilder_ for
     * com.alvafen.app.device.details.EcoControllerDetailsActivity
     */
    public static IntentBuilder_ intent(Context context) {
        // Uses the context both as the Intent's context and, if it is an Activity, as the starter
        // for startForResult.
        return new IntentBuilder_(context);
    }

    /**
     * An IntentBuilder_ for
     * com.alvafen.app.device.details.EcoControllerDetailsActivity
     */
    public static IntentBuilder_ intent(Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    /**
     * An IntentBuilder_ for
     * com.alvafen.app.device.details.EcoControllerDetailsActivity
     */
    public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new IntentBuilder_(supportFragment);
    }

    /**
     * Invoked through notifyViewChanged once a layout is set. An id missing from the layout leaves
     * its field null, while a view of another type under a CustomCellView_ id throws
     * ClassCastException.
     */
    public void onViewChanged(HasViews hasViews) {
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        active = ((CustomCellView_) hasViews.internalFindViewById(R.id.active_cell));
        associatedDeviceCellHolder = ((CustomCellView_) hasViews.internalFindViewById(R.id.associated_device_cell));
        motionDetectingEventCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.motion_event_setting));
        customCellStandByMode = ((CustomCellView_) hasViews.internalFindViewById(R.id.stand_by_after));
        customCellDurationTimeSetting = ((CustomCellView_) hasViews.internalFindViewById(R.id.standby_setting));
        motionSensitivityCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.motion_cell));
        photocellSensitivityCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.photocell_cell));
        ecoHelper = hasViews.internalFindViewById(R.id.eco_helper);
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // The image and name views are optional, so their click listeners are attached only when
        // the layout contains them.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    editPicture();
                }
            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    editName();
                }
            });
        }
        // Called only after every field above is assigned, so afterViews can use all of them.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras is null for an Intent without extras; in that case, or when the key is absent,
        // locator keeps whatever value it already had.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras so locator follows the new Intent; the field is not cleared if the new
        // Intent lacks the key.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 980 is routed to onResult; any other code gets just the superclass
            // handling.
            case 980:
                Bundle bundle = null;
                // An empty Bundle stands in when the result has no data, so getSerializable yields
                // null instead of throwing, and onResult then receives a null locator.
                if ((data!= null)&&(data.getExtras()!= null)) {
                    bundle = data.getExtras();
                } else {
                    bundle = new Bundle();
                }
                onResult(resultCode, ((ItemLocator) bundle.getSerializable(ITEM_LOCATOR_EXTRA)));
                break;
        }
    }

    @Override
    public void publishProgress(final int progressTitleResId, final int progressMessageResId) {
        // Hands the superclass call to the main thread with no delay, so background code can call
        // this method; the same dispatch pattern is used by the overrides that follow.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.publishProgress(progressTitleResId, progressMessageResId);
            }
        },0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.unpublishProgress();
            }
        },0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.openLogin();
            }
        },0);
    }

    @Override
    public void showMessage(final int res) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.showMessage(res);
            }
        },0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean makeCancelable, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.showProgressDialog(activity, makeCancelable, title, message);
            }
        },0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.checkConnection();
            }
        },0);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.launchOTAU();
            }
        },0);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.updateAssociatedItem();
            }
        },0);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.setUpOperableItems();
            }
        },0);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        },0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onItemNotFound();
            }
        },0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onUnClaimCompleted();
            }
        },0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onUnClaimFail();
            }
        },0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.refresh();
            }
        },0);
    }

    @Override
    protected void onDateInfoLoaded(final String dateText) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onDateInfoLoaded(dateText);
            }
        },0);
    }

    @Override
    protected void onTimeInfoLoaded(final String timeText) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onTimeInfoLoaded(timeText);
            }
        },0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        },0);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.dismissOverlay();
            }
        },0);
    }

    @Override
    public void refreshInfoView(final WakeUpMessageResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.refreshInfoView(response);
            }
        },0);
    }

    @Override
    public void onClickAssociatedDeviceCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickAssociatedDeviceCell(view);
            }
        },0);
    }

    @Override
    public void onClickTimeCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickTimeCell(view);
            }
        },0);
    }

    @Override
    public void onClickLevelCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickLevelCell(view);
            }
        },0);
    }

    @Override
    public void onClickSensitivityCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickSensitivityCell(view);
            }
        },0);
    }

    @Override
    public void onClickColorCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickColorCell(view);
            }
        },0);
    }

    @Override
    public void onClickMotionEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickMotionEvent(view);
            }
        },0);
    }

    @Override
    public void onClickStandByEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickStandByEvent(view);
            }
        },0);
    }

    @Override
    protected void showSavingOverlay() {
        // Delayed 500 ms before the superclass shows the overlay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.showSavingOverlay();
            }
        },500);
    }

    @Override
    protected void hideSavingOverlay(final OverlayDialogHelper.DialogCallback dialogCallback) {
        // Uses the same 500 ms delay as showSavingOverlay, so a hide requested after a show is
        // scheduled after it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.hideSavingOverlay(dialogCallback);
            }
        },500);
    }

    @Override
    public void enableDisableFields(final boolean isActive, final boolean isAvailableForSelection, final boolean fromActiveToggle) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.enableDisableFields(isActive, isAvailableForSelection, fromActiveToggle);
            }
        },0);
    }

    @Override
    public void onClickEcoHelper(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.onClickEcoHelper(view);
            }
        },0);
    }

    @Override
    protected void checkEnableDisableElements() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EcoControllerDetailsActivity_.super.checkEnableDisableElements();
            }
        },0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the superclass permission check off the main thread after a 1000 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "")
        {
            @Override
            public void execute() {
                try {
                    EcoControllerDetailsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Exceptions would otherwise stay inside the executor task, so they are passed
                    // to the process-wide default handler for the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // No delay; the superclass schedule migration runs on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "")
        {
            @Override
            public void execute() {
                try {
                    EcoControllerDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial checkLocation run one after another, not in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation")
        {
            @Override
            public void execute() {
                try {
                    EcoControllerDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Remembers an optional fragment so startForResult can deliver the result to that fragment
     * instead of its activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<EcoControllerDetailsActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, EcoControllerDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the Intent context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), EcoControllerDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), EcoControllerDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is checked first, then the platform fragment, then the context.
            // A context that is not an Activity starts the Intent without a result, so the
            // requestCode is dropped in that branch.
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
            // Returned so callers can chain follow-up calls after the start.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the ItemLocator under LOCATOR_EXTRA; the launched activity reads it back in
         * injectExtras_.
         */
        public EcoControllerDetailsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra(LOCATOR_EXTRA, locator);
        }

    }

}
