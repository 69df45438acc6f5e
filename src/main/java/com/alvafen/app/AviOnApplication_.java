package com.alvafen.app;

import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.rating.AppDataCollector_;
import com.alvafen.util.PermissionsHelper_;

/**
 * The manifest's Application. It keeps the static instance and wires the beans by hand before
 * AviOnApplication.onCreate runs.
 */
public final class AviOnApplication_
    extends AviOnApplication
{

    private static AviOnApplication INSTANCE_;

    public static AviOnApplication getInstance() {
        return INSTANCE_;
    }

    /**
     * The instance is set before init_, so beans built there that ask for the application get
     * this one.
     */
    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        uncaughtHandler = AviOnUncaughtHandler_.getInstance_(this);
        appDataCollector = AppDataCollector_.getInstance_(this);
        permissionsHelper = PermissionsHelper_.getInstance_(this);
        session = AviOnSession_.getInstance_(this);
        locationService = LocationService_.getInstance_(this);
    }

}
