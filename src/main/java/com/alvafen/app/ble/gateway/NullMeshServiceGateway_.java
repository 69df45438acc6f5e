/*
 * Supplies the single shared NullMeshServiceGateway: getInstance_ builds it lazily on first call
 * from the application context and returns that same object afterwards.
 */
package com.alvafen.app.ble.gateway;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NullMeshServiceGateway_
        extends NullMeshServiceGateway {

    private Context context_;

    private static NullMeshServiceGateway_ instance_;

    private NullMeshServiceGateway_(Context context) {
        context_ = context;
    }

    public static NullMeshServiceGateway_ getInstance_(Context context) {
        if (instance_ == null) {
            // Clears the view notifier while constructing, then restores the caller's.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NullMeshServiceGateway_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
    }

}
