package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.rest.RestClient;

/**
 * Client of the cloud mesh API; its requests go through the shared {@link RestClient}.
 */
public class MeshApiClient {

    private final RestClient restClient = RestClient.getInstance();
}
