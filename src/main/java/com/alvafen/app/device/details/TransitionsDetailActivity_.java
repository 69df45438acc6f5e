/*
 * Extends TransitionsDetailActivity to inject its collaborators, the launch extra and its views,
 * and to move selected base-class methods onto the UI thread or a background executor. onCreate
 * installs this activity's notifier. It runs init_ to fetch singletons and the ItemLocator extra,
 * restores the previous notifier, then inflates the layout. Each setContentView overload then
 * calls onViewChanged, which looks up views, attaches click listeners and finally calls
 * afterViews. The nested IntentBuilder_ builds the launch intent carrying the locator and starts
 * this screen from a context or from either kind of fragment.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.device.scena.TransitionViewModel_;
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

/**
 * Implements both HasViews (view lookup by id) and OnViewChangedListener (callback when content is
 * set), so the activity is both the source and the receiver of its own view-changed notifications.
 */
public final class TransitionsDetailActivity_ extends TransitionsDetailActivity implements HasViews, OnViewChangedListener {

    /**
     * Intent extra key under which IntentBuilder_.locator stores an ItemLocator and from which
     * injectExtras_ reads it back; both sides must use this same string.
     */
    public static final String LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    /**
     * Notifier owned by this activity; listeners registered while it is the current static
     * notifier, as in init_, are called each time the content view is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this activity's notifier the static current one and returns the
        // old one, so the registration inside init_ lands on onViewChangedNotifier_.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Injection runs before super.onCreate so dependency fields and locator are already set
        // when the base class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier keeps later registrations by other components from
        // attaching to this activity.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here goes through the overridden setContentView, which fires
        // onViewChanged, so views are bound only after every injected field exists.
        setContentView(R.layout.activity_transition_detail);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a wrong T at the call site fails with ClassCastException only where the
        // result is used.
        return (T) findViewById(id);
    }

    /**
     * Fills dependency fields from singleton providers, passing this activity as context where one
     * is taken. It then reads extras and calls afterInject last, so that hook sees every
     * dependency and the locator.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both aviOnApplication and app receive the same application instance.
        aviOnApplication = AviOnApplication_.getInstance();
        app = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = TransitionViewModel_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        // Extras are read before afterInject so the locator is available to it; if the intent
        // lacks the key, locator keeps its previous value.
        injectExtras_();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each overload notifies only after the superclass has installed the view, so lookups in
        // onViewChanged find the new hierarchy.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The three factories return a builder tied to a Context, a platform fragment or a support
     * fragment; with a fragment, startForResult launches through that fragment.
     */
    public static TransitionsDetailActivity_.IntentBuilder_ intent(Context context) {
        return new TransitionsDetailActivity_.IntentBuilder_(context);
    }

    public static TransitionsDetailActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new TransitionsDetailActivity_.IntentBuilder_(fragment);
    }

    public static TransitionsDetailActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new TransitionsDetailActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are looked up by id; a missing id yields null, and every listener attachment below
        // is guarded against that.
        hourWheel = ((WheelVerticalView) hasViews.internalFindViewById(R.id.hour));
        minuteWheel = ((WheelVerticalView) hasViews.internalFindViewById(R.id.minute));
        secondWheel = ((WheelVerticalView) hasViews.internalFindViewById(R.id.second));
        startFromOffText = ((TextView) hasViews.internalFindViewById(R.id.start_from_off));
        startFromOffCheck = ((CheckedTextView) hasViews.internalFindViewById(R.id.start_from_off_select));
        startFromStatusText = ((TextView) hasViews.internalFindViewById(R.id.start_from_status));
        startFromStatusCheck = ((CheckedTextView) hasViews.internalFindViewById(R.id.start_from_status_select));
        isTransitionEnableCheck = ((SwitchCompat) hasViews.internalFindViewById(R.id.enable_check));
        selectedSceneName = ((TextView) hasViews.internalFindViewById(R.id.selected_scene));
        sceneTitle = ((TextView) hasViews.internalFindViewById(R.id.start_from_scene));
        sceneContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.from_scene_selection));
        // These three containers serve only for click handling, so they are kept as locals rather
        // than fields.
        View view_start_from_off_container = hasViews.internalFindViewById(R.id.start_from_off_container);
        View view_start_from_status_container = hasViews.internalFindViewById(R.id.start_from_status_container);
        View view_enable_transition_container = hasViews.internalFindViewById(R.id.enable_transition_container);
        // The checkbox and its surrounding row are both clickable but call different handlers,
        // fromDeviceOffCheck versus fromDeviceOff; the status row follows the same pattern.
        if (startFromOffCheck!= null) {
            startFromOffCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromDeviceOffCheck();
                }
            });
        }
        if (view_start_from_off_container!= null) {
            view_start_from_off_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromDeviceOff();
                }
            });
        }
        if (startFromStatusCheck!= null) {
            startFromStatusCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromSceneLastStatusCheck();
                }
            });
        }
        if (view_start_from_status_container!= null) {
            view_start_from_status_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromSceneLastStatus();
                }
            });
        }
        if (sceneContainer!= null) {
            sceneContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.fromSceneSelectionClick();
                }
            });
        }
        if (view_enable_transition_container!= null) {
            view_enable_transition_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TransitionsDetailActivity_.this.enableDisableClick();
                }
            });
        }
        // afterViews runs last, after every view field is assigned and every listener attached.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras returns null when the intent carries no extras, hence the check before
        // containsKey.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(LOCATOR_EXTRA)) {
                // The cast assumes the value under the key is an ItemLocator; any other
                // Serializable stored there throws ClassCastException.
                locator = ((ItemLocator) extras_.getSerializable(LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading extras after a new intent keeps locator in step with the latest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleId, final int messageId) {
        // Each override in this group hands the superclass method to UiThreadExecutor with an
        // empty id and zero delay, so it runs on the main thread wherever it is called from.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.publishProgress(titleId, messageId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity ancestor, final boolean indeterminate, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.showProgressDialog(ancestor, indeterminate, title, message);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void refreshClock(final int hours, final int minutes, final int seconds) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.refreshClock(hours, minutes, seconds);
            }
        }, 0L);
    }

    @Override
    protected void enableDisableElements(final boolean enable) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                TransitionsDetailActivity_.super.enableDisableElements(enable);
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the superclass storage-permission check on a background thread, delayed by 1000 ms,
        // with an empty id and serial.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            public void execute() {
                try {
                    TransitionsDetailActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any throwable from the superclass goes to the default uncaught-exception
                    // handler instead of propagating out of the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Same background pattern as checkStoragePermission, but with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    TransitionsDetailActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial key checkLocation makes BackgroundExecutor run tasks that share this key one
        // after another rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    TransitionsDetailActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builder for the intent that starts this activity; extras accumulate on the inherited intent,
     * and startForResult chooses how to launch.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<TransitionsDetailActivity_.IntentBuilder_> {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, TransitionsDetailActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The context comes from fragment.getActivity(), so the fragment must be attached when
            // the builder is made.
            super(fragment.getActivity(), TransitionsDetailActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), TransitionsDetailActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Launch order: support fragment, then platform fragment, then an Activity context
            // through ActivityCompat. A non-Activity context falls back to startActivity, where
            // requestCode has no effect and no result comes back.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    // lastOptions carries any activity options bundle set on the builder.
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // Returns a PostActivityStarter on the same context so the caller can chain a
            // follow-up step.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the locator as a Serializable extra under LOCATOR_EXTRA, matching what
         * injectExtras_ reads, and returns this builder for chaining.
         */
        public TransitionsDetailActivity_.IntentBuilder_ locator(ItemLocator locator) {
            return ((TransitionsDetailActivity_.IntentBuilder_) super.extra(LOCATOR_EXTRA, locator));
        }

    }

}
