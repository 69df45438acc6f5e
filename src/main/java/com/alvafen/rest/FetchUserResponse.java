/*
 * Gson response body for fetching a user: a top-level credential set and a User with first and
 * last name, a marketing-email flag and its own nested credentials.
 */
package com.alvafen.rest;

import com.google.gson.annotations.SerializedName;

public class FetchUserResponse {
    private CreateSessionResponse.Credentials credentials;
    private User user;

    public User getUser() {
        return user;
    }

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }

    /**
     * These fields have no getters, so only Gson's reflection writes them; the object itself is
     * reached through getUser.
     */
    public class User {
        private CreateSessionResponse.Credentials credentials;

        @SerializedName("first_name")
        private String firstName;

        @SerializedName("last_name")
        private String lastName;

        @SerializedName("marketing_emails")
        private boolean marketingEmails;
    }
}
