/*
 * Builds a SceneControllerDetailsViewModel tied to a context and fills its application, session,
 * location, hardware-descriptor and firmware dependencies from that context.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class SceneControllerDetailsViewModel_
    extends SceneControllerDetailsViewModel
{

    private Context context;

    private SceneControllerDetailsViewModel_(Context context) {
        this.context = context;
        init_();
    }

    public static SceneControllerDetailsViewModel_ getInstance_(Context context) {
        // Returns a new instance on each call, so callers do not share one.
        return new SceneControllerDetailsViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context);
        locationService = LocationService_.getInstance_(context);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context);
        firmwareManager = FirmwareManager_.getInstance_(context);
    }

    /**
     * Swaps the context and runs init_ again, so each dependency is fetched anew for the new
     * context.
     */
    public void rebind(Context context) {
        this.context = context;
        init_();
    }

}
