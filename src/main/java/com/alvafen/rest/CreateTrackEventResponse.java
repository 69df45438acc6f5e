/*
 * Gson response body for a track-event call whose only content is a credential set in the shared
 * Credentials format.
 */
package com.alvafen.rest;

public class CreateTrackEventResponse {

    private CreateSessionResponse.Credentials credentials;

    public CreateSessionResponse.Credentials getCredentials() {
        return credentials;
    }
}
