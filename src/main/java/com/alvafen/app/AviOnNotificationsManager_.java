/*
 * Lazily builds one process-wide notifications manager, fills its auth interceptor, context and
 * REST client, and then runs afterInject. It also overrides registerPushNotificationsToken so that
 * the parent's registration runs on a background executor instead of on the caller's thread.
 */
package com.alvafen.app;

import android.content.Context;

import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AviOnNotificationsManager_
    extends AviOnNotificationsManager
{

    private Context context_;
    private static AviOnNotificationsManager_ instance_;

    private AviOnNotificationsManager_(Context context) {
        context_ = context;
    }

    public static AviOnNotificationsManager_ getInstance_(Context context) {
        if ( (instance_) == null) {
            // During construction the active view-change notifier is swapped for null, and it is
            // put back afterwards, so building the singleton leaves the caller's notifier
            // unchanged.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new AviOnNotificationsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        context = context_;
        myRestClient = new RestAPI_(context_);
        afterInject();
    }

    @Override
    public void registerPushNotificationsToken() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // The parent's registration runs on a worker thread with no delay. Any
                    // Throwable is handed to the default uncaught-exception handler so that the
                    // executor does not swallow it.
                    AviOnNotificationsManager_.super.registerPushNotificationsToken();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
