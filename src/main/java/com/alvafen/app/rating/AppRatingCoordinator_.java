/*
 * Keeps one shared AppRatingCoordinator and sends its public methods to the right thread. The
 * first getInstance_ call wires the application, auth interceptor, data manager, session,
 * permissions manager and a new REST client, then calls initAuth. showRatingDialog is posted to
 * the UI thread. The four status methods are queued on BackgroundExecutor, and
 * retryUploadRatingStatus waits 10 seconds first. A Throwable raised in a background task goes to
 * the thread's default uncaught-exception handler rather than staying inside the executor.
 */
package com.alvafen.app.rating;

import android.app.Activity;
import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RatingStatus;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class AppRatingCoordinator_
    extends AppRatingCoordinator
{
    private static AppRatingCoordinator_ instance_;

    private Context context_;

    private AppRatingCoordinator_(Context context) {
        context_ = context;
    }

    public static AppRatingCoordinator_ getInstance_(Context context) {
        // Only the first call creates the instance, and later contexts are ignored.
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the long-lived singleton does not keep an
            // activity alive.
            instance_ = new AppRatingCoordinator_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        // AppDataManager_ returns a new object for every call, so this coordinator has its own
        // manager.
        appDataManager = AppDataManager_.getInstance_(context_);
        aviOnSession = AviOnSession_ .getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        // The REST client is constructed directly and is not shared through a factory.
        myRestClient = new RestAPI_(context_);
        // Runs last because it may use the fields set above.
        initAuth();
    }

    public void showRatingDialog(@NotNull final Activity activity) {
        {
            // The activity stays referenced by the Runnable until the dialog code runs on the main
            // thread.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    AppRatingCoordinator_.super.showRatingDialog(activity);
                }

            }
            , 0L);
        }
    }

    public void checkAppRateStatus(@NotNull final Activity activity) {
        // Runs on a background thread with no delay, so callers get control back at once.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AppRatingCoordinator_.super.checkAppRateStatus(activity);
                } catch (Throwable e) {
                    // Passes the failure to the process-wide handler, which typically ends the app
                    // instead of letting the error pass unseen.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void getRatingInfo() {
        // Fetches rating information off the main thread, with errors handled the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AppRatingCoordinator_.super.getRatingInfo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void uploadRatingStatus(@NotNull final RatingStatus ratingStatus) {
        // The status object is captured by the task and used when it runs.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            public void execute() {
                try {
                    AppRatingCoordinator_.super.uploadRatingStatus(ratingStatus);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    public void retryUploadRatingStatus(@NotNull final RatingStatus ratingStatus) {
        // A 10000 ms delay spaces each retry upload 10 seconds after it is requested.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 10000L, "") {


            public void execute() {
                try {
                    AppRatingCoordinator_.super.retryUploadRatingStatus(ratingStatus);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
