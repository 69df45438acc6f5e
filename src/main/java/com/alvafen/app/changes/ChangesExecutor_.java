/*
 * Lazily builds one process-wide ChangesExecutor bound to the application Context. init_ assigns
 * its collaborators (auth interceptor, session, error parser, location, favorite and product
 * managers, REST client) and calls initAuth only after all of them are set. saveThumbnail is
 * pushed onto a background task that runs the parent implementation.
 */
package com.alvafen.app.changes;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.persistence.ProductsManager_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChangesExecutor_
    extends ChangesExecutor
{

    private Context appContext;
    /**
     * Built on the first getInstance_ call and reused afterwards, so Context arguments passed on
     * later calls are ignored.
     */
    private static ChangesExecutor_ instance_;

    private ChangesExecutor_(Context context) {
        this.appContext = context;
    }

    public static ChangesExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            // Detaches the current view-change notifier while the bean is built and restores the
            // previous one afterwards, so construction runs with no notifier set.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application Context is kept rather than the caller's, so the long-lived
            // singleton does not hold an Activity.
            instance_ = new ChangesExecutor_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(appContext);
        session = AviOnSession_.getInstance_(appContext);
        changeErrorParser = ChangeErrorParser_.getInstance_(appContext);
        locationsManager = LocationsManager_.getInstance_(appContext);
        favoriteManager = FavoriteManager_.getInstance_(appContext);
        productsManager = ProductsManager_.getInstance_(appContext);
        context = appContext;
        myRestClient = new RestAPI_(appContext);
        initAuth();
    }

    @Override
    public void saveThumbnail(final String thumbnailUrl) {
        // An empty id, zero delay and empty serial mean the task starts at once and is not
        // serialized with other tasks.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ChangesExecutor_.super.saveThumbnail(thumbnailUrl);
                } catch (Throwable e) {
                    // Errors go to the default uncaught-exception handler instead of being lost on
                    // the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
