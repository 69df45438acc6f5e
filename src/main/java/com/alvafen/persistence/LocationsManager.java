/*
 * Application-wide cache of Locations over the storage in Manager. Reads load from storage when
 * the list is empty. Each add, override or remove checks the aviId against the cache, then saves
 * the whole collection. load replaces the cache, puts an empty Locations in place of missing data
 * and posts FetchLocationEvent every time.
 */
package com.alvafen.persistence;

import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.domain.Location;
import com.alvafen.domain.Locations;
import com.alvafen.event.EventManager;
import com.google.common.base.Optional;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class LocationsManager extends Manager<Locations> {

    public LocationsManager() {
        super(Locations.class);
    }

    private Locations locations = new Locations();
    private EventManager eventManager = new EventManager();

    public Location getCurrentLocation() {
        if (isEmpty()) {
            load();
        }
        // do we need a "if its null" here?
        return locations.getCurrentLocation();
    }

    public Location getCurrentLocationCopy() {
        // Reads storage through super.load without replacing the cache or posting an event.
        Locations stored = super.load();
        return stored != null ? stored.getCurrentLocation() : null;
    }

    public List<Location> getLocations() {
        return locations.getLocations();
    }

    /**
     * Because an empty list triggers a reload, empty storage makes every getCurrentLocation or
     * addLocation call reload and post an event.
     */
    public boolean isEmpty(){
        return locations.getLocations().isEmpty();
    }

    /**
     * Searches only the cache and never loads.
     */
    public Optional<Location> findLocation(int locationID){
        return locations.find(locationID);
    }

    public void overrideLocation(Location location){
        if(findLocation(location.getAviId()).isPresent()){
            locations.update(location);
            save(locations);
        }
    }

    public void addLocation(Location location){
        if (isEmpty()) {
            // Loading first lets the duplicate check see stored locations; an aviId already
            // present is ignored.
            load();
        }
        if(!findLocation(location.getAviId()).isPresent()){
            locations.add(location);
            save(locations);
        }
    }

    public void updateLocation(Location location){
        if(findLocation(location.getAviId()).isPresent()){
            // FIXME: make sure you've always the latest version of the location
            save(locations);
        }
    }

    public void removeLocation(Location location){
        if(findLocation(location.getAviId()).isPresent()) {
            locations.remove(location);
            save(locations);
        }
    }


    @Override
    public Locations load() {
        this.locations = super.load();
        this.locations = this.locations != null ? this.locations : new Locations();
        eventManager.post(new FetchLocationEvent());
        return locations;
    }

    public void save() {
        // An empty collection is never written here; purge clears storage.
        if(!isEmpty()) {
            save(this.locations);
        }
    }

    public void purge(){
        this.locations = new Locations();
        super.remove();
    }

}
