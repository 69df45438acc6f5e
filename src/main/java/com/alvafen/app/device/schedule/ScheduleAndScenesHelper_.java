/*
 * Extends ScheduleAndScenesHelper, filling its application, session and context fields from a
 * given Context and running showSunDialog on the UI thread. getInstance_ builds a new instance on
 * each call. rebind swaps in a new Context and refills all three fields.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.UiThreadExecutor;

public final class ScheduleAndScenesHelper_
    extends ScheduleAndScenesHelper
{

    private Context context_;

    private ScheduleAndScenesHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static ScheduleAndScenesHelper_ getInstance_(Context context) {
        return new ScheduleAndScenesHelper_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        context = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void showSunDialog() {
        // The parent dialog is queued on the UI thread with an empty id and no delay, and anything
        // it throws is rethrown unchanged.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                try {
                    ScheduleAndScenesHelper_.super.showSunDialog();
                } catch (Throwable e) {
                    throw (e);
                }
            }
        }
        , 0L);
    }

}
