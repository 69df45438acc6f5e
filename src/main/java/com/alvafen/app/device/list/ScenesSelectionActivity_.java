/*
 * Subclass that wires the scene selection screen. Before the parent's onCreate runs, it fills the
 * injected helpers, the view model and the intent extras, then calls afterInject. After
 * setContentView it binds the list and empty views and calls afterViews. Methods meant for the
 * main thread are reposted through UiThreadExecutor, and background methods run through
 * BackgroundExecutor, with failures handed to the default uncaught exception handler.
 * IntentBuilder_ creates launch intents that carry the same extra keys this class reads back.
 */
package com.alvafen.app.device.list;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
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
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ScenesSelectionActivity_
    extends ScenesSelectionActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * These keys must match what IntentBuilder_ writes and what injectExtras reads; the first is
     * also the key named on the parent's itemLocator field.
     */
    public final static String ITEM_LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    public final static String LAST_SELECTED_SCENE_ID_EXTRA = "lastSelectedSceneId";
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current while init runs, so
        // registerOnViewChangedListener and any injected bean that registers for view changes
        // attach to it. The previous notifier is restored before the layout is set.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        init(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout after super.onCreate fires onViewChanged, which binds views and calls
        // afterViews once the adapter already exists.
        setContentView(R.layout.activity_scenes_selection_list);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides T, so a wrong type fails at the
        // caller's assignment, not here.
        return ((T) findViewById(id));
    }

    private void init(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = SceneListViewModel_.getInstance_(this);
        // Extras are read before afterInject, so itemLocator and lastSelectedSceneId are set when
        // the adapter is built.
        injectExtras();
        afterInject();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies the listeners, so views are looked up again and
        // afterViews runs again after any content change.
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    /**
     * The Fragment overloads make startForResult start the activity from that fragment instead of
     * from a plain Context.
     */
    public static ScenesSelectionActivity_.IntentBuilder_ intent(Context context) {
        return new ScenesSelectionActivity_.IntentBuilder_(context);
    }

    public static ScenesSelectionActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new ScenesSelectionActivity_.IntentBuilder_(supportFragment);
    }

    public static ScenesSelectionActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new ScenesSelectionActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both views are looked up in whatever content was just set; an id missing from the layout
        // leaves the field null.
        recyclerView = hasViews.internalFindViewById(R.id.list_scenes_view);
        welcomeView = hasViews.internalFindViewById(R.id.empty);
        afterViews();
    }

    private void injectExtras() {
        Bundle extras_ = getIntent().getExtras();
        // Each field changes only when its key is present, so a missing extra leaves the earlier
        // value, which is null or 0 at first.
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
            if (extras_.containsKey(LAST_SELECTED_SCENE_ID_EXTRA)) {
                lastSelectedSceneId = extras_.getInt(LAST_SELECTED_SCENE_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the fields are refreshed; the adapter built in afterInject keeps the id it was
        // given.
        injectExtras();
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // The call is queued on the main thread with no delay and returns at once; the parent's
        // body runs later. The other main-thread overrides below follow the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .publishProgress(titleResId, msgResId);
            }
        }, 0L);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .unpublishProgress();
            }
        }, 0L);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .openLogin();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .showMessage(messageId);
            }
        }, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean successful, final String title, final String body) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .showProgressDialog(activity, successful, title, body);
            }
        }, 0L);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .checkConnection();
            }
        }, 0L);
    }

    @Override
    void doScenesListOnUiThread() {
        // onResumeFragments calls refresh first, and both are queued with zero delay, so this
        // emptiness check runs after the items are reloaded.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .doScenesListOnUiThread();
            }
        }, 0L);
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScenesSelectionActivity_. super .refresh();
            }
        }, 0L);
    }

    @Override
    protected void checkStoragePermission() {
        // The parent's check starts on a background thread after a one-second delay. Any throwable
        // it raises is passed to the default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {
            @Override
            public void execute() {
                try {
                    ScenesSelectionActivity_. super .checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Same background pattern with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScenesSelectionActivity_. super .migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial "checkLocation" makes tasks with that serial run one at a time, in order,
        // rather than in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {
            @Override
            public void execute() {
                try {
                    ScenesSelectionActivity_. super .checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Builds the launch intent; the constructor used records which fragment, if any, should start
     * the activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScenesSelectionActivity_.IntentBuilder_>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, ScenesSelectionActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), ScenesSelectionActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ScenesSelectionActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Tries the support fragment first (without the options), then the platform fragment
            // with the stored options, then an Activity context. A plain Context can only start
            // the activity without a request code, so no result comes back to it.
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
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

        public ScenesSelectionActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Stored under ITEM_LOCATOR_EXTRA, which injectExtras reads back with getSerializable.
            return ((ScenesSelectionActivity_.IntentBuilder_) super.extra(ITEM_LOCATOR_EXTRA, itemLocator));
        }

        public ScenesSelectionActivity_.IntentBuilder_ lastSelectedSceneId(int lastSelectedSceneId) {
            return ((ScenesSelectionActivity_.IntentBuilder_) super.extra(LAST_SELECTED_SCENE_ID_EXTRA, lastSelectedSceneId));
        }

    }

}
