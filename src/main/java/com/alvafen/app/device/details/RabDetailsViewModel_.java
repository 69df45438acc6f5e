/*
 * Builds a RabDetailsViewModel bound to an Android Context. The private constructor stores the
 * context and fills the inherited application, session, location service, hardware descriptor
 * utils and firmware manager fields, so getInstance_ is the only way to create one. rebind swaps
 * the context and repeats the same wiring.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class RabDetailsViewModel_
        extends RabDetailsViewModel {
    private Context context_;

    private RabDetailsViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static RabDetailsViewModel_ getInstance_(Context context) {
        return new RabDetailsViewModel_(context);
    }

    private void init_() {
        // The application comes from a context-free getInstance, while the other four dependencies
        // are fetched for context_.
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
    }

    public void rebind(Context context) {
        // init_ runs again so that every context-bound dependency is fetched for the new context
        // instead of staying tied to the old one.
        context_ = context;
        init_();
    }

}
