/*
 * A final subclass of AddNewDeviceActivity that fills in its injected fields and binds its views.
 * Collaborators are set before the parent's onCreate runs. After the layout is set, the
 * view-change notifier looks up textBatteryDevice and calls afterViews. It offers intent builders
 * for a context, a framework fragment or a support fragment. Several parent methods are overridden
 * so the parent body runs later: some are posted to the UI thread, others go to a background
 * executor.
 */
package com.alvafen.app.device.add;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddNewDeviceActivity_
    extends AddNewDeviceActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The call order matters. This instance's notifier is swapped in so init_ registers with
        // it, beans are injected before the parent onCreate uses them, and the previous notifier
        // is restored. setContentView comes last, which triggers onViewChanged.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_add_new_device);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type is trusted to match the view found for the id.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // Registers this activity so onViewChanged runs when the content view is set.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Fills fields declared in this class and its parents, each from its own getInstance_
        // call.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        productsManager = ProductsManager_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView variant notifies after the view is set, so view fields are bound
        // again whatever overload is used.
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
     * Starting point for building an intent that opens this activity.
     */
    public static AddNewDeviceActivity_.IntentBuilder_ intent(Context context) {
        return new AddNewDeviceActivity_.IntentBuilder_(context);
    }

    public static AddNewDeviceActivity_.IntentBuilder_ intent(android.app.Fragment fragment) {
        return new AddNewDeviceActivity_.IntentBuilder_(fragment);
    }

    public static AddNewDeviceActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new AddNewDeviceActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Looks the view up by id in the new layout, then runs afterViews, which needs that view
        // to attach its click listener.
        textBatteryDevice = ((TextView) hasViews.internalFindViewById(R.id.textBatteryDevice));
        afterViews();
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Posts the parent method to the UI thread with no delay. The caller returns at once,
        // before the progress UI changes.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddNewDeviceActivity_.super.publishProgress(titleResId, msgResId);
            }

        }
        , 0);
    }

    @Override
    public void unpublishProgress() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddNewDeviceActivity_.super.unpublishProgress();
            }

        }
        , 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddNewDeviceActivity_.super.openLogin();
            }

        }
        , 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddNewDeviceActivity_.super.showMessage(messageId);
            }

        }
        , 0);
    }

    @Override
    protected void showProgressDialog(final Activity activity, final boolean progress, final String title, final String message) {
        // The arguments are captured as finals so the posted task can pass them on.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddNewDeviceActivity_.super.showProgressDialog(activity, progress, title, message);
            }

        }
        , 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                AddNewDeviceActivity_.super.checkConnection();
            }

        }
        , 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the parent check on a background task delayed by 1000 ms. Any throwable goes to the
        // thread's default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    AddNewDeviceActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    protected void migrateSchedules() {
        // Same background pattern as above, with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    AddNewDeviceActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // Uses the serial key checkLocation, so tasks with that key run one at a time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    AddNewDeviceActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds and starts the intent. It keeps the originating fragment so a result is delivered to
     * that fragment and not only to its activity.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<AddNewDeviceActivity_.IntentBuilder_>
    {

        private android.app.Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, AddNewDeviceActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            super(fragment.getActivity(), AddNewDeviceActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), AddNewDeviceActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starts from the support fragment first, then the framework fragment, then an
            // activity context. lastOptions is not passed on the support-fragment path. A plain
            // context starts the activity with no result, so requestCode is dropped.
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
            // Returned so the caller can chain follow-up calls after the start.
            return new PostActivityStarter(context);
        }

    }

}
