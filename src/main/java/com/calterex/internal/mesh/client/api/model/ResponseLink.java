package com.calterex.internal.mesh.client.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * URL for future data get request.
 *
 */
public class ResponseLink {


    /**
     * status_url.
     */
    private String statusUrl = null;

    /**
     * Getter for the status url.
     *
     * @return the status url.
     */
    @JsonProperty("status_url")
    public String getStatusUrl() {
        // Returns null when no status URL was set; DeviceDataApi passes the parsed link straight
        // to the poller.
        return statusUrl;
    }


    @Override
    public String toString() {
        return "class ResponseLink {\n" +
                "  status_url: " + this.statusUrl + "\n" +
                "}\n";
    }
}
