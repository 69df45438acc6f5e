/*
 * Wraps ScheduleCheckUpActivity so that its services, the itemLocator extra and its views are
 * wired in before its own logic runs, and so that selected methods run on the right thread.
 * onCreate fills the service fields and extras, lets the parent create itself, then sets the
 * layout. Setting the layout fires onViewChanged, which binds the views and calls afterViews.
 * Step, progress, message and refresh methods are posted to the main thread, while the permission,
 * migration and location checks run as background tasks that call the parent's version.
 * IntentBuilder_ builds the launching intent and chooses what starts it.
 */
package com.alvafen.app.device.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.component.RoundedImageView;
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

public final class ScheduleCheckUpActivity_
        extends ScheduleCheckUpActivity
        implements HasViews, OnViewChangedListener
{


    /**
     * Key under which the launching intent carries the serialized ItemLocator; the builder's
     * itemLocator method and injectExtras_ must use the same key.
     */
    public final static String ITEM_LOCATOR_EXTRA = "itemLocator";
    /**
     * Holds the view listeners registered during init_, so that notifyViewChanged in
     * setContentView reaches this activity's onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this activity's notifier makes the registerOnViewChangedListener call in
        // init_ attach to it rather than to whatever notifier was current; the previous one is put
        // back after the parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the parent's onCreate so the service fields and itemLocator are already set
        // when the parent's creation code reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout last triggers onViewChanged, so views are bound only after the
        // parent's onCreate has finished.
        setContentView(R.layout.activity_schedule_check_up);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so a view of the wrong type for an id only fails at the
        // caller's assignment.
        return ((T) findViewById(id));
    }

    /**
     * Fills the parent's service fields from each helper's getInstance_ factory and then reads the
     * intent extras; only onCreate calls it.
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
        viewModel = ScheduleCheckUpViewModel_.getInstance_(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies listeners after the parent has installed the
        // views, so onViewChanged can look them up by id.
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
     * Entry point for starting this screen: chain itemLocator and a start call on the returned
     * builder.
     */
    public static ScheduleCheckUpActivity_.IntentBuilder_ intent(Context context) {
        return new ScheduleCheckUpActivity_.IntentBuilder_(context);
    }

    public static ScheduleCheckUpActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new ScheduleCheckUpActivity_.IntentBuilder_(fragment);
    }

    public static ScheduleCheckUpActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ScheduleCheckUpActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Binds every view field by id and then calls afterViews; a missing id leaves that field null,
     * and a view of another class fails its cast.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        deviceImage = ((RoundedImageView) hasViews.internalFindViewById(R.id.device_image));
        mProgressBar = ((ProgressBar) hasViews.internalFindViewById(R.id.item_device_image_progress));
        leftButton = ((TextView) hasViews.internalFindViewById(R.id.check_up_button_left));
        rightButton = ((TextView) hasViews.internalFindViewById(R.id.check_up_button_right));
        steps = ((View) hasViews.internalFindViewById(R.id.check_up_steps));
        actions = ((View) hasViews.internalFindViewById(R.id.actions));
        title = ((TextView) hasViews.internalFindViewById(R.id.title));
        subtitle = ((TextView) hasViews.internalFindViewById(R.id.check_up_subtitle));
        text1 = ((TextView) hasViews.internalFindViewById(R.id.check_up_text1));
        text2 = ((TextView) hasViews.internalFindViewById(R.id.check_up_text2));
        text3 = ((TextView) hasViews.internalFindViewById(R.id.check_up_text3));
        step1 = ((CircularStep) hasViews.internalFindViewById(R.id.check_up_step1));
        step2 = ((CircularStep) hasViews.internalFindViewById(R.id.check_up_step2));
        step3 = ((CircularStep) hasViews.internalFindViewById(R.id.check_up_step3));
        step4 = ((CircularStep) hasViews.internalFindViewById(R.id.check_up_step4));
        progressText = ((TextView) hasViews.internalFindViewById(R.id.check_up_progress));
        // afterViews runs only after all the fields above are set, so it may use any of them.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = this.getIntent().getExtras();
        // An intent with no extras at all leaves itemLocator untouched.
        if (extras_!= null) {
            // Only a present key overwrites itemLocator, so a later intent without it keeps the
            // earlier value.
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading the extras keeps itemLocator in step with the intent passed to setIntent.
        injectExtras_();
    }

    /**
     * This and the following overrides built on UiThreadExecutor post the parent's method to the
     * main thread with no delay, so callers on background threads can touch views; the call
     * returns before that work runs.
     */
    @Override
    public void publishProgress(final int titleId, final int messageId) {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.publishProgress(titleId, messageId);
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    public void unpublishProgress() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.unpublishProgress();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    public void openLogin() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.openLogin();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    public void showMessage(final int messageId) {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.showMessage(messageId);
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean success, final String message, final String detailMessage) {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.showProgressDialog(activity, success, message, detailMessage);
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void checkConnection() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.checkConnection();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    public void refresh() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.refresh();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    /**
     * The step and failStep methods for steps one to four are posted the same way, so their view
     * updates run on the main thread in the order they were posted.
     */
    @Override
    protected void step1() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step1();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void failStep1() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.failStep1();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void step2() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step2();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void failStep2() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.failStep2();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void step3() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step3();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void failStep3() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.failStep3();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    protected void step4() {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.step4();
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    @Override
    public void bottomButtonsVisibility(final boolean finish) {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.bottomButtonsVisibility(finish);
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    /**
     * The success and failure counts and the progress flag are final parameters so that the posted
     * runnable can still read them when it runs later.
     */
    @Override
    public void onStep3ProcessingSchedule(final int successes, final int failures, final boolean showProgress) {
        Runnable runnable = new Runnable() {


            @Override
            public void run() {
                ScheduleCheckUpActivity_.super.onStep3ProcessingSchedule(successes, failures, showProgress);
            }

        }
                ;
        UiThreadExecutor.runTask("", runnable, 0L);
    }

    /**
     * Runs the parent's storage permission check on a background thread after a 1000 ms delay
     * rather than at once.
     */
    @Override
    protected void checkStoragePermission() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000L, "") {


            @Override
            public void execute() {
                try {
                    ScheduleCheckUpActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Any Throwable from the parent is passed to the default uncaught handler, so
                    // it is handled as an uncaught failure of this worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // Starts schedule migration on a background thread with no delay and no serial key.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ScheduleCheckUpActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial key checkLocation makes repeated calls queue behind one another rather than
        // run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "checkLocation") {


            @Override
            public void execute() {
                try {
                    ScheduleCheckUpActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects extras for the launch intent and starts it from the context, framework fragment or
     * support fragment it was built with.
     */
    public static class IntentBuilder_
            extends ActivityIntentBuilder<ScheduleCheckUpActivity_.IntentBuilder_>
    {

        /**
         * At most one of the two fragment fields is set, by the matching constructor; both stay
         * null when the context constructor is used.
         */
        private android.app.Fragment fragment;
        private android.support.v4.app.Fragment fragmentSupport;

        public IntentBuilder_(Context context) {
            super(context, ScheduleCheckUpActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment's host activity becomes the context, so the fragment must be attached
            // when the builder is created.
            super(fragment.getActivity(), ScheduleCheckUpActivity_.class);
            this.fragment = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ScheduleCheckUpActivity_.class);
            fragmentSupport = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport!= null) {
                fragmentSupport.startActivityForResult(intent, requestCode);
            } else {
                if (fragment!= null) {
                    fragment.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A context that is not an Activity cannot receive a result, so
                        // requestCode is not used on this path.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the builder's context, whichever path launched the
            // activity.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the locator as a serializable extra under ITEM_LOCATOR_EXTRA, where injectExtras_
         * reads it back.
         */
        public ScheduleCheckUpActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            return super.extra(ITEM_LOCATOR_EXTRA, itemLocator);
        }

    }

}
