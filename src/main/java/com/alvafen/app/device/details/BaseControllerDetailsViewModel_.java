/*
 * Concrete view model that stores a Context and fills the inherited dependencies: application,
 * session, location service, hardware descriptor utilities and firmware manager.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.domain.Controller;
import com.alvafen.persistence.FirmwareManager_;

public final class BaseControllerDetailsViewModel_<T extends Controller>
    extends BaseControllerDetailsViewModel<T>
{

    private Context context_;

    private BaseControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call builds a new instance; nothing is cached.
     */
    public static<T extends Controller> BaseControllerDetailsViewModel_ <T> getInstance_(Context context) {
        return (new BaseControllerDetailsViewModel_ <T>(context));
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
    }

    /**
     * Swaps in the new context and looks up every dependency again for it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
