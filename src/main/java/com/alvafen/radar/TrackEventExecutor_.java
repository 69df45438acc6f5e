/*
 * Builds the single TrackEventExecutor instance and runs its background methods. getInstance_
 * creates it once on the application context, suspending the view-change notifier around
 * construction and init_. init_ fills the inherited fields with the session, auth interceptor,
 * radar manager, context and REST client before calling initAuth. Each background method is
 * overridden to submit the parent body to BackgroundExecutor under the serial id
 * "radar-track-event-executor", so callers return at once and the bodies run one at a time in
 * submission order.
 */
package com.alvafen.radar;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.rest.MyAuthInterceptor_;
import com.alvafen.rest.RadarAPI_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TrackEventExecutor_ extends TrackEventExecutor {

    private Context context_;

    private static TrackEventExecutor_ instance_;

    public static TrackEventExecutor_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier_= OnViewChangedNotifier.replaceNotifier(null);
            instance_ =new TrackEventExecutor_(context.getApplicationContext() );
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier_);
        }
        return instance_;
    }

    private TrackEventExecutor_(Context context) {
        context_ = context;
    }

    private void init_() {
        authInterceptor = MyAuthInterceptor_.getInstance_(context_);
        session = AviOnSession_.getInstance_(context_);
        radarManager = RadarManager_.getInstance_(context_);
        context = context_;
        radarRestClient = new RadarAPI_(context_);
        // Called last because initAuth registers the status receiver through context, which is set
        // just above.
        initAuth();
    }

    @Override
    public void uploadData() {
        // The task has an empty id, no delay and the serial id shared by every override here, so
        // it waits behind any task of this executor that is still running.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    // Calls the parent body through super; calling uploadData() here would only
                    // submit another task.
                    TrackEventExecutor_.super.uploadData();
                } catch (Throwable e) {
                    // Any Throwable from the parent body is passed to the default uncaught
                    // exception handler of the current thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        } );
    }

    @Override
    public void trackEvent(final RadarEvent event) {
        // Wrapped like uploadData, so events are queued in the order trackEvent was called.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.trackEvent(event);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        } );
    }

    @Override
    public void trackEventAndResetBridgeInfo(final RadarEvent event) {
        // When the parent body calls trackEvent, this instance's override runs and submits a
        // second task on the same serial id.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.trackEventAndResetBridgeInfo(event);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        } );
    }

    @Override
    protected void storeEvents() {
        // Submitted the same way, so saving waits for any upload or tracking already queued.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.storeEvents();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        } );
    }

    @Override
    protected void restoreEvents() {
        // Submitted the same way, so a restore runs only after a pending store has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "radar-track-event-executor") {
            @Override
            public void execute() {
                try {
                    TrackEventExecutor_.super.restoreEvents();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        } );
    }

}
