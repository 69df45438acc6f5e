/*
 * Gson response body for a session-creation call: a credential set, a last-update timestamp, the
 * current location id and a list of location actions. The nested Credentials type is also used by
 * the other response classes in this package as their credential payload, and User holds only an
 * id. SerializedName maps fields to snake_case JSON keys. Fields without it, such as credentials,
 * locations and role, use the Java field name as the key.
 */
package com.alvafen.rest;

import com.alvafen.domain.Capability;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Set;

public class CreateSessionResponse {

    private Credentials credentials;

    /**
     * Stays 0 when the JSON has no updated_at.
     */
    @SerializedName("updated_at")
    private long lastUpdate;

    /**
     * Stays 0 when the JSON has no current_location.
     */
    @SerializedName("current_location")
    private int currentLocation;

    /**
     * Uses the same action type as PushChangesResponse, so both responses read location entries in
     * one format.
     */
    private List<PushChangesResponse.LocationAction> locations;

    /**
     * The explicit no-argument constructor gives Gson a constructor to instantiate the class with.
     */
    public CreateSessionResponse() {
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public int getCurrentLocation() {
        return currentLocation;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public List<PushChangesResponse.LocationAction> getLocations() {
        return this.locations;
    }

    public void setLocations(List<PushChangesResponse.LocationAction> locations) {
        this.locations = locations;
    }

    /**
     * Tokens, role, capabilities and verification state returned by the server; the same type is
     * embedded in the other responses of this package.
     */
    public class Credentials {

        /**
         * Kept as the raw JSON string; no date parsing happens in this class.
         */
        @SerializedName("expiration_date")
        private String expirationDate;

        @SerializedName("refresh_token")
        private String refreshToken;

        @SerializedName("auth_token")
        private String authToken;

        /**
         * Has no SerializedName, so it is read from the JSON key "role".
         */
        private com.alvafen.domain.Credentials.Role role;

        /**
         * When parsed through the Gson from AvionHttpMessageConverter, each element goes through
         * the Capability adapter registered there.
         */
        @SerializedName("capabilities")
        private Set<Capability> capabilities;

        @SerializedName("email_verification")
        private com.alvafen.domain.Credentials.Verification emailVerification;

        /**
         * Primitive field, so a missing key leaves it false.
         */
        @SerializedName("email_verified")
        private boolean emailVerified;

        @SerializedName("phone_verification")
        private com.alvafen.domain.Credentials.Verification phoneVerification;

        @SerializedName("phone_verified")
        private boolean phoneVerified;

        public String getAuthToken() {
            return authToken;
        }

        public void setAuthToken(String authToken) {
            this.authToken = authToken;
        }

        public String getRefreshToken() {
            return refreshToken;
        }

        public void setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
        }

        public String getExpirationDate() {
            return expirationDate;
        }

        public void setExpirationDate(String expirationDate) {
            this.expirationDate = expirationDate;
        }

        public com.alvafen.domain.Credentials.Role getRole() {
            return role;
        }

        public void setRole(com.alvafen.domain.Credentials.Role role) {
            this.role = role;
        }

        public Set<Capability> getCapabilities() {
            return capabilities;
        }

        public void setCapabilities(Set<Capability> capabilities) {
            this.capabilities = capabilities;
        }

        public boolean getEmailVerified() {
            return this.emailVerified;
        }

        /**
         * The Boolean argument is unboxed into the primitive field, so it must not be null.
         */
        public void setEmailVerified(Boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public com.alvafen.domain.Credentials.Verification getEmailVerification() {
            return this.emailVerification;
        }

        public void setEmailVerification(com.alvafen.domain.Credentials.Verification emailVerification) {
            this.emailVerification = emailVerification;
        }

        public boolean isPhoneVerified() {
            return this.phoneVerified;
        }

        /**
         * As with setEmailVerified, the argument is unboxed and must not be null.
         */
        public void setPhoneVerified(Boolean phoneVerified) {
            this.phoneVerified = phoneVerified;
        }

        public com.alvafen.domain.Credentials.Verification getPhoneVerification() {
            return this.phoneVerification;
        }

        public void setPhoneVerification(com.alvafen.domain.Credentials.Verification phoneVerification) {
            this.phoneVerification = phoneVerification;
        }
    }

    /**
     * Helper class that contains the user's id
     */
    public class User {
        /**
         * Stays 0 when the JSON has no id.
         */
        private int id;

        public int getId() {
            return id;
        }
    }
}
