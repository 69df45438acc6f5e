/*
 * Supplies the single ProductsManager instance, bound to the application context. Its dependencies
 * come from their own shared accessors, except the REST client, which is created new.
 * checkForFirmware is overridden so the base method runs on BackgroundExecutor after a delay.
 */
package com.alvafen.persistence;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.LoggingInterceptor_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductsManager_
    extends ProductsManager
{

    private Context context_;
    private static ProductsManager_ instance_;

    private ProductsManager_(Context context) {
        context_ = context;
    }

    public static ProductsManager_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new ProductsManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    /**
     * Fills every injected field before getInstance_ returns the instance.
     */
    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        loggingInterceptor = LoggingInterceptor_.getInstance_(context_);
        aviOnSession = AviOnSession_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        myRestClient = new RestAPI_(context_);
    }

    @Override
    protected void checkForFirmware() {
        // Queues the base method with a 1000 ms delay instead of running it on the caller's
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 1000, "") {
            @Override
            public void execute() {
                try {
                    ProductsManager_.super.checkForFirmware();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
