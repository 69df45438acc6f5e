/*
 * Holds the single process-wide FileLoggerExecutor, created on the first getInstance_ call and
 * bound to the application context. init_ sets the injected fields, then calls initAuth and
 * initStorage. log and uploadData are overridden to queue the base method on BackgroundExecutor
 * under the serial "log-event", so calls run one after another in the order submitted and the
 * caller returns at once.
 */
package com.alvafen.app.logger;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RadarAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileLoggerExecutor_
    extends FileLoggerExecutor
{

    private Context context_;
    /**
     * Once created it is never reset, so every later Context argument is ignored.
     */
    private static FileLoggerExecutor_ instance_;

    private FileLoggerExecutor_(Context context) {
        context_ = context;
    }

    public static FileLoggerExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            // With no notifier current during construction, this bean cannot register with a
            // notifier that is active on this thread, such as the one in
            // MembersFragment_.onCreate.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept so the single instance holds no activity.
            instance_ = new FileLoggerExecutor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        session = AviOnSession_.getInstance_(context_);
        permissionsManager = PermissionsManager_.getInstance_(context_);
        context = context_;
        context = context_;
        radarRestClient = new RadarAPI_(context_);
        initAuth();
        // Runs after context is set above, since initStorage may need it for internal storage.
        initStorage();
    }

    @Override
    public void uploadData() {
        // The "log-event" serial keeps uploads in order with log appends.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "log-event") {


            @Override
            public void execute() {
                try {
                    FileLoggerExecutor_.super.uploadData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void log(final int priority, final String logId, final String message) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "log-event") {


            @Override
            public void execute() {
                try {
                    FileLoggerExecutor_.super.log(priority, logId, message);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }
}
