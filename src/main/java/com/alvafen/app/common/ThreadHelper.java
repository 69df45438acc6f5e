/*
 * Static helpers that run work on other threads or pause the current one. execute uses a shared
 * pool of 10 threads, created when the class loads. executeBackgroundTask passes an AviOnTask to
 * the AndroidAnnotations BackgroundExecutor. Both sleep methods log an interruption, set the
 * interrupt flag again and return early rather than throw.
 */
package com.alvafen.app.common;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.androidannotations.api.BackgroundExecutor;

public class ThreadHelper {

    private static final int DEFAULT_THREAD_POOL_SIZE = 10;
    private static final Executor executor = Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
    private static final String TAG = ThreadHelper.class.getSimpleName();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public static void executeBackgroundTask(AviOnTask task) {
        BackgroundExecutor.execute(task);
    }

    public static void sleep(int seconds) {
        try {
            // Seconds are converted to milliseconds with int arithmetic, for example 5 becomes
            // 5000.
            Thread.sleep(seconds * 1000);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error sleep in millis", e);
            // The interrupt status is restored so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    public static void sleepInMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error sleep in millis", e);
            Thread.currentThread().interrupt();
        }

    }

    public static abstract class AviOnTask extends BackgroundExecutor.Task {

        public AviOnTask(String id, long delay, String tag) {
            super(id, delay, tag);
        }

        @Override
        public void execute() {
            try {
                executeAviOnTask();
            } catch (Throwable e) {
                // Any Throwable from the task is passed to the default uncaught-exception handler,
                // so it is handled like an uncaught crash and not lost inside the executor.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
            }
        }

        abstract public void executeAviOnTask();
    }
}
