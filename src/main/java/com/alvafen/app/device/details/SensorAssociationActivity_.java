/*
 * Sets up the sensor association screen on top of SensorAssociationActivity. It fills the parent's
 * service fields from shared instances, reads the launch extras and calls the parent's afterInject
 * hook. It then inflates the layout, binds views and click handlers, and calls afterViews. Many
 * parent methods are overridden only to move their work onto the main thread or a background
 * executor before calling the parent's version. The nested builder writes the same extra keys that
 * injectExtras_ reads, and it chooses whether a support fragment, a framework fragment or an
 * activity starts the screen.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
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

public final class SensorAssociationActivity_ extends SensorAssociationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Key of the ItemLocator carried back in a result Intent; onActivityResult reads the same key
     * as a literal string.
     */
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Launch extra keys that injectExtras_ reads and the builder's locator, slot and title methods
     * write.
     */
    public static final String LOCATOR_EXTRA = "locator";
    public static final String SLOT_EXTRA = "slot";
    public static final String TITLE_EXTRA = "title";
    /**
     * Holds the listeners registered during init_; each setContentView override fires it once the
     * content view is in place.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this activity's notifier so the registration inside init_ attaches to it, and
        // puts the previous notifier back once the parent's onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that injected services, extras and afterInject are already
        // in place when the parent's onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This goes through the overridden setContentView, which triggers onViewChanged, so view
        // fields are null until this line has run.
        setContentView(R.layout.activity_sensor_association);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if the caller asks for the wrong view type, the ClassCastException
        // surfaces at the caller's assignment, not here.
        return ((T) findViewById(id));
    }

    /**
     * Order matters here: the listener is registered first, then services, then extras, and
     * afterInject comes last so it can rely on all of them.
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
        membersRunner = MembersRunner_.getInstance_(this);
        // Extras are read before afterInject so the parent hook already sees locator, slot and
        // title.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant notifies, so replacing the content again rebinds all view
        // fields and calls afterViews again.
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
     * Entry points for building the launch Intent; the fragment variants let the fragment receive
     * the result.
     */
    public static SensorAssociationActivity_.IntentBuilder_ intent(Context context) {
        return new SensorAssociationActivity_.IntentBuilder_(context);
    }

    public static SensorAssociationActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new SensorAssociationActivity_.IntentBuilder_(fragment);
    }

    public static SensorAssociationActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new SensorAssociationActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A view id missing from the layout leaves the matching field null, because findViewById
        // returns null for it.
        settingsHeader = ((SettingsHeader) hasViews.internalFindViewById(R.id.settings_header));
        associationComponent = ((AssociationComponent) hasViews.internalFindViewById(R.id.associate_component));
        textCreateTv = ((TextView) hasViews.internalFindViewById(R.id.text_create));
        textUnlinkTv = ((TextView) hasViews.internalFindViewById(R.id.text_unlink));
        slotText = ((TextView) hasViews.internalFindViewById(R.id.slot_text));
        View view_item_image = hasViews.internalFindViewById(R.id.item_image);
        View view_edit_name = hasViews.internalFindViewById(R.id.edit_name);
        // The click listeners are attached only when the layout contains the view, so a layout
        // without item_image or edit_name does not throw.
        if (view_item_image!= null) {
            view_item_image.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SensorAssociationActivity_.this.editPicture();
                }

            }
            );
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    SensorAssociationActivity_.this.editName();
                }

            }
            );
        }
        // Called last so that every view field and listener is set before the parent's view setup
        // runs.
        afterViews();
    }

    /**
     * Copies launch extras into the parent's fields. A missing key leaves the field's current
     * value untouched, while a key present with a null value sets the field to null.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // getExtras is null when the Intent carries no extras at all; in that case every field
        // keeps its current value.
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
            if (extras_.containsKey(SLOT_EXTRA)) {
                slot = extras_.getString(SLOT_EXTRA);
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras so the fields follow the new Intent; keys absent from it keep the values
        // from the earlier Intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only request code 970 is routed to onResult; every other code is handled by the
            // parent's onActivityResult alone.
            case 970:
                {
                    // A null result Intent, or one without extras, falls back to an empty Bundle.
                    // For example, a cancelled child with no data calls onResult(resultCode, null)
                    // instead of throwing.
                    Bundle extras_ = ((data!= null)&&(data.getExtras()!= null))?data.getExtras(): new Bundle();
                    onResult(resultCode, ((ItemLocator) extras_.getSerializable("itemLocator")));
                }
                break;
            default:
        }
    }



    @Override
    public void publishProgress(final int titleId, final int msgId) {
        // Runs the parent's version on the main thread through UiThreadExecutor with an empty task
        // id and zero delay, so it can be called from a background thread. The overrides down to
        // onClickStandByEvent follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.publishProgress(titleId, msgId);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.showMessage(message);
            }

        }
        , 0);
    }

    /**
     * The arguments are final so the Runnable can capture them; they reach the parent's version
     * unchanged.
     */
    @Override
    protected void showProgressDialog(final Activity activity, final boolean show, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.showProgressDialog(activity, show, title, message);
            }

        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.launchOTAU();
            }

        }
        , 0);
    }

    /**
     * Because this is delegated to the main thread, a background caller must not assume the
     * associated item has already been updated when the call returns.
     */
    @Override
    protected void updateAssociatedItem() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.updateAssociatedItem();
            }

        }
        , 0);
    }

    @Override
    public void setUpOperableItems() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.setUpOperableItems();
            }

        }
        , 0);
    }

    @Override
    public void onBatteryDeviceUnclaimProcess() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onBatteryDeviceUnclaimProcess();
            }

        }
        , 0);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onItemNotFound();
            }

        }
        , 0);
    }

    @Override
    public void onUnClaimCompleted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onUnClaimCompleted();
            }

        }
        , 0);
    }

    @Override
    public void onUnClaimFail() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onUnClaimFail();
            }

        }
        , 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.refresh();
            }

        }
        , 0);
    }

    @Override
    protected void onDateInfoLoaded(final String deviceDate) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onDateInfoLoaded(deviceDate);
            }

        }
        , 0);
    }

    @Override
    protected void onTimeInfoLoaded(final String deviceTime) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onTimeInfoLoaded(deviceTime);
            }

        }
        , 0);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onDateAndTimeNotUpdated();
            }

        }
        , 0);
    }

    @Override
    protected void dismissOverlay() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.dismissOverlay();
            }

        }
        , 0);
    }

    /**
     * The response object is handed over as is, so later changes to it by the caller can show up
     * in what the parent displays.
     */
    @Override
    public void refreshInfoView(final WakeUpMessageResponse responseData) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.refreshInfoView(responseData);
            }

        }
        , 0);
    }

    @Override
    public void onClickAssociatedDeviceCell(final View associatedDeviceCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickAssociatedDeviceCell(associatedDeviceCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickTimeCell(final View timeCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickTimeCell(timeCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickLevelCell(final View levelCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickLevelCell(levelCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickSensitivityCell(final View sensitivityCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickSensitivityCell(sensitivityCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickColorCell(final View colorCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickColorCell(colorCell);
            }

        }
        , 0);
    }

    /**
     * The parameter is named colorCell but carries whatever view triggered the motion event; it is
     * passed through untouched.
     */
    @Override
    public void onClickMotionEvent(final View colorCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickMotionEvent(colorCell);
            }

        }
        , 0);
    }

    @Override
    public void onClickStandByEvent(final View colorCell) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SensorAssociationActivity_.super.onClickStandByEvent(colorCell);
            }

        }
        , 0);
    }

    /**
     * Runs the parent's check on a background thread after a 1,000 ms delay, with an empty id and
     * an empty serial.
     */
    @Override
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1_000, "") {


            @Override
            public void execute() {
                try {
                    SensorAssociationActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught exception handler, so a
                    // failure is not silently lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // Same background pattern with no delay; the parent's migrateSchedules must not touch
        // views directly, because it runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SensorAssociationActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The non-empty serial "checkLocation" makes tasks that share it run one after another
        // rather than at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    SensorAssociationActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Fluent builder for the Intent that opens this screen. Its extra methods set the keys
     * injectExtras_ reads, and startForResult decides which component launches the screen.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<SensorAssociationActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, SensorAssociationActivity_.class);
        }

        /**
         * Uses the fragment's host activity as the Intent context, but keeps the fragment so the
         * result is delivered to the fragment.
         */
        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), SensorAssociationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SensorAssociationActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Chooses the starter in priority order: support fragment first, then framework fragment,
         * then an Activity context.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    // An Activity context goes through ActivityCompat, so the result comes back to
                    // that activity's onActivityResult with the given request code.
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the screen
                        // is started plainly and requestCode is not used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returned so that callers can chain follow-up calls on the context after the start.
            return new PostActivityStarter(context);
        }

        /**
         * The extra names match LOCATOR_EXTRA, SLOT_EXTRA and TITLE_EXTRA, so values set here
         * become the activity's locator, slot and title fields.
         */
        public SensorAssociationActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return super.extra("locator", locator);
        }

        public SensorAssociationActivity_.IntentBuilder_ slot(String slot) {
            return super.extra("slot", slot);
        }

        public SensorAssociationActivity_.IntentBuilder_ title(String title) {
            return super.extra("title", title);
        }

    }

}
