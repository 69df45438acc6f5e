/*
 * Base for view models. It gives subclasses the application, the session and the location service,
 * plus a lazily made copy of the location for edits. Edits go to the copy. saveChanges hands the
 * copy to the session and clears the field, while cleanChanges discards edits by taking a fresh
 * copy.
 */
package com.alvafen.app.common;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.LocationService.LocationService;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.domain.Location;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public abstract class ViewModel {

    @App
    protected AviOnApplication application;
    @Bean
    protected AviOnSession session;
    @Bean
    protected LocationService locationService;

    protected Location getCurrentLocation() {
        return session.getCurrentLocation();
    }

    protected Location copyLocation = null;
    /**
     * The copy is made on first call and reused until saveChanges clears it or cleanChanges
     * replaces it.
     */
    protected Location getCurrentLocationCopy(){
        if(copyLocation == null){
            copyLocation = session.getLocationsCopy();
        }
        return copyLocation;
    }

    protected BluetoothLeService getBLEService() {
        return application.getBLEService();
    }

    protected ChangesService getChangesService() {
        return application.getChangesService();
    }

    /**
     * Final, so every subclass persists through the session in the same way.
     */
    public final void save() {
        session.save();
    }

    public void cleanChanges(){
        copyLocation = session.getLocationsCopy();
    }

    public void saveChanges(){
        session.setLocation(copyLocation);
        copyLocation = null;
    }

}
