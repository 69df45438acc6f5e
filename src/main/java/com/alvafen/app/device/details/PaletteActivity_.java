/*
 * Extends PaletteActivity by supplying its dependencies, intent extras and views, and by moving
 * chosen base methods onto the main thread or a background executor. onCreate fills the beans and
 * the two color extras before the base onCreate runs. Setting the palette layout then makes the
 * notifier call onViewChanged, which looks up the grid and calls afterViews. The UI wrappers hand
 * the base call to the main thread through UiThreadExecutor, and the background wrappers run it on
 * BackgroundExecutor and pass any throwable to the default uncaught handler. IntentBuilder_ puts
 * the color extras into the launching intent under the same keys that injectExtras_ reads.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.SaveCancelHelper_;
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

public final class PaletteActivity_
        extends PaletteActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Extras key shared by IntentBuilder_.originalColorNumber and injectExtras_; if it is changed
     * on only one side, the value never arrives.
     */
    public final static String ORIGINAL_COLOR_NUMBER_EXTRA = "originalColorNumber";
    /**
     * Notifier owned by this activity; onViewChanged is reached through it, after one of the
     * setContentView overloads runs.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    public final static String ORIGINAL_COLOR_VALUE_EXTRA = "originalColorValue";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this activity's notifier the current one so that the registerOnViewChangedListener
        // call in init_ attaches to it, and keeps the previous notifier so it can be put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the base onCreate already sees the beans and the color
        // extras.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the outer notifier so later registrations made elsewhere do not land on this
        // activity's notifier.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after super.onCreate; through the setContentView override it fires onViewChanged,
        // so gridView is null and afterViews has not run until this line.
        setContentView(R.layout.activity_palette);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast where the caller's declared type decides T, so a wrong target type fails
        // with ClassCastException at the caller's assignment.
        return (T)findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Fills the base class fields from their getInstance_ factories, with this activity passed
        // as context, before any base lifecycle code can use them.
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        permissionsManager = PermissionsManager_.getInstance_(this);
        trackEventExecutor = TrackEventExecutor_.getInstance_(this);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(this);
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(this);
        saveCancelHelper = SaveCancelHelper_.getInstance_(this);
        paletteAdapter = PaletteAdapter_.getInstance_(this);
        // Extras are read after the beans, and read again whenever setIntent supplies a new
        // intent.
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifies after the base call so the views already exist when onViewChanged looks them
        // up; the other two overloads do the same.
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
     * Launch entry point; chain originalColorValue and originalColorNumber, then start or
     * startForResult.
     */
    public static PaletteActivity_.IntentBuilder_ intent(Context context) {
        return new PaletteActivity_.IntentBuilder_(context);
    }

    public static PaletteActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new PaletteActivity_.IntentBuilder_(fragment);
    }

    public static PaletteActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new PaletteActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A missing grid_colors id leaves gridView null; a view of another type throws
        // ClassCastException.
        gridView = ((GridView) hasViews.internalFindViewById(R.id.grid_colors));
        // Runs after gridView is assigned, so afterViews can use the grid.
        afterViews();
    }

    private void injectExtras_() {
        // getExtras returns null when the intent carries no extras, which is why the null check is
        // needed.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // A field is overwritten only when its key is present; for example, launching with
            // only originalColorNumber leaves originalColorValue at the base class's value.
            if (extras_.containsKey(ORIGINAL_COLOR_VALUE_EXTRA)) {
                originalColorValue = extras_.getInt(ORIGINAL_COLOR_VALUE_EXTRA);
            }
            if (extras_.containsKey(ORIGINAL_COLOR_NUMBER_EXTRA)) {
                originalColorNumber = extras_.getInt(ORIGINAL_COLOR_NUMBER_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // super.setIntent runs first, so getIntent returns newIntent when the extras are read
        // again.
        injectExtras_();
    }

    @Override
    public void publishProgress(final int titleResId, final int msgResId) {
        // Hands the base call to the main thread through UiThreadExecutor so callers on background
        // threads can touch the UI; the caller does not wait for it to run.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.publishProgress(titleResId, msgResId);
            }
        }, 0);
    }

    @Override
    public void unpublishProgress() {
        // The same main-thread hand-off as publishProgress; the wrappers below follow this
        // pattern.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.unpublishProgress();
            }
        }, 0);
    }

    @Override
    public void openLogin() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.openLogin();
            }
        }, 0);
    }

    @Override
    public void showMessage(final int messageId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.showMessage(messageId);
            }
        }, 0);
    }

    @Override
    protected void showProgressDialog(final android.app.Activity activity, final boolean indeterminate, final String title, final String message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.showProgressDialog(activity, indeterminate, title, message);
            }
        }, 0);
    }

    @Override
    protected void checkConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.checkConnection();
            }
        }, 0);
    }

    @Override
    protected void updateAdapter() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                PaletteActivity_.super.updateAdapter();
            }
        }, 0);
    }

    @Override
    protected void checkStoragePermission() {
        // Runs the base check on BackgroundExecutor after a 1000 ms delay, off the main thread;
        // this method returns immediately.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {


            @Override
            public void execute() {
                try {
                    PaletteActivity_.super.checkStoragePermission();
                } catch (Throwable e) {
                    // Passes any throwable from the base method to the process-wide default
                    // uncaught exception handler instead of letting it propagate into the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void migrateSchedules() {
        // Unlike checkStoragePermission, this task has no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PaletteActivity_.super.migrateSchedules();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void checkForLocationServiceOnRab() {
        // In BackgroundExecutor, tasks sharing the checkLocation serial run one at a time in
        // submission order, so repeated calls do not overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "checkLocation") {


            @Override
            public void execute() {
                try {
                    PaletteActivity_.super.checkForLocationServiceOnRab();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<PaletteActivity_ .IntentBuilder_> {

        /**
         * At most one of the two fragment fields is set, by whichever constructor was used; when
         * both are null, startForResult launches from the context.
         */
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, PaletteActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // Takes the fragment's host activity as context; getActivity returns null if the
            // fragment is not attached.
            super(fragment.getActivity(), PaletteActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), PaletteActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Chooses the launcher in this order: support fragment, then framework fragment, then
            // an Activity context; the result goes back to whichever one started it.
            if (fragmentSupport_!= null) {
                // The support overload used here takes no options, so lastOptions is dropped on
                // this path.
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        // A non-Activity context cannot receive a result, so the activity is
                        // started plainly and requestCode is unused.
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // PostActivityStarter wraps the context so a transition animation can be chained after
            // the start.
            return new PostActivityStarter(context);
        }

        /**
         * Stores the value under ORIGINAL_COLOR_VALUE_EXTRA and returns the builder for chaining,
         * e.g. intent(ctx).originalColorValue(c).originalColorNumber(3).start().
         */
        public PaletteActivity_ .IntentBuilder_ originalColorValue(int originalColorValue) {
            return super.extra(ORIGINAL_COLOR_VALUE_EXTRA, originalColorValue);
        }

        public PaletteActivity_ .IntentBuilder_ originalColorNumber(int originalColorNumber) {
            return super.extra(ORIGINAL_COLOR_NUMBER_EXTRA, originalColorNumber);
        }
    }

}
