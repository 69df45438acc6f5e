/*
 * Gson response body for user creation that combines the new user's id, the current location, the
 * location action list, a credential set and a last-update timestamp. It uses the User and
 * Credentials types from CreateSessionResponse and LocationAction from PushChangesResponse. It
 * therefore reads the same JSON shape as a session response, plus a user object.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CreateUserResponse {
    private CreateSessionResponse.User user;

    /**
     * Both primitive fields here stay 0 when their keys are absent.
     */
    @SerializedName("current_location")
    private int currentLocation;

    private List<PushChangesResponse.LocationAction> locations;

    private CreateSessionResponse.Credentials credentials;

    @SerializedName("updated_at")
    private long lastUpdate;

    public CreateSessionResponse.User getUser() {
        return this.user;
    }

    public int getCurrentLocation() {
        return this.currentLocation;
    }

    public List<PushChangesResponse.LocationAction> getLocations() {
        return locations;
    }

    public CreateSessionResponse.Credentials getCredentials(){
        return credentials;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    /**
     * Credentials is the only field with a setter, so it can be replaced after parsing.
     */
    public void setCredentials(CreateSessionResponse.Credentials credentials) {
        this.credentials = credentials;
    }
}
