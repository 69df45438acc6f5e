package com.calterex.internal.mesh.client.api.model;

/**
 * Request data for creating a new tenant.
 */
public class CreateTenantRequest {

    /**
     * The state of the tenant.
     */
    public enum CreateTenantState {
        /**
         * Tenant is active.
         */
        active,
        /**
         * Tenant is not active.
         */
        inactive,
    }

    /**
     * The name of the tenant.
     */
    private String name = null;

    /**
     * Tenant status.
     */
    private CreateTenantState state = null;

    /**
     * Prints each field on its own indented line.
     */
    @Override
    public String toString() {
        // Unset fields print as "null", since both start null.
        return "class CreateTenantRequest {\n" +
                "  name: " + this.name + "\n" +
                "  state: " + this.state + "\n" +
                "}\n";
    }
}
