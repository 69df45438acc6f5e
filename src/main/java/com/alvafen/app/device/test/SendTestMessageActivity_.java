/*
 * Extends SendTestMessageActivity to fill its dependencies, read the device id extra, bind views,
 * and move selected base methods onto the UI thread or a background executor. onCreate makes this
 * activity's own notifier current, lets init_ register the activity as a view listener and fill
 * singletons and extras, then restores the previous notifier. setContentView then makes the
 * notifier call onViewChanged, which finds the list, text field and buttons before calling
 * registerViews. The nested IntentBuilder_ builds and starts the launch intent from a context, a
 * framework fragment or a support fragment.
 */
package com.alvafen.app.device.test;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SendTestMessageActivity_ extends SendTestMessageActivity implements HasViews, OnViewChangedListener {

    /**
     * Key for the device id int in the launch intent; both injectExtras_ and
     * IntentBuilder_.deviceId use it, so the two stay in step.
     */
    public static final String DEVICE_ID_EXTRA = "deviceId";
    /**
     * Listeners registered while this notifier is current get onViewChanged whenever one of the
     * setContentView overrides runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier is static, so this swap makes the registration inside init_ attach to
        // this activity's notifier; putting the old one back after super.onCreate confines the
        // swap to this creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the injected fields and deviceId are already set when the
        // base class's onCreate code runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the notifier is restored; the override still notifies through
        // onViewChangedNotifier_, which leads to onViewChanged and registerViews.
        setContentView(R.layout.activity_send_test_message);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: a wrong T surfaces as a ClassCastException at the caller, and an
        // id not in the layout gives null.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        // getInstance_ builds a new adapter on each call, so every activity instance holds its own
        // message list.
        testMessageAdapter = TestMessageAdapter_.getInstance_(this);
        // Reads extras last, after the helpers are in place.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies only after super has inflated the layout, so the lookups in onViewChanged can
        // find the views.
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

    public static SendTestMessageActivity_.IntentBuilder_ intent(Context context) {
        return new SendTestMessageActivity_.IntentBuilder_(context);
    }

    public static SendTestMessageActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SendTestMessageActivity_.IntentBuilder_(fragment);
    }

    public static SendTestMessageActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SendTestMessageActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The list uses the platform's standard list id rather than an app id.
        this.list = ((ListView) hasViews.internalFindViewById(android.R.id.list));
        this.messageToSend = ((EditText) hasViews.internalFindViewById(R.id.messageToSend));
        this.sendButton = ((Button) hasViews.internalFindViewById(R.id.sendButton));
        View clearButtonView = hasViews.internalFindViewById(R.id.clearButton);
        // The clear button is optional; if the layout lacks it, no click listener is set and no
        // error is raised.
        if (clearButtonView != null) {
            clearButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SendTestMessageActivity_.this.clearButton();
                }
            });
        }
        // Called after all three view fields are assigned, so registerViews can use them, though
        // any whose id is missing from the layout is null.
        registerViews();
    }

    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The containsKey check leaves deviceId at its current value when the extra is absent,
            // instead of overwriting it with getInt's default of 0.
            if (extras.containsKey(DEVICE_ID_EXTRA)) {
                deviceId = extras.getInt(DEVICE_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras so deviceId follows a replacement intent; an intent without the key
        // keeps the previous value.
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Each UI-thread override hands the base implementation to the main thread through
        // UiThreadExecutor with zero delay, so it may be called from worker threads; the arguments
        // are captured as finals for the Runnable.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int msgId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.showMessage(msgId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean darkBackground, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.showProgressDialog(activity, darkBackground, title, message);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void updateDisplay(final TestMessage message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SendTestMessageActivity_.super.updateDisplay(message);
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the base permission check on a background thread after a 1000 ms delay; the empty
        // id and serial mean it is not grouped with other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable from the base method is passed to the default
                    // uncaught-exception handler, just as an exception thrown on a plain thread
                    // would be.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The "checkLocation" serial makes tasks sharing it run one after another, so repeated
        // calls never overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    SendTestMessageActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for this activity; the fragment constructors remember the fragment
     * so that a result returns to it.
     */
    public static class IntentBuilder_ extends ActivityIntentBuilder<SendTestMessageActivity_.IntentBuilder_> {

        private android.support.v4.app.Fragment fragmentSupport;
        private Fragment fragment;

        public IntentBuilder_(Context context) {
            super(context, SendTestMessageActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            // Uses the fragment's activity as the context, so the fragment must already be
            // attached when the builder is made.
            super(fragment.getActivity(), SendTestMessageActivity_.class);
            fragmentSupport = fragment;
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), SendTestMessageActivity_.class);
            this.fragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport != null) {
                // The support-fragment path passes no lastOptions, so any options set on the
                // builder are dropped here.
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an activity cannot receive a result, so
                        // requestCode is ignored and a plain start is used.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public SendTestMessageActivity_.IntentBuilder_ deviceId(int deviceId) {
            // Stores the id under DEVICE_ID_EXTRA, which injectExtras_ reads back into deviceId.
            return super.extra(DEVICE_ID_EXTRA, deviceId);
        }
    }

}
