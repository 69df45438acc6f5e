/*
 * Extends RabSettingsActivity to inject its collaborators and the ItemLocator extra before the
 * parent's onCreate runs. It then sets the activity_rab_settings layout, which binds the views and
 * click handlers and calls afterViews. Many parent methods are overridden so their work runs
 * either on the main thread through UiThreadExecutor or on a background pool through
 * BackgroundExecutor. IntentBuilder_ builds the launching intent and stores the locator under
 * LOCATOR_EXTRA. The order matters: registration in init_ must happen while this activity's
 * notifier is current, and views exist only after setContentView.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SettingsHeader;
import com.alvafen.app.common.UnClaimProcess_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RabSettingsActivity_
        extends RabSettingsActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle key for the ItemLocator read by injectExtras_; IntentBuilder_.locator writes the same
     * literal string, so both must change together.
     */
    public final static String LOCATOR_EXTRA = "com.alvafen.app.device.details.RAB";
    /**
     * Holds the listener registered in init_ and is notified by every setContentView override,
     * which re-runs onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier current so registerOnViewChangedListener in init_
        // attaches to it; the previous one is restored afterwards so components created later do
        // not register here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the parent's onCreate already sees session, the
        // helpers, locator and the REST client set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout fires onViewChanged and then afterViews, so view fields are still
        // null while super.onCreate runs.
        setContentView(R.layout.activity_rab_settings);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lookup that onViewChanged uses through the HasViews interface.
        return findViewById(id);
    }

    /**
     * Collaborators come from their singleton accessors; injectExtras_ fills locator, and initAuth
     * is called only after authInterceptor and myRestClient are both assigned.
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
        authInterceptor = MyAuthInterceptor_.getInstance_(this);
        injectExtras_();
        myRestClient = new RestAPI_(this);
        initAuth();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each setContentView variant notifies, so views and listeners are rebound whenever the
        // content is replaced.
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
     * Entry points for starting this screen; the fragment variants let startForResult deliver the
     * result to that fragment.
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
        // A missing id leaves the field null, and an id bound to a view of another type throws
        // ClassCastException here.
        settingsHeader = (SettingsHeader) hasViews.internalFindViewById(R.id.settings_header);
        statusImage = (ImageView) hasViews.internalFindViewById(R.id.rab_status_image);
        rabNetwork = (TextView) hasViews.internalFindViewById(R.id.rab_network);
        configureButton = (Button) hasViews.internalFindViewById(R.id.configure_button);
        View view_image_edit = hasViews.internalFindViewById(R.id.item_image);
        View view_name_edit = hasViews.internalFindViewById(R.id.edit_name);
        View view_rab_link = hasViews.internalFindViewById(R.id.rab_link);
        // These views are looked up only to attach handlers; if the layout lacks one, its action
        // is never wired and no error is raised.
        if (view_image_edit != null) {
            view_image_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RabSettingsActivity_.this.editPicture();
                }
            });
        }
        if (view_name_edit != null) {
            view_name_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RabSettingsActivity_.this.editName();
                }
            });
        }
        if (view_rab_link != null) {
            view_rab_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RabSettingsActivity_.this.rabLink();
                }
            });
        }
        if (configureButton != null) {
            configureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RabSettingsActivity_.this.configureWifi();
                }
            });
        }
        // afterViews runs only after every field and click handler above has been set.
        afterViews();
    }

    private void injectExtras_() {
        // With no extras or no LOCATOR_EXTRA key, locator is left unchanged, which is null on
        // first creation.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                locator = (ItemLocator) extras_.getSerializable(LOCATOR_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras so locator follows the new intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * This and each following UiThreadExecutor override hand the parent implementation to the main
     * thread with no delay, so it may be called from background work.
     */
    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.publishProgress(titleResId, messageResId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.showMessage(messageResId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean checkingConnection, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.showProgressDialog(activity, checkingConnection, title, message);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void launchOTAU() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.launchOTAU();
            }
        }, 0L);
    }

    @Override
    protected void toggleConfigureButton() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.toggleConfigureButton();
            }
        }, 0L);
    }

    @Override
    public void onItemNotFound() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onItemNotFound();
            }
        }, 0L);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.refresh();
            }
        }, 0L);
    }

    @Override
    protected void onDateInfoLoaded(final String dateInfo) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onDateInfoLoaded(dateInfo);
            }
        }, 0L);
    }

    @Override
    protected void onTimeInfoLoaded(final String timeInfo) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onTimeInfoLoaded(timeInfo);
            }
        }, 0L);
    }

    @Override
    protected void onDateAndTimeNotUpdated() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.onDateAndTimeNotUpdated();
            }
        }, 0L);
    }

    @Override
    public void refreshInfo() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.refreshInfo();
            }
        }, 0L);
    }

    @Override
    protected void showMessage(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RabSettingsActivity_.super.showMessage(message);
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // The parent check is run on the background pool after a 1000 ms delay, with an empty id
        // and no serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    RabSettingsActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable is passed to the default uncaught-exception handler rather
                    // than being lost inside the pool.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Runs the parent migration on the background pool with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    RabSettingsActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The "checkLocation" serial makes repeated calls run one after another instead of
        // concurrently.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    RabSettingsActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the intent for this activity; the constructor chosen decides how startForResult
     * launches it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<IntentBuilder_> {

        /**
         * At most one of these fragment fields is set, depending on which constructor was used.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RabSettingsActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity is used as the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), RabSettingsActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), RabSettingsActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Support fragment first, then framework fragment, then an Activity context; any other
         * context uses plain startActivity, so no result comes back.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_ != null) {
                // This branch does not pass lastOptions, unlike the others.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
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

        public IntentBuilder_ locator(ItemLocator locator) {
            // Puts the locator under the same key as LOCATOR_EXTRA, which injectExtras_ reads on
            // startup.
            return super.extra("com.alvafen.app.device.details.RAB", locator);
        }
    }

}
