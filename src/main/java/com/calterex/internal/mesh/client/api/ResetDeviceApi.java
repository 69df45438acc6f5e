package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.rest.RestClient;
import com.calterex.internal.mesh.client.api.endpoint.ApiEndpoints;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that handles the reset_device API.
 */
public class ResetDeviceApi {

    /**
     * Sends a reset_device command to a specified device.
     * Applies to the config model.
     *
     * @param tenantId        the tenant ID.
     * @param siteId          the site ID.
     * @param meshId          the mesh ID.
     * @param deviceId        the device ID.
     * @param applicationCode Application Code identifying the client application.
     * @param repeats         optional number of repeats, sent as the "repeats" query parameter.
     * @param callback        function to call on this request's result.
     * @return The request_id of the request sent.
     * @throws ApiException if the Api call fails.
     * @see ResultCallback
     */
    public int resetDevice(String tenantId, String siteId, String meshId, String deviceId, String applicationCode,
                           Integer repeats, final ResultCallback callback) throws ApiException {

        RestClient restClient = RestClient.getInstance();

        String baseurl = ApiEndpoints.getCncUrl();
        // Each id is encoded before it replaces its placeholder. A null id throws
        // NullPointerException here, before any request is sent. The path has no {format}
        // placeholder, so that replacement changes nothing.
        String apiPath = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/config/messages/reset_device"
                .replaceAll("\\{format\\}", "json")
                .replaceAll("\\{" + "tenant_id" + "\\}", restClient.encodeQueryPart(tenantId.toString()))
                .replaceAll("\\{" + "site_id" + "\\}", restClient.encodeQueryPart(siteId.toString()))
                .replaceAll("\\{" + "mesh_id" + "\\}", restClient.encodeQueryPart(meshId.toString()))
                .replaceAll("\\{" + "device_id" + "\\}", restClient.encodeQueryPart(deviceId.toString()));

        // query params
        Map<String, String> queryParams = new HashMap<String, String>();
        Map<String, String> headerParams = new HashMap<String, String>();

        // Integer.toString never yields "null", so repeats is left out of the query only when it
        // is null.
        if (repeats != null && !"null".equals(repeats.toString()))
            queryParams.put("repeats", repeats.toString());

        // header params
        headerParams.put("CsrmeshApplicationCode", applicationCode);

        // Stripping the braces and "mediaType=" leaves "application/vnd.csrmesh.vd07r24+json".
        String[] accepts = {
                "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", ""),
        };
        // The array always holds one entry, so accept is never null here.
        String accept = accepts.length > 0 ? accepts[0] : null;
        if (accept != null)
            headerParams.put("Accept", accept);

        // The request id returns at once; the callback runs later with the id the response
        // carries.
        int requestId = restClient.sendRequest(baseurl, apiPath, "POST", queryParams, null, headerParams,
                accept, new RestClient.ResponseCallback() {
                    @Override
                    public void onResponse(RestClient.Response response) throws ApiException {
                        // Parse the error body, if any.
                        ErrorResponse body = null;
                        // The body is parsed on success too, so a successful result may still
                        // carry a non-null ErrorResponse.
                        if (response.jsonBody != null) {
                            body = (ErrorResponse) RestClient.parseBody(response.jsonBody, "ErrorResponse",
                                    ErrorResponse.class);
                        }

                        // Both 200 and 202 count as success and are reported as status 0. Any
                        // other code is passed through unchanged.
                        if (response.statusCode != 200 && response.statusCode != 202) {
                            // The callback is optional; with null, the outcome is dropped.
                            if (callback != null) {
                                callback.onResult(response.statusCode, response.requestId, body);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(0, response.requestId, body);
                            }
                        }

                    }
                });
        return requestId;
    }

}
