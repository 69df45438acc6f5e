/*
 * Concrete subclass of LevelConfigActivity that injects shared singletons and intent extras, binds
 * the view fields and calls the parent's hooks in a fixed order. It also provides a builder for
 * launching the screen. onCreate installs this instance's notifier, then injects beans and extras
 * and calls afterInject, all before the parent's onCreate. It then sets the layout, which fires
 * onViewChanged to bind every view and call afterViews. Several inherited methods are overridden
 * to run on the main thread or on a background executor instead of inline.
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.SaveCancelHelper_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;
import com.alvafen.util.WhiteSeekBar;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Listens on its own notifier so that every setContentView call rebinds the view fields.
 */
public final class LevelConfigActivity_
    extends LevelConfigActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Keys shared by IntentBuilder_ and injectExtras_. They match the field names, and changing
     * one side alone drops that extra.
     */
    public static final String CONFIGURED_LEVEL_EXTRA = "configuredLevel";
    public static final String CONFIGURED_MAX_VALUE_EXTRA = "configuredMaxValue";
    public static final String CONFIG_TYPE_EXTRA = "configType";
    public static final String ITEM_LOCATOR_EXTRA = "itemLocator";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    /**
     * Swapping the notifier makes the registration in init_ attach to onViewChangedNotifier_; the
     * previous notifier is restored afterwards. The layout is set last, so views are bound and
     * afterViews runs only after the parent's onCreate has built the title.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_motion_level);
    }

    /**
     * Beans are assigned before afterInject so that saveCancelHelper.init has an instance. Extras
     * are injected before afterInject because the type flags read configType.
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
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        ecoControllerDetailsViewModel = EcoControllerDetailsViewModel_.getInstance_(this);
        injectExtras_();
        afterInject();
    }

    /**
     * Each setContentView overload notifies the listener, so every call rebinds the fields and
     * runs afterViews again, which reattaches all listeners.
     */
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

    /**
     * Unchecked cast. A view of another type fails with ClassCastException at the assignment in
     * onViewChanged.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Builders for launching the screen from a Context, a platform Fragment or a support Fragment.
     */
    public static LevelConfigActivity_ .IntentBuilder_ intent(Context context) {
        return new LevelConfigActivity_ .IntentBuilder_(context);
    }

    public static LevelConfigActivity_ .IntentBuilder_ intent(Fragment fragment) {
        return new LevelConfigActivity_ .IntentBuilder_(fragment);
    }

    public static LevelConfigActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new LevelConfigActivity_ .IntentBuilder_(supportFragment);
    }

    /**
     * Fields whose id is absent from the layout are set to null. motionLevelConfigured is aliased
     * to the same view as configuredTopLevelMotion. afterViews is called last so that every field
     * is set first.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        configuredTopLevel = ((TextView) hasViews.internalFindViewById(R.id.motion_level_top));
        configuredTopLevelMotion = ((TextView) hasViews.internalFindViewById(R.id.motion_level_configured));
        configuredTopLevelInfoContainer = ((RelativeLayout) hasViews.internalFindViewById(R.id.dim_info_container));
        levelTypeName = ((TextView) hasViews.internalFindViewById(R.id.level_type_name));
        levelSelection = ((SeekBar) hasViews.internalFindViewById(R.id.level_selection));
        levelSelectionCCT = ((WhiteSeekBar) hasViews.internalFindViewById(R.id.level_selection_cct));
        levelSected = ((TextView) hasViews.internalFindViewById(R.id.motion_level_value));
        motionTv = ((TextView) hasViews.internalFindViewById(R.id.motion_text));
        button10 = ((Button) hasViews.internalFindViewById(R.id.motion_10));
        button25 = ((Button) hasViews.internalFindViewById(R.id.motion_25));
        button50 = ((Button) hasViews.internalFindViewById(R.id.motion_50));
        button100 = ((Button) hasViews.internalFindViewById(R.id.motion_100));
        motionLevelButtons = ((View) hasViews.internalFindViewById(R.id.motion_level_default_values));
        testModeContainer = ((View) hasViews.internalFindViewById(R.id.test_mode_container));
        testModeCell = ((CustomCellView_) hasViews.internalFindViewById(R.id.test_mode_cell));
        motionLevelConfigured = configuredTopLevelMotion;
        afterViews();
    }

    /**
     * A missing bundle or key leaves the field's current value. On first launch that means
     * configType stays MC_WONG_DIM_LEVEL, the ints stay 0 and itemLocator stays null. The enum and
     * the locator are read as Serializable.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CONFIGURED_LEVEL_EXTRA)) {
                configuredLevel = (extras_.getInt(CONFIGURED_LEVEL_EXTRA));
            }
            if (extras_.containsKey(CONFIGURED_MAX_VALUE_EXTRA)) {
                configuredMaxValue = (extras_.getInt(CONFIGURED_MAX_VALUE_EXTRA));
            }
            if (extras_.containsKey(CONFIG_TYPE_EXTRA)) {
                configType = ((ConfigType) extras_.getSerializable(CONFIG_TYPE_EXTRA));
            }
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    /**
     * Re-reads the extras but does not call afterInject again, so the type flags keep the earlier
     * type.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * This and the next five overrides hand the parent's implementation to UiThreadExecutor with
     * no delay, so callers can use them from any thread.
     */
    @Override
    public void publishProgress(final int titleResId, final int messageResId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LevelConfigActivity_.super.publishProgress(titleResId, messageResId);
            }

        }, 0);
    }

    /**
     * backToHome calls this before finish(), but the parent's unpublishProgress runs through the
     * executor rather than inline.
     */
    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LevelConfigActivity_.super.unpublishProgress();
            }

        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LevelConfigActivity_.super.openLogin();
            }

        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LevelConfigActivity_.super.showMessage(messageId);
            }

        }, 0);
    }

    @Override
    protected void showProgressDialog(final android.app.Activity activity, final boolean showProgress, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LevelConfigActivity_.super.showProgressDialog(activity, showProgress, title, message);
            }

        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LevelConfigActivity_.super.checkConnection();
            }

        }, 0);
    }

    /**
     * Runs the parent's check on a background task delayed by 1000 ms. Any Throwable is passed to
     * the default uncaught-exception handler instead of being lost on the executor thread.
     */
    @Override
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    LevelConfigActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Background task with no delay. Errors are routed the same way as in checkStoragePermission.
     */
    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    LevelConfigActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Background task queued under the serial key "checkLocation". Errors are routed the same way.
     */
    @Override
    public void checkForLocationServiceOnRab() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            @Override
            public void execute() {
                try {
                    LevelConfigActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    /**
     * Fluent builder whose setters put the extras that injectExtras_ reads. It remembers which
     * kind of Fragment it was created from.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<LevelConfigActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LevelConfigActivity_ .class);
        }

        /**
         * The intent's context comes from fragment.getActivity(), which the platform returns as
         * null when the fragment is not attached.
         */
        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), LevelConfigActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), LevelConfigActivity_ .class);
            fragmentSupport_ = fragment;
        }

        /**
         * Tries a support fragment first, then a platform fragment, then an Activity context. Only
         * the support-fragment path omits lastOptions. Any other context falls back to a plain
         * startActivity, and the request code is dropped.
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
                        Activity activity = ((Activity) context);
                        ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores one extra under its key and returns the builder for chaining.
         */
        public LevelConfigActivity_ .IntentBuilder_ configuredLevel(int configuredLevel) {
            return super.extra(CONFIGURED_LEVEL_EXTRA, configuredLevel);
        }

        public LevelConfigActivity_ .IntentBuilder_ configuredMaxValue(int configuredMaxValue) {
            return super.extra(CONFIGURED_MAX_VALUE_EXTRA, configuredMaxValue);
        }

        public LevelConfigActivity_ .IntentBuilder_ configType(ConfigType configType) {
            return super.extra(CONFIG_TYPE_EXTRA, configType);
        }

        public LevelConfigActivity_ .IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

    }

}
