/*
 * Builds CreeBacklightControllerDetailsViewModel instances for a given Context and fills their
 * application, session, location, hardware and firmware fields. It also runs saveChanges on a
 * background executor with the body of the parent class.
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

public final class CreeBacklightControllerDetailsViewModel_
    extends CreeBacklightControllerDetailsViewModel
{

    private Context context_;

    private CreeBacklightControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call creates a new instance, so callers do not share a view model through this method.
     */
    public static CreeBacklightControllerDetailsViewModel_ getInstance_(Context context) {
        return new CreeBacklightControllerDetailsViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
    }

    /**
     * Switches to a new Context and injects every field again from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void saveChanges(final MessageResponseCallback callback, final int intColor, final int colorIndex, final int intValue, final boolean isOnValue, final boolean isToneOn) {
        // Moves the whole save, including the configuration update and the first BLE message, off
        // the caller's thread with no delay.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CreeBacklightControllerDetailsViewModel_.super.saveChanges(callback, intColor, colorIndex, intValue, isOnValue, isToneOn);
                } catch (Throwable e) {
                    // Passes failures to the default uncaught exception handler instead of
                    // dropping them on the executor thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
