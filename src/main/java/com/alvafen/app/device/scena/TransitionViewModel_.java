/*
 * Subclass that builds TransitionViewModel with its collaborators resolved from a Context and
 * moves the BLE send off the caller's thread. Each getInstance_ call returns a new, separate
 * instance, and rebind re-resolves every collaborator against a new context.
 */
package com.alvafen.app.device.scena;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class TransitionViewModel_
    extends TransitionViewModel
{

    private Context context_;

    /**
     * Private constructor: instances are made only through getInstance_, with all fields filled
     * before returning.
     */
    private TransitionViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static TransitionViewModel_ getInstance_(Context context) {
        return new TransitionViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
    }

    /**
     * Replaces the context and reassigns every injected field, so later calls use collaborators
     * tied to the new context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void sendBLEMessage() {
        // Runs the parent's send on a background thread with no delay, so saveTransition returns
        // before the BLE update finishes.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TransitionViewModel_.super.sendBLEMessage();
                } catch (Throwable e) {
                    // Failures in the send go to the default uncaught handler; in that case the
                    // view is not notified of completion.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
