/*
 * Holds the user's locations, finding one by aviId, adding, removing or replacing it in place. The
 * first location in the list serves as the current one.
 */
package com.alvafen.domain;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Locations {
    @Expose
    private List<Location> locations = Lists.newArrayList();

    public Optional<Location> find(final int aviId) {
        return Iterables.tryFind(locations, new Predicate<Location>() {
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
     * Replaces the first element equal to the argument at its index; absent locations are not
     * added.
     */
    public void update(Location location) {
        if (locations.contains(location)) {
            locations.set(locations.indexOf(location), location);
        }
    }

    public List<Location> getLocations() {
        return locations;
    }

    /**
     * Returns null when the list is empty.
     */
    public Location getCurrentLocation() {
        return Iterables.getFirst(locations, (Location) null);
    }
}
