package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The object with the site information.
 */
public class SiteInfoObject {

    /**
     * The mesh id.
     */
    private String meshId = null;

    /**
     * List of gateway uuids.
     */
    private List<String> gatewaysUuid = new ArrayList<String>();


    @Override
    public String toString() {
        // gatewaysUuid starts as an empty list, printed "[]"; meshId starts null, printed "null".
        return "class SiteInfoObject {\n" +
                "  mesh_id: " + this.meshId + "\n" +
                "  gateways_uuid: " + this.gatewaysUuid + "\n" +
                "}\n";
    }
}
