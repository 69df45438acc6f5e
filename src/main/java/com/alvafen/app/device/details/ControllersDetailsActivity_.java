/*
 * Extends ControllersDetailsActivity and sets up its helpers, intent extras and views, then moves
 * selected methods onto the UI thread or a background executor. onCreate installs this instance's
 * OnViewChangedNotifier while init_ fetches the singleton helpers, reads the locator and slot
 * extras and calls afterInject. setContentView then fires onViewChanged, which binds views,
 * attaches click handlers and calls afterViews. Many overrides post the parent's method to the UI
 * thread, three run it on BackgroundExecutor, and onActivityResult turns request code 970 into
 * onResult. IntentBuilder_ builds the launching intent with the same extra keys and starts it from
 * a fragment, an activity or a plain context.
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
import android.widget.TextView;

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
import com.alvafen.app.session.MembersRunner_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.AssociationComponent;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Serves as its own OnViewChangedListener, so view lookups in onViewChanged go through
 * internalFindViewById on this activity.
 */
public final class ControllersDetailsActivity_ extends ControllersDetailsActivity implements HasViews, OnViewChangedListener
{

    /**
     * Key under which a returned intent carries the ItemLocator read in onActivityResult.
     * LOCATOR_EXTRA and SLOT_EXTRA are shared by injectExtras_ and IntentBuilder_, so changing one
     * key on one side breaks the hand-off.
     */
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    public static final String LOCATOR_EXTRA = "locator";
    public static final String SLOT_EXTRA = "slot";
    /**
     * This activity registers with this notifier during init_, and each setContentView call
     * triggers it, which in turn calls onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's one so that
        // registerOnViewChangedListener in init_ registers here. It is restored after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so injected helpers, extras and afterInject are
        // already in place for whatever the parent's onCreate does.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set only after the previous notifier is restored. Through the override
        // below, this call leads to onViewChanged, field binding and afterViews.
        setContentView(R.layout.controller_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so the caller's target type decides the view type. A mismatch
        // surfaces as a ClassCastException where the result is assigned, and an id missing from
        // the layout gives null.
        return ((T) findViewById(id));
    }

    /**
     * Order matters here: the listener is registered first, then the helpers are assigned, extras
     * are read, and afterInject runs last so it sees all of them.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The application instance is fetched without a context, while every other helper is
        // obtained with this activity as its context.
        aviOnApplication = com.alvafen.app.AviOnApplication_.getInstance();
        session = com.alvafen.app.AviOnSession_.getInstance_(this);
        permissionsHelper = com.alvafen.util.PermissionsHelper_.getInstance_(this);
        permissionsManager = com.alvafen.app.PermissionsManager_.getInstance_(this);
        trackEventExecutor = com.alvafen.radar.TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = com.alvafen.app.device.schedule.ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = com.alvafen.app.rating.AppRatingCoordinator_.getInstance_(this);
        unClaimProcess = com.alvafen.app.common.UnClaimProcess_.getInstance_(this);
        overlayDialogHelper = com.alvafen.app.common.OverlayDialogHelper_.getInstance_(this);
        saveCancelHelper = com.alvafen.app.common.SaveCancelHelper_.getInstance_(this);
        membersRunner = com.alvafen.app.session.MembersRunner_.getInstance_(this);
        // Extras are injected before afterInject, so locator and slot are already set when it
        // runs, unless the launching intent lacked them.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // All three setContentView variants notify the listener. Calling any of them again rebinds
        // the view fields, reattaches the click listeners and runs afterViews again.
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
     * Entry points for launching this screen. The Fragment overloads let startForResult deliver
     * the result to that fragment instead of to its activity.
     */
    public static ControllersDetailsActivity_.IntentBuilder_ intent(Context context) {
        return new ControllersDetailsActivity_.IntentBuilder_(context);
    }

    public static ControllersDetailsActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ControllersDetailsActivity_.IntentBuilder_(fragment);
    }

    public static ControllersDetailsActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new ControllersDetailsActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field is null when the current layout has no view with the id. The cast fails if a
        // view of another type uses the id.
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        associationComponent = ((AssociationComponent) hasViews.internalFindViewById(R.id.associate_component));
        textCreateTv = ((TextView) hasViews.internalFindViewById(R.id.text_create));
        textUnlinkTv = ((TextView) hasViews.internalFindViewById(R.id.text_unlink));
        // These two views are kept only as locals, because they are needed just to attach click
        // listeners.
        View itemImageView = hasViews.internalFindViewById(R.id.item_image);
        View editNameView = hasViews.internalFindViewById(R.id.edit_name);
        // A listener is attached only when the view exists, so a layout without item_image or
        // edit_name simply leaves that action unavailable.
        if (itemImageView != null) {
            itemImageView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editPicture();
                }

            }
            );
        }
        if (editNameView != null) {
            editNameView.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    editName();
                }

            }
            );
        }
        // afterViews runs only after all fields and listeners are in place, so it can rely on the
        // bound views.
        afterViews();
    }

    private void injectExtras_() {
        // Absent keys leave the fields untouched. A later setIntent whose intent lacks the locator
        // or slot key keeps the earlier values.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // A value stored under this key that is not an ItemLocator makes this cast throw.
                // A key present with a null value sets locator to null.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SLOT_EXTRA)) {
                slot = extras_.getString(SLOT_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The extras are read again from the new intent right after it replaces the old one.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 970 is handled. Any other code goes no further than
        // super.onActivityResult.
        switch (requestCode) {
            case  970 :
                {
                    Bundle dataExtras;
                    // If data is null or has no extras, an empty bundle is used instead, so
                    // onResult is still called. For example, a result returned with no intent
                    // arrives as onResult(resultCode, null).
                    if ((data!= null)&&(data.getExtras()!= null)) {
                        dataExtras = data.getExtras();
                    } else {
                        dataExtras = new Bundle();
                    }
                    ItemLocator itemLocator = ((ItemLocator) dataExtras.getSerializable(ITEM_LOCATOR_EXTRA));
                    onResult(resultCode, itemLocator);
                }
                break;
        }
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // The parent's method is handed to UiThreadExecutor with an empty id and zero delay, so
        // callers on any thread end up running it on the main thread. All UI-thread overrides
        // below follow this same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The call is qualified with the outer class name because a plain super inside the
                // anonymous Runnable would refer to Runnable's supertype.
                ControllersDetailsActivity_.super.publishProgress(titleResId, msgResId);
            }
        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.unpublishProgress();
            }
        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.openLogin();
            }
        }
        , 0);
    }

    @Override
    public void showMessage(final int error) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.showMessage(error);
            }
        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean cancelOnTouch, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.showProgressDialog(activity, cancelOnTouch, title, message);
            }
        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.checkConnection();
            }
        }
        , 0);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.launchOTAU();
            }
        }
        , 0);
    }

    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.updateAssociatedItem();
            }
        }
        , 0);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.setUpOperableItems();
            }
        }
        , 0);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onBatteryDeviceUnclaimProcess();
            }
        }
        , 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onItemNotFound();
            }
        }
        , 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onUnClaimCompleted();
            }
        }
        , 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onUnClaimFail();
            }
        }
        , 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.refresh();
            }
        }
        , 0);
    }

    @Override
    protected void onDateInfoLoaded(final String result) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onDateInfoLoaded(result);
            }
        }
        , 0);
    }

    @Override
    protected void onTimeInfoLoaded(final String result) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onTimeInfoLoaded(result);
            }
        }
        , 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onDateAndTimeNotUpdated();
            }
        }
        , 0);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.dismissOverlay();
            }
        }
        , 0);
    }

    @Override
    public void refreshInfoView(final WakeUpMessageResponse message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.refreshInfoView(message);
            }
        }
        , 0);
    }

    /**
     * Even click handlers are posted through UiThreadExecutor, so the parent's handler runs in a
     * later main-thread task rather than inside the click dispatch.
     */
    @Override
    public void onClickAssociatedDeviceCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onClickAssociatedDeviceCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickTimeCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onClickTimeCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickLevelCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onClickLevelCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickSensitivityCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onClickSensitivityCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickColorCell(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onClickColorCell(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickMotionEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onClickMotionEvent(view);
            }
        }
        , 0);
    }

    @Override
    public void onClickStandByEvent(final View view) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                ControllersDetailsActivity_.super.onClickStandByEvent(view);
            }
        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // The task is queued with a 1000 ms delay and no serial, so the parent's storage
        // permission check starts about a second later on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    com.alvafen.app.device.details.ControllersDetailsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable from the parent method is passed to the default
                    // uncaught-exception handler, so a failure on the executor thread is still
                    // reported.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // Zero delay and an empty serial mean the schedule migration may run alongside other
        // background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    com.alvafen.app.device.details.ControllersDetailsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial "checkLocation" run one after another, so repeated calls never
        // overlap each other.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    com.alvafen.app.device.details.ControllersDetailsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        }
        );
    }


    /**
     * Builds the intent that opens this activity. The constructor that was used sets at most one
     * of the two fragment fields, and startForResult uses that field to choose how to start the
     * activity.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<ControllersDetailsActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ControllersDetailsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Only the fragment's activity becomes the context, so the fragment has to be attached
            // when the builder is created.
            super(fragment.getActivity(), ControllersDetailsActivity_.class);
            fragment_= fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ControllersDetailsActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The support fragment is checked first and is started without lastOptions, while the
            // framework fragment and activity paths pass lastOptions.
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
                        // For a context that is not an Activity, requestCode is dropped and the
                        // activity is started with startActivity, so no result comes back.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned PostActivityStarter is bound to the builder's context, not to a
            // fragment.
            return new PostActivityStarter(context);
        }

        /**
         * The value is stored under LOCATOR_EXTRA, the key injectExtras_ reads with
         * getSerializable.
         */
        public ControllersDetailsActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return ((ControllersDetailsActivity_.IntentBuilder_) super.extra(LOCATOR_EXTRA, locator));
        }

        /**
         * The value is stored under SLOT_EXTRA, the key injectExtras_ reads as a String.
         */
        public ControllersDetailsActivity_.IntentBuilder_ slot(String slot) {
            return ((ControllersDetailsActivity_.IntentBuilder_) super.extra(SLOT_EXTRA, slot));
        }

    }

}
