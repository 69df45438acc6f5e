/*
 * Uncaught-exception handler that counts the crash in collected app data, closes the BLE service,
 * force-stops changes, stops location, and then passes the exception to a delegate. setHandler
 * must have supplied that delegate before any crash arrives.
 */
package com.alvafen.app;

import android.util.Log;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.rating.AppDataCollector;
import com.alvafen.app.rating.AppDataManager;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class AviOnUncaughtHandler
        implements Thread.UncaughtExceptionHandler {

    private static String TAG = AviOnUncaughtHandler.class.getSimpleName();

    @Bean
    protected AppDataManager appDataManager;

    @Bean
    protected AppDataCollector appDataCollector;

    private Thread.UncaughtExceptionHandler mHandler;

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The crash count and the reset data are saved only when both beans are present. The
        // services are stopped either way.
        if(appDataCollector != null && appDataManager != null) {
            AviOnLogger.i(TAG, "increaseCrashCounter()");
            appDataCollector.increaseCrashCounter();

            appDataCollector.resetConnectionsAndDate();
            appDataManager.save(appDataCollector.getAppData());
        }

        AviOnLogger.i(TAG, "Exit due an uncaughtException");
        throwable.printStackTrace();

        Log.d(TAG, "STOP SERVICES");

        AviOnApplication.getInstance().getBLEService().close();
        AviOnApplication.getInstance().getChangesService().forceStop();
        AviOnApplication.getInstance().getLocationService().stop();

        // The exception then continues to the handler given through setHandler.
        mHandler.uncaughtException(thread, throwable);
    }

    public void setHandler(Thread.UncaughtExceptionHandler handler) {
        mHandler = handler;
    }


}
