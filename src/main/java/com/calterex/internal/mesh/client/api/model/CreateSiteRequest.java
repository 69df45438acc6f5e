package com.calterex.internal.mesh.client.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Request data for creating a site.
 */
public class CreateSiteRequest {


    /**
     * Possible states of the site.
     */
    public enum CreateSiteState {
        /**
         * Constant names are lowercase; toString and name() yield them exactly as declared.
         */
        active,
        inactive,
    }

    /**
     * The name of the site.
     */
    private String name = null;

    /**
     * Stays null until set; toString then prints "null".
     */
    private CreateSiteState state = null;

    /**
     * Starts as an empty list, so toString prints "[]" rather than null.
     */
    private List<SiteInfoObject> meshes = new ArrayList<SiteInfoObject>();


    @Override
    public String toString() {
        return "class CreateSiteRequest {\n" +
                "  name: " + this.name + "\n" +
                "  state: " + this.state + "\n" +
                "  meshes: " + this.meshes + "\n" +
                "}\n";
    }
}
