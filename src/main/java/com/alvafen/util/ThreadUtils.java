package com.alvafen.util;

import com.alvafen.app.common.ThreadHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work off the calling thread: at once on ThreadHelper's pool, or after a delay in
 * milliseconds on a scheduler.
 */
public class ThreadUtils {

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void execute(Runnable runnable) {
        ThreadHelper.execute(runnable);
    }

    public static void execute(final Runnable runnable, long delayInMillis) {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                ThreadHelper.execute(runnable);
            }
        }, delayInMillis, TimeUnit.MILLISECONDS);
    }

    public static void sleepInMillis(long millis) {
        ThreadHelper.sleepInMillis(millis);
    }
}
