package com.alvafen.domain;

import com.google.common.base.l;
import com.google.common.base.o;
import com.google.common.collect.al;
import com.google.common.collect.ao;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Locations {
    @Expose
    private List<Location> locations = ao.a();

    public l<Location> find(final int aviId) {
        return al.c(locations, new o<Location>() {
            @Override
            public boolean apply(Location input) {
                return input.getAviId() == aviId;
            }
        });
    }

    public void add(Location location) {
        locations.add(location);
    }

    public void remove(Location location) {
        locations.remove(location);
    }

    /**
     * Swaps in the given object at the position of an equal element. It does nothing if no element
     * is equal and never adds one.
     */
    public void update(Location location) {
        if (locations.contains(location)) {
            locations.set(locations.indexOf(location), location);
        }
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Location getCurrentLocation() {
        return al.b(locations, (Location) null);
    }
}
