package com.calterex.internal.mesh.client.api.model;

/**
 * Bean for updating the tenant info with the new data.
 *
 */
public class UpdateTenantInfoRequest {

    /**
     * Possible values for the state of the tenant.
     */
    public enum UpdateTenantState {
        /**
         * Adds deleted, which CreateTenantState lacks, so only an update can set a tenant to
         * deleted.
         */
        active,
        inactive,
        deleted ,
    }

    /**
     * the tenant name.
     */
    private String name = null;

    private UpdateTenantState state = null;


    @Override
    public String toString() {
        return "class UpdateTenantInfoRequest {\n" +
                "  name: " + this.name + "\n" +
                "  state: " + this.state + "\n" +
                "}\n";
    }
}
