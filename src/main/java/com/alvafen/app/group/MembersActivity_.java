/*
 * Subclass of MembersActivity that supplies its dependencies and intent extras, its layout, and
 * thread dispatch for several inherited methods. onCreate injects the singletons and extras before
 * the base onCreate runs, then sets the layout, and each setContentView tells registered view
 * listeners that the views changed. The static intent methods return an IntentBuilder_ that stores
 * extras under the same keys injectExtras_ reads back. UI methods are reposted through
 * UiThreadExecutor, and several checks run on BackgroundExecutor with their exceptions sent to the
 * default uncaught handler.
 */
package com.alvafen.app.group;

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

public final class MembersActivity_
    extends MembersActivity
    implements HasViews
{

    public static final String FINISH_WITH_CREATED_EVENT_EXTRA = "finishWithCreatedEvent";
    public static final String ITEM_LOCATOR_EXTRA = "com.alvafen.app.members.DEVICE";
    public static final String MEMBERS_TYPE_EXTRA = "membersType";
    public static final String NEW_NAME_EXTRA = "com.alvafen.app.members.NAME";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installs this activity's notifier while init_ and the base onCreate run, so view
        // listeners registered then attach here. The previous notifier is restored afterward so
        // other components are not affected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate because the base onCreate reads the session, itemLocator,
        // newName and membersType.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_members);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked: T is inferred at the call site, and a wrong type fails only where
        // the result is used.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        // Extras are injected last, after the singletons.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Lets listeners look up their views once a layout exists. The same call follows each
        // setContentView variant.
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

    public static MembersActivity_.IntentBuilder_ intent(Context context) {
        return new MembersActivity_.IntentBuilder_(context);
    }

    public static MembersActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new MembersActivity_.IntentBuilder_(fragment);
    }

    public static MembersActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new MembersActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * getExtras is null when the intent has no extras. A field is overwritten only when its key is
     * present, so missing keys keep the defaults, such as GROUP and false.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(NEW_NAME_EXTRA)) {
                newName = extras_.getString(NEW_NAME_EXTRA);
            }
            if (extras_.containsKey(MEMBERS_TYPE_EXTRA)) {
                membersType = ((com.alvafen.app.group.MembersActivity.MembersType) extras_.getSerializable(MEMBERS_TYPE_EXTRA));
            }
            if (extras_.containsKey(FINISH_WITH_CREATED_EVENT_EXTRA)) {
                finishWithCreatedEvent = extras_.getBoolean(FINISH_WITH_CREATED_EVENT_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads the extras from the new intent. The title and fragment already built in
        // onCreate are not rebuilt here.
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        // Hands the call to UiThreadExecutor with no delay, so callers on any thread reach the
        // base method on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Calls the superclass method explicitly; calling the overridden one would post
                // the task again without end.
                MembersActivity_.super.publishProgress(titleResId, messageResId);
            }
        }, 0);

    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MembersActivity_.super.unpublishProgress();
            }
        }, 0);

    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MembersActivity_.super.openLogin();
            }
        }, 0);

    }

    @Override
    public void showMessage(final int errorCodeRessourceId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MembersActivity_.super.showMessage(errorCodeRessourceId);
            }
        }, 0);

    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean indeterminate, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MembersActivity_.super.showProgressDialog(activity, indeterminate, title, message);
            }
        }, 0);

    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MembersActivity_.super.checkConnection();
            }
        }, 0);

    }

    @Override
    protected void checkStoragePermission() {
        // Runs off the UI thread after a 1000 ms delay. A Throwable is passed to the default
        // uncaught handler so it is not lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    MembersActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Same pattern with no delay and no serial, so it may run alongside other background
        // tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MembersActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial "checkLocation" makes tasks with that serial run one after another rather
        // than at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    MembersActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent for MembersActivity_ and records which caller should receive the
     * result.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<MembersActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MembersActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Uses the fragment's activity as context and keeps the fragment, so the result goes
            // to that fragment's onActivityResult.
            super(fragment.getActivity(), MembersActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MembersActivity_.class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the starter in a fixed order: support fragment, then framework fragment, then an
         * Activity context. For example, a builder made from a support fragment with requestCode 5
         * calls that fragment's startActivityForResult, and lastOptions is not passed on that
         * path.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_ != null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so the screen
                        // is started plainly and requestCode is ignored.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public MembersActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Stored as a Serializable and read back with getSerializable in injectExtras_.
            return ((MembersActivity_.IntentBuilder_) super.extra(ITEM_LOCATOR_EXTRA, itemLocator));
        }

        public MembersActivity_.IntentBuilder_ newName(String newName) {
            return ((MembersActivity_.IntentBuilder_) super.extra(NEW_NAME_EXTRA, newName));
        }

        public MembersActivity_.IntentBuilder_ membersType(MembersActivity.MembersType membersType) {
            // The enum is stored as a Serializable, and injectExtras_ casts it back to
            // MembersType.
            return ((MembersActivity_.IntentBuilder_) super.extra(MEMBERS_TYPE_EXTRA, membersType));
        }

        public MembersActivity_.IntentBuilder_ finishWithCreatedEvent(boolean finishWithCreatedEvent) {
            return ((MembersActivity_.IntentBuilder_) super.extra(FINISH_WITH_CREATED_EVENT_EXTRA, finishWithCreatedEvent));
        }

    }

}
