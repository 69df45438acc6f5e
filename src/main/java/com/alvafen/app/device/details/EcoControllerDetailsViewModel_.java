/*
 * Subclass of EcoControllerDetailsViewModel that fills the parent's dependency fields from
 * singletons bound to a context, and runs saveChanges off the calling thread. The constructor
 * stores a context and init_ resolves the application, session, location service, hardware
 * descriptor utilities and firmware manager from it; rebind repeats this for a new context.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class EcoControllerDetailsViewModel_
    extends EcoControllerDetailsViewModel
{

    private Context context_;

    /**
     * Private, so instances come only from getInstance_, which builds a new object on every call.
     */
    private EcoControllerDetailsViewModel_(Context context) {
        super();
        context_ = context;
        init_();
    }

    public static EcoControllerDetailsViewModel_ getInstance_(Context context) {
        return new EcoControllerDetailsViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
    }

    /**
     * Replaces the context and re-resolves all five dependencies, so none of them still comes from
     * the old context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveChanges(final MessageResponseCallback callback, final boolean enableEco, final boolean enableScheduling) {
        // Returns at once; the parent's saveChanges runs on a background executor, and any
        // Throwable it raises goes to the default uncaught-exception handler instead of to the
        // caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    EcoControllerDetailsViewModel_.super.saveChanges(callback, enableEco, enableScheduling);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }

        });
    }

}
