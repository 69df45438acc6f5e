/*
 * Concrete view model built from a Context. getInstance_ returns a new instance on every call, and
 * construction fills the inherited application, session, location service and permissions manager
 * references from their own getInstance_ providers. rebind swaps the Context and repeats the same
 * wiring.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.PermissionsManager_;

public final class ControllersListFragmentViewModel_ extends ControllersListFragmentViewModel {

    private Context context;

    private ControllersListFragmentViewModel_(Context context) {
        this.context = context;
        init_();
    }

    public static ControllersListFragmentViewModel_ getInstance_(Context context) {
        return new ControllersListFragmentViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context);
        locationService = LocationService_.getInstance_(context);
        permissionsManager = PermissionsManager_.getInstance_(context);
    }

    public void rebind(Context context) {
        this.context = context;
        init_();
    }

}
