/*
 * Subclass of DashboardActivity that fills in its helper beans, launch extras and view references,
 * and moves selected base-class methods onto the main thread or a background thread. In onCreate
 * it gets the helpers and reads the startOnControllers extra before the base onCreate runs. Each
 * setContentView variant then notifies onViewChanged, which looks up the drawer, toolbar and
 * header views, attaches header long-press handlers and finally calls afterViews. The overridden
 * worker methods only wrap the base implementation in a task, so callers return at once.
 * IntentBuilder_ builds the Intent that starts this activity from a context or a fragment.
 */
package com.alvafen.app.device;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.app.session.LogoutRunner_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DashboardActivity_ extends DashboardActivity implements HasViews, OnViewChangedListener {

    public static final String START_ON_CONTROLLERS_EXTRA = "startOnControllers";
    /**
     * Notifier owned by this activity; init_ registers onViewChanged on it, and it fires after
     * each setContentView.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so the registration in init_ attaches to
        // it; anything that registers during the base onCreate also attaches here until the
        // previous notifier is put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate so the helpers and the startOnControllers flag are already
        // set if the base onCreate reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller expects must match the view in the layout, or a
        // ClassCastException surfaces at the assignment in onViewChanged.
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
        logoutRunner = LogoutRunner_.getInstance_(this);
        drawerAdapter = DrawerAdapter_.getInstance_(this);
        // Extras are read last, from the Intent that launched the activity.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the content is in place lets onViewChanged find the new views; calling
        // setContentView again re-binds every view field and runs afterViews again.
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

    public static DashboardActivity_.IntentBuilder_ intent(Context context) {
        return new DashboardActivity_.IntentBuilder_(context);
    }

    public static DashboardActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new DashboardActivity_.IntentBuilder_(fragment);
    }

    public static DashboardActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new DashboardActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id absent from the current layout yields null here, which is why the header listeners
        // below are attached only when the header is found.
        mDrawerList = ((ListView) hasViews.internalFindViewById(R.id.list_menu));
        mToolbar = ((Toolbar) hasViews.internalFindViewById(R.id.custom_toolbar));
        avionFullHeader = hasViews.internalFindViewById(R.id.avion_full_header);
        avionMiniHeader = hasViews.internalFindViewById(R.id.avion_mini_header);
        avionToolbarTitle = ((TextView) hasViews.internalFindViewById(R.id.avion_header_title));
        avionToolbarSubtitle = ((TextView) hasViews.internalFindViewById(R.id.avion_header_subtitle));
        mDrawerLayout = ((DrawerLayout) hasViews.internalFindViewById(R.id.drawer_layout));
        userEmail = ((TextView) hasViews.internalFindViewById(R.id.user_email));
        if (avionFullHeader != null) {
            // A long press on either header calls clickFullHeader; returning true consumes the
            // event so no normal click follows.
            avionFullHeader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DashboardActivity_.this.clickFullHeader();
                    return true;
                }
            });
        }
        if (avionMiniHeader != null) {
            avionMiniHeader.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DashboardActivity_.this.clickFullHeader();
                    return true;
                }
            });
        }
        // afterViews runs only after every view field above has been assigned.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // The field is overwritten only when the key is present. An Intent built with
            // startOnControllers(true) sets it to true, while an Intent without the extra leaves
            // the current value unchanged.
            if (extras_.containsKey(START_ON_CONTROLLERS_EXTRA)) {
                startOnControllers = extras_.getBoolean(START_ON_CONTROLLERS_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras so a replacement Intent can change startOnControllers.
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // The base call is posted to the main thread with no delay, so this method returns before
        // the work runs, even when it is called on the main thread; the wrappers below follow the
        // same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity context, final boolean progressDialog, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.showProgressDialog(context, progressDialog, title, message);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.checkConnection();
            }
        }, 0L);
    }

    @Override
    protected void updateItems() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DashboardActivity_.super.updateItems();
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // The base check runs on a background thread after a delay of 1000 ms, so it starts at
        // least one second after this call returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable from the base method is handed to the default
                    // uncaught-exception handler, so it is reported as uncaught instead of
                    // disappearing inside the executor.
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
                    DashboardActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The checkLocation serial makes the executor run tasks that share it one at a time, in
        // the order they were submitted, so overlapping calls do not run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void getRemoteNotification() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DashboardActivity_.super.getRemoteNotification();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Fluent builder for the Intent that opens this activity; the fragment fields record which
     * fragment starts it so a result returns to that fragment.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<DashboardActivity_.IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DashboardActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment must already be attached, because its activity supplies the context for
            // the Intent.
            super(fragment.getActivity(), DashboardActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), DashboardActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // The start target is chosen in order: support fragment, then platform fragment, then
            // an Activity context; only these routes deliver a result to the caller.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the
                        // activity is just started and requestCode is dropped.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public DashboardActivity_.IntentBuilder_ startOnControllers(boolean startOnControllers) {
            // Stores the flag under START_ON_CONTROLLERS_EXTRA, the same key injectExtras_ reads
            // back in the started activity.
            return ((DashboardActivity_.IntentBuilder_) super.extra(START_ON_CONTROLLERS_EXTRA, startOnControllers));
        }

    }

}
