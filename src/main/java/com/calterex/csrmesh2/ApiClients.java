/*
 * Groups two status enums, each with the values active, inactive and deleted, with five private
 * static client and request objects that are created once when the class is loaded.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh.client.api.MeshApiClient;
import com.calterex.internal.mesh.client.api.model.CreateSiteRequest;
import com.calterex.internal.mesh.client.api.model.CreateTenantRequest;
import com.calterex.internal.mesh.client.api.model.UpdateSiteInfoRequest;
import com.calterex.internal.mesh.client.api.model.UpdateTenantInfoRequest;

/**
 * The ApiClients class holds shared instances of the cloud API clients.
 */
public class ApiClients {

    /**
     * Record status values.
     */
    public enum RecordStatus {

        ACTIVE,
        INACTIVE,
        DELETED
    }
    /**
     * Item status values.
     */
    public enum ItemStatus {

        ACTIVE,
        INACTIVE,
        DELETED
    }
    /**
     * Being private static final, these objects are set exactly once during class initialisation
     * and can be reached only from within ApiClients.
     */
    static private final MeshApiClient meshApi = new MeshApiClient();
    static private final CreateTenantRequest groupApi = new CreateTenantRequest();
    static private final UpdateTenantInfoRequest configApi = new UpdateTenantInfoRequest();
    static private final CreateSiteRequest statusApi = new CreateSiteRequest();
    static private final  UpdateSiteInfoRequest stateApi = new UpdateSiteInfoRequest();
}
