/*
 * Gson response body for a locations sync: the current location id, a last-update timestamp, a
 * credential set and a list of location changes in the LocationAction format.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LocationsChangeResponse {
    @SerializedName("current_location")
    private int currentLocation;

    @SerializedName("updated_at")
    private long lastUpdate;

    private CreateSessionResponse.Credentials credentials;

    private List<PushChangesResponse.LocationAction> changes;

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }

    public int getCurrentLocation() {
        return currentLocation;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public List<PushChangesResponse.LocationAction> getChanges() {
        return changes;
    }

    /**
     * True only when the list is non-null and has at least one entry, so a missing changes key and
     * an empty array both give false.
     */
    public boolean hasChanges() {
        return getChanges() != null && getChanges().size() > 0;
    }
}
