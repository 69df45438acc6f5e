package com.calterex.internal.mesh.client.api.model;

/**
 * Base callback function to receive data from the device.
 */
public interface DataReceivedCallback {
    /**
     * Method called when a response received.
     * If the statusCode is 0 the api call returned successfully, else an error occurred.
     *
     * @param response     the received data status, or null on failure.
     * @param statusCode   the request status code.
     * @param requestId    the request ID of the API call.
     * @param errorMessage the parsed error body, if any.
     */
    void onDataReceived(DataReceivedResponse response, int statusCode, int requestId, ErrorResponse errorMessage);
}
