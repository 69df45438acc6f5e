/*
 * Sets up the RAB configuration wizard screen. onCreate injects the helper singletons, view model
 * and WiFi adapter, and reads the item locator from the launching intent. It then sets the layout,
 * and that content change binds the wizard views and calls afterViews. The UI-facing overrides
 * (progress, messages, login, refresh and each wizard step) run their superclass method on the UI
 * thread. The storage-permission, schedule-migration and location checks run theirs on
 * BackgroundExecutor. IntentBuilder_ builds launch intents from a context or from either fragment
 * type, and carries the item locator extra.
 */
package com.alvafen.app.common.rab;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.PasswordEditText;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.CircularStep;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RabConfigurationActivity_ extends RabConfigurationActivity implements HasViews, OnViewChangedListener {

    /**
     * Intent extra key shared by IntentBuilder_.itemLocator, which writes it, and injectExtras_,
     * which reads it back.
     */
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Notifier owned by this activity; every setContentView override fires it so onViewChanged can
     * bind views once the layout exists.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so the listener registration inside init_
        // lands on it; the previous notifier is restored once the superclass onCreate returns.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the injected beans and itemLocator are already assigned
        // when the superclass's creation logic runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the notifier is restored; the override below fires onViewChanged, which
        // binds the wizard views and then calls afterViews.
        setContentView(R.layout.rab_configuration);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the view found for id must match the caller's expected type, or a
        // ClassCastException surfaces at the assignment; findViewById gives null when no view has
        // that id.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers with the notifier made current in onCreate, so onViewChanged runs whenever
        // this activity's content is set.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Each collaborator comes from its getInstance_ factory, with this activity passed as
        // context where one is taken.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = RabConfigurationViewModel_.getInstance_(this);
        wifiItemAdapter = WifiItemAdapter_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notifier fires only after the superclass has attached the content, so the view
        // fields are rebound against the new hierarchy; the other two overloads do the same.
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
     * Entry points for launching this screen; chain itemLocator(...) on the returned builder
     * before starting it.
     */
    public static RabConfigurationActivity_.IntentBuilder_ intent(Context context) {
        return new RabConfigurationActivity_.IntentBuilder_(context);
    }

    public static RabConfigurationActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new RabConfigurationActivity_.IntentBuilder_(fragment);
    }

    /**
     * Support-library variant; results from startForResult go back to this support fragment.
     */
    public static IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Binds each widget from the inflated layout; an id missing from the layout leaves its
        // field null.
        steps = hasViews.internalFindViewById(R.id.wizard_steps_section);
        step1 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step1));
        step2 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step2));
        step3 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step3));
        step4 = ((CircularStep) hasViews.internalFindViewById(R.id.wizard_step4));
        actions = hasViews.internalFindViewById(R.id.wizard_actions);
        negativeButton = ((TextView) hasViews.internalFindViewById(R.id.wizard_negative_button));
        positiveButton = ((TextView) hasViews.internalFindViewById(R.id.wizard_positive_button));
        neutralButton = ((TextView) hasViews.internalFindViewById(R.id.wizard_neutral_button));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        subtitle = ((TextView) hasViews.internalFindViewById(R.id.rab_configuration_subtitle));
        description = ((TextView) hasViews.internalFindViewById(R.id.rab_configuration_description));
        wifiList = ((ListView) hasViews.internalFindViewById(R.id.wifi_list));
        wifiPasswordComponent = ((PasswordEditText) hasViews.internalFindViewById(R.id.wifi_password));
        // Called only after every field above is assigned, and again each time content is set.
        afterViews();
    }

    /**
     * Assigns itemLocator only when the key is present, so an intent without it leaves the
     * previous value unchanged.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                // The cast assumes the extra was written as an ItemLocator; another serializable
                // type under this key throws ClassCastException.
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras so a replacement intent updates itemLocator; an intent without the key
        // keeps the old locator.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResourceIdentifier, final int messageResourceIdentifier) {
        // Runs the superclass implementation on the UI thread, so callers on background or timer
        // threads can still update views.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.publishProgress(titleResourceIdentifier, messageResourceIdentifier);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int messageResourceIdentifier) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.showMessage(messageResourceIdentifier);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean isMapPresent, final String itemId, final String name) {
        // All arguments are final so the runnable can capture them for the UI-thread call.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.showProgressDialog(context, isMapPresent, itemId, name);
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.refresh();
            }
        }, 0);
    }

    @Override
    protected void step1() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.step1();
            }
        }, 0);
    }

    @Override
    protected void failStep1() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.failStep1();
            }
        }, 0);
    }

    @Override
    protected void step2() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.step2();
            }
        }, 0);
    }

    @Override
    protected void failStep2() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.failStep2();
            }
        }, 0);
    }

    @Override
    public void configuringWifi() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.configuringWifi();
            }
        }, 0);
    }

    @Override
    protected void step3() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.step3();
            }
        }, 0);
    }

    @Override
    protected void failStep3() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.failStep3();
            }
        }, 0);
    }

    @Override
    protected void step4() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.step4();
            }
        }, 0);
    }

    @Override
    public void refreshWifiList() {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                RabConfigurationActivity_.super.refreshWifiList();
            }
        }, 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the superclass check on a background thread after a 1000 ms delay; this method
        // returns before the check runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {

            @Override
            public void execute() {
                try {
                    RabConfigurationActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught-exception handler instead of
                    // staying inside the executor's worker.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    // Starts with no delay, unlike the storage-permission check.
                    RabConfigurationActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The checkLocation serial makes overlapping calls run one after another rather than in
        // parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {

            @Override
            public void execute() {
                try {
                    RabConfigurationActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds an intent targeting this class; the fragment constructors keep the fragment so
     * startForResult can deliver results to it.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<RabConfigurationActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RabConfigurationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must be attached, because getActivity() supplies the intent's context.
            super(fragment.getActivity(), RabConfigurationActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), RabConfigurationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Picks the starter by precedence: support fragment, then framework fragment, then an
            // Activity context; a plain Context cannot receive results, so it falls back to
            // startActivity and requestCode goes unused.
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

        public RabConfigurationActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Stored under ITEM_LOCATOR_EXTRA, which injectExtras_ reads back with getSerializable
            // when the activity starts.
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

    }

}
