package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for sending data to the router.
 */
public class DataSendRequest {

    /**
     * The data octets to send.
     */
    private List<Integer> dataOctets = new ArrayList<Integer>();

    /**
     * Setter for the data octets.
     * @param dataOctets The data octets.
     */
    public void setDataOctets(List<Integer> dataOctets) {
        // Stores the given list itself, with no copy, so later changes by the caller show in this
        // request. Null is kept as given.
        this.dataOctets = dataOctets;
    }


    @Override
    public String toString() {
        return "class DataSendRequest {\n" +
                "  DataOctets: " + this.dataOctets + "\n" +
                "}\n";
    }
}
