/*
 * Supplies the single DataModelMessageSender bound to the application context and makes send post
 * its work to the main thread. Callers on any thread can therefore call send and return before the
 * message reaches DataSender.
 */
package com.alvafen.app.ble.gateway.csr.command;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DataModelMessageSender_
        extends DataModelMessageSender
{

    private static DataModelMessageSender_ instance_;
    private Context context_;

    private DataModelMessageSender_(Context context) {
        context_ = context;
    }

    public static DataModelMessageSender_ getInstance_(Context context) {
        if (instance_ == null) {
            // The active view notifier is held as null while the instance is built and is restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DataModelMessageSender_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

    @Override
    public void send(final CSRMessage message) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Runs the logging and DataSender call inherited from the base class, now on the
                // main thread.
                DataModelMessageSender_.super.send(message);
            }

        }, 0L);
    }

}
