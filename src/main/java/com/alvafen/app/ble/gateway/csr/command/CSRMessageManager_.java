/*
 * Keeps one CSRMessageManager for the whole process, bound to the application context, and gives
 * it the session and the message sender. Stream chunks and stream completion are queued as
 * background tasks under the same serial key, so they run one after another in the order they
 * arrive. The response-processing hooks queue nothing themselves; they only check that they
 * already run on a background thread, then hand over to the base class.
 */
package com.alvafen.app.ble.gateway.csr.command;

import android.content.Context;

import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CSRMessageManager_
    extends CSRMessageManager
{

    /**
     * Created on the first getInstance_ call and reused by every later call.
     */
    private static CSRMessageManager_ instance_;
    private Context context_;

    private CSRMessageManager_(Context context) {
        context_ = context;
    }

    public static CSRMessageManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is replaced with null while the instance is built and
            // wired, then put back, so building the singleton does not report to whichever
            // notifier is active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CSRMessageManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        session = AviOnSession_.getInstance_(context_);
        messageSender = DataModelMessageSender_.getInstance_(context_);
    }

    @Override
    public void receiveDataStream(final int deviceId, final int streamNumber, final byte[] data) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "DATASTREAM") {


            @Override
            public void execute() {
                try {
                    CSRMessageManager_.super.receiveDataStream(deviceId, streamNumber, data);
                } catch (Throwable e) {
                    // Failures go to the default uncaught exception handler, so they are not lost
                    // inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void dataStreamCompleted(final int deviceId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "DATASTREAM") {


            @Override
            public void execute() {
                try {
                    CSRMessageManager_.super.dataStreamCompleted(deviceId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void processPartialResponse(int deviceId, byte[] payload, int streamNumber) {
        BackgroundExecutor.checkBgThread();
        super.processPartialResponse(deviceId, payload, streamNumber);
    }

    @Override
    public void processResponse(int deviceId, byte[] response) {
        BackgroundExecutor.checkBgThread();
        super.processResponse(deviceId, response);
    }

}
