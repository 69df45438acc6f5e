package com.calterex.internal.mesh.client.api.model;

/**
 * Base callback function to receive the result of a query.
 */
public interface ResultCallback {
    /**
     * Method called when a response received.
     * If the statusCode is 0 the api call returned successfully, else an error occurred.
     *
     * @param statusCode   the request status code.
     * @param requestId    the request ID of the API call.
     * @param errorMessage the parsed error body, if any.
     */
    void onResult(int statusCode, int requestId, ErrorResponse errorMessage);
}
