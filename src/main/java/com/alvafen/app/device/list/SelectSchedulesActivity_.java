/*
 * Subclass that is started in place of SelectSchedulesActivity and fills its collaborators and
 * intent extras before the parent's onCreate runs. Each setContentView variant notifies registered
 * view listeners once the layout is in place. Overridden parent actions are re-dispatched: UI ones
 * are queued on the main thread through UiThreadExecutor, and the others run on BackgroundExecutor
 * threads. Any throwable from a background call goes to the default uncaught handler.
 * IntentBuilder_ writes extras under the same keys that injectExtras_ reads, and launches from a
 * context, a framework fragment or a support fragment.
 */
package com.alvafen.app.device.list;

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
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectSchedulesActivity_
    extends SelectSchedulesActivity
    implements HasViews
{
    /**
     * Both key constants are shared between IntentBuilder_ (writing) and injectExtras_ (reading);
     * changing one side alone would leave the field at its default.
     */
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    public static final String MEMBERS_TYPE_EXTRA = "membersType";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While init and the parent's onCreate run, this activity's notifier is the current one,
        // so view listeners registered in that window attach here. The previous notifier is
        // restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the parent's onCreate already sees itemLocator when it
        // builds the list fragment.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is applied only after the parent's onCreate has queued the fragment
        // transaction; setContentView then fires the view-changed notification.
        setContentView(R.layout.activity_select_schedules);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: T is chosen by the caller, so a wrong expected view type fails with
        // ClassCastException at the call site.
        return ((T) findViewById(id));
    }

    /**
     * Fills the parent's collaborator fields from their getInstance_ factories, then reads the
     * intent extras.
     */
    private void init_(Bundle savedInstanceState) {
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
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

    public static SelectSchedulesActivity_.IntentBuilder_ intent(Context context) {
        return new SelectSchedulesActivity_.IntentBuilder_(context);
    }

    public static SelectSchedulesActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new SelectSchedulesActivity_.IntentBuilder_(fragment);
    }

    public static SelectSchedulesActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new SelectSchedulesActivity_.IntentBuilder_(supportFragment);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras at all, itemLocator stays null and membersType stays GROUP.
        if (extras_!= null) {
            // The containsKey guards keep the current value when a key is absent, rather than
            // overwriting it with null.
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(MEMBERS_TYPE_EXTRA)) {
                membersType = ((MembersActivity.MembersType) extras_.getSerializable(MEMBERS_TYPE_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // A replacement intent re-runs extra injection; keys missing from the new intent keep
        // their previous values.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        // Queued on the main thread with no delay, so callers on any thread may use it; the parent
        // method runs after this call returns, not during it.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectSchedulesActivity_.super.publishProgress(titleResId, messageResId);
            }

        }, 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectSchedulesActivity_.super.unpublishProgress();
            }

        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectSchedulesActivity_.super.openLogin();
            }

        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectSchedulesActivity_.super.showMessage(messageId);
            }

        }, 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean showLoader, final String title, final String message) {
        // Arguments are captured as finals so the queued Runnable passes the same values to the
        // parent later.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectSchedulesActivity_.super.showProgressDialog(activity, showLoader, title, message);
            }

        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                SelectSchedulesActivity_.super.checkConnection();
            }

        }, 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the parent's check on a background thread after a 1000 ms delay, so this call
        // returns immediately.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    SelectSchedulesActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Forwarding to the default uncaught handler reports the failure as a crash
                    // instead of letting it vanish inside the executor.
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
                    SelectSchedulesActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks sharing the serial "checkLocation" run one after another in submission order, so
        // repeated calls never overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    SelectSchedulesActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Builder for the launch intent; the fragment fields decide which component receives the
     * result in startForResult.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<SelectSchedulesActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, SelectSchedulesActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's host activity as the context and remembers the fragment so
            // results return to it.
            super(fragment.getActivity(), SelectSchedulesActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), SelectSchedulesActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Precedence: support fragment, then framework fragment, then an Activity context. A plain
         * context has no result channel and gets an ordinary start.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // On this path requestCode is ignored and no result is delivered.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stored as a Serializable extra, which injectExtras_ reads back with getSerializable.
         */
        public SelectSchedulesActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

        public SelectSchedulesActivity_.IntentBuilder_ membersType(MembersActivity.MembersType membersType) {
            return super.extra(MEMBERS_TYPE_EXTRA, membersType);
        }

    }

}
