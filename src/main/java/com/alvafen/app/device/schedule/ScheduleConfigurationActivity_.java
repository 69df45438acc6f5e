/*
 * Subclass of ScheduleConfigurationActivity that supplies its collaborators, intent extras and
 * views, and moves selected inherited methods onto the main thread or a background executor.
 * onCreate first injects beans and extras and runs afterInject, then runs the base onCreate, then
 * sets the layout. That setContentView call fires onViewChanged, which looks up the views,
 * attaches click handlers and runs afterViews. Extras are read again whenever setIntent is called.
 * IntentBuilder_ writes the same extra keys that injectExtras_ reads, and starts the activity from
 * a Context or from either kind of Fragment.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.dialview.DialView;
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

public final class ScheduleConfigurationActivity_
    extends ScheduleConfigurationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by IntentBuilder_, which writes them, and injectExtras_, which reads them;
     * changing one side without the other breaks the hand-off.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    public final static String SCHEDULE_HASH_CODE_EXTRA = "scheduleHashCode";
    /**
     * Holds this activity as its listener once init_ registers it, and is triggered by each
     * setContentView overload below.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this activity's notifier as the current one and returns the
        // previous one, so the registration inside init_ lands on this activity's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restoring the previous notifier after the base onCreate keeps registrations made
        // elsewhere from being captured by this activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Goes through the overridden setContentView below, so views are bound and afterViews runs
        // only after afterInject and the base onCreate have finished.
        setContentView(R.layout.activity_device_schedule);
    }

    /**
     * Unchecked cast: the caller's target type decides T, so a layout view of another class fails
     * with ClassCastException at the assignment, while a missing id yields null.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Fills the injected fields in place; each getInstance_ call receives this activity as its
     * Context.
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
        viewModel = ScheduleViewModel_.getInstance_(this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(this);
        scheduleConfigurationPresenter = ScheduleConfigurationPresenter_.getInstance_(this);
        // Extras are read before afterInject, so that hook already sees scheduleHashCode and
        // itemLocator.
        injectExtras_();
        afterInject();
    }

    /**
     * Every setContentView overload notifies after the base call, so replacing the content rebinds
     * all view fields and runs afterViews again.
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
     * The Fragment overloads keep the fragment so that startForResult can deliver the result to
     * that fragment.
     */
    public static ScheduleConfigurationActivity_ .IntentBuilder_ intent(Context context) {
        return new ScheduleConfigurationActivity_ .IntentBuilder_(context);
    }

    public static ScheduleConfigurationActivity_ .IntentBuilder_ intent(Fragment supportFragment) {
        return new ScheduleConfigurationActivity_ .IntentBuilder_(supportFragment);
    }

    public static ScheduleConfigurationActivity_ .IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new ScheduleConfigurationActivity_ .IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field becomes null when the layout lacks the id, and a view of a different class
        // throws ClassCastException here.
        dial = ((DialView) hasViews.internalFindViewById(R.id.schedule_dial));
        days = ((DayCheckGroup) hasViews.internalFindViewById(R.id.days));
        nameLabel = ((TextView) hasViews.internalFindViewById(R.id.name_label));
        timeLabel = ((TextView) hasViews.internalFindViewById(R.id.time_label));
        save = ((TextView) hasViews.internalFindViewById(R.id.save_button));
        random = ((ImageButton) hasViews.internalFindViewById(R.id.random));
        // These three views are held only as locals, because they are needed just to attach click
        // handlers.
        View view_day_preset = ((View) hasViews.internalFindViewById(R.id.day_preset));
        View view_night_preset = ((View) hasViews.internalFindViewById(R.id.night_preset));
        View view_edit_name = ((View) hasViews.internalFindViewById(R.id.edit_name));
        // A missing view simply gets no handler; for example, a layout without day_preset leaves
        // dayPreset with no click route.
        if (view_day_preset!= null) {
            view_day_preset.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleConfigurationActivity_ .this.dayPreset();
                }

            }
            );
        }
        if (view_night_preset!= null) {
            view_night_preset.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleConfigurationActivity_ .this.nightPreset();
                }

            }
            );
        }
        if (view_edit_name!= null) {
            view_edit_name.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ScheduleConfigurationActivity_ .this.editName();
                }

            }
            );
        }
        // Runs last, once every view field and handler is in place.
        afterViews();
    }

    /**
     * Only keys present in the bundle overwrite a field, so with no extras, or no scheduleHashCode
     * key, the field keeps its current value instead of taking getInt's default of 0.
     */
    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(SCHEDULE_HASH_CODE_EXTRA)) {
                scheduleHashCode = extras_.getInt(SCHEDULE_HASH_CODE_EXTRA);
            }
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    /**
     * Keeps the injected extras in step with the new intent; the present-only rule applies, so a
     * key missing from the new intent leaves the old value.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int title, final int message) {
        // Each UI override queues the inherited call on the main thread through UiThreadExecutor
        // with no delay, so these methods can be called from background work; the call returns
        // without waiting for the work to run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.publishProgress(title, message);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.showMessage(message);
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean isRightBtnShown, final String leftButtonText, final String rightButtonText) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.showProgressDialog(activity, isRightBtnShown, leftButtonText, rightButtonText);
            }

        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final boolean isRightBtnShown, final String leftButtonText, final String rightButtonText) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.showProgressDialog(isRightBtnShown, leftButtonText, rightButtonText);
            }

        }
        , 0);
    }

    @Override
    public void showError(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ScheduleConfigurationActivity_ .super.showError(message);
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Each background override runs the inherited body on BackgroundExecutor; this one waits
        // 1000 ms before starting, and the others start without delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    ScheduleConfigurationActivity_ .super.checkStoragePermission();
                } catch (Throwable e) {
                    // Throwables are handed to the thread's default uncaught-exception handler
                    // instead of being dropped by the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ScheduleConfigurationActivity_ .super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Tasks that share the serial name checkLocation run one at a time, in submission order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    ScheduleConfigurationActivity_ .super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void updateSchedules() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ScheduleConfigurationActivity_ .super.updateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds the launch intent for this activity; the constructor used decides which of the two
     * fragment fields, if either, is set.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<ScheduleConfigurationActivity_ .IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ScheduleConfigurationActivity_ .class);
        }

        public IntentBuilder_(Fragment fragment) {
            // fragment.getActivity() becomes the builder's context, so the fragment must be
            // attached when the builder is created.
            super(fragment.getActivity(), ScheduleConfigurationActivity_ .class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ScheduleConfigurationActivity_ .class);
            fragmentSupport_ = fragment;
        }

        /**
         * Picks the starter in this order: support fragment, framework fragment, Activity context,
         * then any other Context. The support-fragment path passes no options, and the last branch
         * uses startActivity, so requestCode is dropped and no result comes back.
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
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        /**
         * Stored under SCHEDULE_HASH_CODE_EXTRA, which injectExtras_ reads back with getInt.
         */
        public ScheduleConfigurationActivity_ .IntentBuilder_ scheduleHashCode(int scheduleHashCode) {
            return super.extra(SCHEDULE_HASH_CODE_EXTRA, scheduleHashCode);
        }

        /**
         * The ItemLocator is carried as a Serializable extra and is read back with
         * getSerializable.
         */
        public ScheduleConfigurationActivity_ .IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

    }

}
