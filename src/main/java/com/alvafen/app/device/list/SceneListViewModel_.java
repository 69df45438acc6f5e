/*
 * Builds the scene list view model for a Context and fills its injected application, session,
 * location, hardware and firmware helpers from their factories. Each getInstance_ call returns a
 * new object. rebind swaps in another Context and runs init again, which replaces all five
 * helpers.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

public final class SceneListViewModel_
    extends SceneListViewModel
{

    private Context context;

    private SceneListViewModel_(Context context) {
        this.context = context;
        init();
    }

    public static SceneListViewModel_ getInstance_(Context context) {
        return new SceneListViewModel_(context);
    }

    private void init() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context);
        locationService = LocationService_.getInstance_(context);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context);
        firmwareManager = FirmwareManager_.getInstance_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        init();
    }

}
