/*
 * AndroidAnnotations subclass of SaveCancelHelper. getInstance_ creates it and stores a Context,
 * and disableEditMode is rerouted so that the base version always runs on the main thread.
 */
package com.alvafen.app.common;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class SaveCancelHelper_
        extends SaveCancelHelper {

    private Context context_;

    private SaveCancelHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SaveCancelHelper_ getInstance_(Context context) {
        return new SaveCancelHelper_(context);
    }

    /**
     * Replaces the stored context and repeats the (empty) initialisation.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void disableEditMode() {
        // Posts the base disableEditMode to the main thread with no delay instead of running it on
        // the caller's thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SaveCancelHelper_.super.disableEditMode();
            }
        }, 0L);
    }

    private void init_() {
    }

}
