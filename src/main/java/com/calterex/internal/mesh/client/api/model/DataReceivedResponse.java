package com.calterex.internal.mesh.client.api.model;

/**
 * The response data for the data received event.
 */
public class DataReceivedResponse {


    /**
     * Data Received status.
     */
    public enum ReceivedState {
        /**
         * Pending and Completed are the only states; status stays null until set.
         */
        Pending,
        Completed,
    }

    private ReceivedState status = null;

    /**
     * The status url.
     */
    private String statusUrl = null;


    @Override
    public String toString() {
        // The label reads "status_url", though the field is statusUrl.
        return "class DataReceivedResponse {\n" +
                "  status: " + this.status + "\n" +
                "  status_url: " + this.statusUrl + "\n" +
                "}\n";
    }
}
