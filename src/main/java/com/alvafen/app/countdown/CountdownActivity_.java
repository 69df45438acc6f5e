/*
 * Subclass that carries out CountdownActivity's annotations at run time. In onCreate it makes its
 * own view-change notifier current, injects singletons, the view model and the ItemLocator extra,
 * and calls afterInject before the parent's onCreate runs. Each setContentView override notifies
 * that notifier, so onViewChanged binds view fields and click listeners and then calls afterViews.
 * Methods marked for the main thread or background are overridden to run their parent body through
 * UiThreadExecutor or BackgroundExecutor. IntentBuilder_ builds the launch intent carrying the
 * item locator.
 */
package com.alvafen.app.countdown;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelVerticalView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.domain.ItemLocator;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.HoloCircularTimer;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CountdownActivity_ extends CountdownActivity
    implements HasViews, OnViewChangedListener
{

    public final static String ITEM_LOCATOR_EXTRA = "com.alvafen.app.device.details.DEVICE";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, the listener registration in init_ goes to this
        // instance. The previous notifier is restored after the parent onCreate so it is left as
        // it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after the parent onCreate, so that onCreate runs before any view field is bound.
        // The override below triggers onViewChanged.
        setContentView(R.layout.activity_countdown);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; the caller's assigned type decides T. A view of another type
        // fails with ClassCastException where it is assigned.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Order matters: the view model and extras are injected before afterInject, which passes
        // itemLocator to the view model.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        viewModel = CountdownViewModel_.getInstance_(this);
        injectExtras_();
        afterInject();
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

    public static CountdownActivity_.IntentBuilder_ intent(Context context) {
        return new CountdownActivity_.IntentBuilder_(context);
    }

    public static CountdownActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new CountdownActivity_.IntentBuilder_(supportFragment);
    }

    public static CountdownActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment fragment) {
        return new CountdownActivity_.IntentBuilder_(fragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        pause = ((ImageView) hasViews.internalFindViewById(R.id.pause));
        buttons = ((View) hasViews.internalFindViewById(R.id.buttons));
        on = ((Button) hasViews.internalFindViewById(R.id.on));
        off = ((Button) hasViews.internalFindViewById(R.id.off));
        flash = ((Button) hasViews.internalFindViewById(R.id.flash));
        time = ((TextView) hasViews.internalFindViewById(R.id.time));
        timeSeconds = ((TextView) hasViews.internalFindViewById(R.id.time_seconds));
        hourLetter = ((TextView) hasViews.internalFindViewById(R.id.hour_letter));
        minuteLetter = ((TextView) hasViews.internalFindViewById(R.id.minute_letter));
        startStop = ((Button) hasViews.internalFindViewById(R.id.start_stop));
        countdown = ((HoloCircularTimer) hasViews.internalFindViewById(R.id.countdown));
        hour = ((WheelVerticalView) hasViews.internalFindViewById(R.id.hour));
        minute = ((WheelVerticalView) hasViews.internalFindViewById(R.id.minute));
        timerSelectorLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.timer_selector_layout));
        timerCounterLayout = ((RelativeLayout) hasViews.internalFindViewById(R.id.timer_counter_layout));
        {
            View view = hasViews.internalFindViewById(R.id.on);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        on();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.off);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        off();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.flash);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        flash();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.internalFindViewById(R.id.start_stop);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        startStop();
                    }

                }
                );
            }
        }
        afterViews();
    }

    private void injectExtras_() {
        // With no extras bundle or no matching key, itemLocator keeps its current value, which is
        // null on first creation.
        Bundle extras_ = this.getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(ITEM_LOCATOR_EXTRA)) {
                itemLocator = ((ItemLocator) extras_.getSerializable(ITEM_LOCATOR_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent reinjects the extra, so itemLocator follows the newest intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleRes, final int msgRes) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.publishProgress(titleRes, msgRes);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int msgId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.showMessage(msgId);
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean show, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.showProgressDialog(activity, show, title, message);
            }

        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void refreshView() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.refreshView();
            }

        }
        , 0);
    }

    @Override
    void updateCounter() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.updateCounter();
            }

        }
        , 0);
    }

    @Override
    void onTickReceived(final Intent intent) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                CountdownActivity_.super.onTickReceived(intent);
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the parent check on a background thread after a 1000 ms delay. As in the other
        // background overrides, anything thrown goes to the default uncaught-exception handler
        // instead of being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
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
                    CountdownActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // The serial name "checkLocation" makes BackgroundExecutor run tasks with that name one
        // after another, not in parallel.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void initService() {
        // Starts the countdown service from a background thread with no delay and no serial, so it
        // may run alongside other background tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CountdownActivity_.super.initService();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CountdownActivity_.IntentBuilder_>
    {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CountdownActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CountdownActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), CountdownActivity_.class);
            fragmentSupport_ = fragment;
        }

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
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            return new PostActivityStarter(context);
        }

        public CountdownActivity_.IntentBuilder_ itemLocator(ItemLocator itemLocator) {
            // Stores the locator under the same key injectExtras_ reads, so the launched screen
            // receives it as itemLocator.
            return ((CountdownActivity_.IntentBuilder_) super.extra(ITEM_LOCATOR_EXTRA, itemLocator));
        }

    }

}
