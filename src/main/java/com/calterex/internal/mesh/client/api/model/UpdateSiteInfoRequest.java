package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean for updating the info of a site.
 */
public class UpdateSiteInfoRequest {

    /**
     * Possible states of the site.
     */
    public enum UpdateSiteState {
        /**
         * Unlike CreateSiteState, this enum adds deleted, so an update can mark a site deleted
         * while a create cannot.
         */
        active,
        inactive,
        deleted,
    }

    /**
     * The name of the site.
     */
    private String name = null;

    private UpdateSiteState state = null;

    /**
     * List of SiteInfoObject.
     */
    private List<SiteInfoObject> meshes = new ArrayList<SiteInfoObject>();



    @Override
    public String toString() {
        return "class UpdateSiteInfoRequest {\n" +
                "  name: " + this.name + "\n" +
                "  state: " + this.state + "\n" +
                "  meshes: " + this.meshes + "\n" +
                "}\n";
    }
}
