/*
 * Opens the backlight controller settings screen and connects the AndroidAnnotations runtime to
 * CreeBacklightControllerDetailsActivity. During onCreate it fills the injected helper fields and
 * reads the locator extra, then calls afterInject. When the layout is set, it binds the views and
 * click handlers, then calls afterViews. Many superclass methods are overridden only to run their
 * body on the main thread or on a background executor. IntentBuilder_ builds the launch intent
 * with the locator extra and starts the screen from a Context, a framework Fragment or a support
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

public final class CreeBacklightControllerDetailsActivity_
    extends CreeBacklightControllerDetailsActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key read from the extras of a returned result in onActivityResult. LOCATOR_EXTRA is the key
     * this screen reads from its own launch intent; injectExtras_ and IntentBuilder_.locator write
     * that same value as a literal.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    public final static String LOCATOR_EXTRA = "locator";
    /**
     * Per-activity notifier that holds the listeners to call once views exist; setContentView and
     * onCreate both depend on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one while the fields are injected, so
        // anything that registers a view listener during init_ registers it here. The previous
        // notifier comes back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the fields, the locator and afterInject are already set
        // when the superclass onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the caller's notifier back so later injections elsewhere do not attach to this
        // activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Sets the layout after the notifier swap. The setContentView override then fires
        // onViewChanged, which binds views and calls afterViews.
        setContentView(R.layout.activity_cree_controller_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets the notifier look up views through this activity; onViewChanged receives this
        // object as hasViews.
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity as the listener so onViewChanged runs when the content view is
        // set.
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
        paletteAdapter = PaletteAdapter_.getInstance_(this);
        // Reads the extras before afterInject, so afterInject can already use locator.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies the listeners after the view tree is replaced, so
        // every view field is bound again to the new layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(android.view.View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static IntentBuilder_ intent(Context context) {
        // Entry point for callers that start this screen from a Context; see IntentBuilder_ for
        // how it is launched.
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
        // Each lookup that finds no view leaves its field null. A view of another type makes the
        // cast throw ClassCastException.
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        associatedDeviceCell = ((CustomCellView) hasViews.internalFindViewById(R.id.associated_device_cell));
        enableBacklightCell = ((CustomCellView) hasViews.internalFindViewById(R.id.enable_backlight_cell));
        colorSelectedCell = ((CustomCellView) hasViews.internalFindViewById(R.id.color_selected_cell));
        toneEnableCell = ((CustomCellView) hasViews.internalFindViewById(R.id.tone_enable_cell));
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // Click handlers are attached only when the layout has these views, so a layout without
        // them does not fail here.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editPicture();
                }
            });
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editName();
                }
            });
        }
        // Runs after every field above is bound, so afterViews can use the cells and the header.
        afterViews();
    }

    private void injectExtras_() {
        // Reads the current intent, so after setIntent this picks up the new extras.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Without the key, locator keeps its earlier value instead of being cleared.
            if (extras_.containsKey("locator")) {
                locator = ((ItemLocator) extras_.getSerializable("locator"));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Injects the extras again when the intent is replaced, so locator follows the newest
        // intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only this request code is forwarded; results for any other code are ignored here
            // after the superclass has seen them.
            case 980:
                // Starts from an empty bundle so a missing result intent or missing extras yields
                // a null locator instead of a NullPointerException. For example, if data is null,
                // onResult$app_productionHaloRelease gets resultCode and null.
                Bundle bundle_ = new Bundle();
                if ((data!= null)&&(data.getExtras()!= null)) {
                    bundle_ = data.getExtras();
                }
                onResult$app_productionHaloRelease(resultCode, ((ItemLocator) bundle_.getSerializable(ITEM_LOCATOR_EXTRA)));
                break;
            default:
                break;
        }
    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        // Posts the superclass body to the main thread with no delay. The same pattern repeats for
        // the UI methods below, so they can be called from background work and still touch views
        // safely.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.publishProgress(titleId, messageId);
            }
        }
        , 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.unpublishProgress();
            }
        }
        , 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.openLogin();
            }
        }
        , 0L);
    }

    @Override
    public void showMessage(final int resourceId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.showMessage(resourceId);
            }
        }
        , 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelable, final String titleResource, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.showProgressDialog(activity, cancelable, titleResource, message);
            }
        }
        , 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.checkConnection();
            }
        }
        , 0L);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.launchOTAU();
            }
        }
        , 0L);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.updateAssociatedItem();
            }
        }
        , 0L);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.setUpOperableItems();
            }
        }
        , 0L);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }
        , 0L);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onItemNotFound();
            }
        }
        , 0L);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onUnClaimCompleted();
            }
        }
        , 0L);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onUnClaimFail();
            }
        }
        , 0L);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.refresh();
            }
        }
        , 0L);
    }

    @Override
    protected void onDateInfoLoaded(final String dateDisplayFormat) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onDateInfoLoaded(dateDisplayFormat);
            }
        }
        , 0L);
    }

    @Override
    protected void onTimeInfoLoaded(final String timeFormat) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onTimeInfoLoaded(timeFormat);
            }
        }
        , 0L);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        }
        , 0L);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.dismissOverlay();
            }
        }
        , 0L);
    }

    @Override
    public void refreshInfoView(final WakeUpMessageResponse response) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.refreshInfoView(response);
            }
        }
        , 0L);
    }

    @Override
    public void onClickAssociatedDeviceCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickAssociatedDeviceCell(view);
            }
        }
        , 0L);
    }

    @Override
    public void onClickTimeCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickTimeCell(view);
            }
        }
        , 0L);
    }

    @Override
    public void onClickLevelCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickLevelCell(view);
            }
        }
        , 0L);
    }

    @Override
    public void onClickSensitivityCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickSensitivityCell(view);
            }
        }
        , 0L);
    }

    @Override
    public void onClickColorCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickColorCell(view);
            }
        }
        , 0L);
    }

    @Override
    public void onClickMotionEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickMotionEvent(view);
            }
        }
        , 0L);
    }

    @Override
    public void onClickStandByEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.onClickStandByEvent(view);
            }
        }
        , 0L);
    }

    @Override
    protected void checkEnableDisableElements() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CreeBacklightControllerDetailsActivity_.super.checkEnableDisableElements();
            }
        }
        , 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the superclass check on a background thread after a 1000 ms delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Passes any failure to the default uncaught exception handler, so it is not
                    // lost inside the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Runs the schedule migration off the main thread with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial "checkLocation" makes calls with that serial run one at a time, in order,
        // instead of overlapping.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for this activity and remembers which fragment, if any, should
     * receive the result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CreeBacklightControllerDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context; the fragment is kept so the result
            // can be delivered to it.
            super(fragment.getActivity(), CreeBacklightControllerDetailsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CreeBacklightControllerDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes precedence, then the framework fragment, then an Activity
            // context. Only the last fallback starts the screen without asking for a result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A plain non-Activity context cannot receive results, so requestCode is
                        // dropped here.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so the caller can chain, for example, transition animations on the context.
            return new PostActivityStarter(context);
        }

        public IntentBuilder_ locator(ItemLocator locator) {
            // Stores the locator under "locator", the key injectExtras_ reads back on the other
            // side.
            return super.extra("locator", locator);
        }

    }

}
