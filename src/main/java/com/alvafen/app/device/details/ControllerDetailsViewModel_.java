/*
 * Factory subclass for ControllerDetailsViewModel. Each getInstance_ call creates a new instance
 * and fills its inherited dependencies from the context. rebind swaps the context and repeats the
 * lookup.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class ControllerDetailsViewModel_
    extends ControllerDetailsViewModel {

    private Context context_;

    private ControllerDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ControllerDetailsViewModel_ getInstance_(Context context) {
        // Returns a fresh instance on every call, not a shared one.
        return new ControllerDetailsViewModel_(context);
    }

    private void init_() {
        // The application comes from a static accessor, while the other dependencies are looked up
        // per context.
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }
}
