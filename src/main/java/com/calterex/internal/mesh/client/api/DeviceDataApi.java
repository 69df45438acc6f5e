package com.calterex.internal.mesh.client.api;

import com.calterex.internal.mesh.client.rest.RestClient;
import com.calterex.internal.mesh.client.rest.StatusPoller;
import com.calterex.internal.mesh.client.api.endpoint.ApiEndpoints;
import com.calterex.internal.mesh.client.api.model.DataReceivedCallback;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponse;
import com.calterex.internal.mesh.client.api.model.DataSendRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.calterex.internal.mesh.client.api.model.ResultCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that handles the send_data API. May poll the status link returned by the
 * request to retrieve the data received from the device.
 */
public class DeviceDataApi {

    /**
     * Sends a send_data command to a specified device.
     *
     * @param tenantId        the tenant Id value.
     * @param siteId          the site Id value.
     * @param meshId          the mesh Id value.
     * @param deviceId        the device Id value.
     * @param applicationCode the Application Code identifying the client application.
     * @param multiple        optional value of the "multiple" query parameter.
     * @param repeats         optional value of the "repeats" query parameter.
     * @param ack             optional value of the "ack" query parameter.
     * @param dataOctets      the data to send.
     * @param callback        the callback function for the send_data call result.
     * @param dataCallback    the callback for getting the data received from device.
     * @return The request_id of the request sent.
     * @throws ApiException if the Api call fails.
     * @see DataReceivedCallback
     * @see ResultCallback
     */
    public int sendData(String tenantId, String siteId, String meshId, String deviceId, String applicationCode,
                        Integer multiple, Integer repeats, Boolean ack,
                        DataSendRequest dataOctets, final ResultCallback callback, final DataReceivedCallback dataCallback) throws ApiException {

        final RestClient restClient = RestClient.getInstance();

        final String baseurl = ApiEndpoints.getCncUrl();
        String apiPath = "/tenants/{tenant_id}/sites/{site_id}/meshes/{mesh_id}/devices/{device_id}/models/data/messages/send_data"
                .replaceAll("\\{format\\}", "json")
                .replaceAll("\\{" + "tenant_id" + "\\}", restClient.encodeQueryPart(tenantId.toString()))
                .replaceAll("\\{" + "site_id" + "\\}", restClient.encodeQueryPart(siteId.toString()))
                .replaceAll("\\{" + "mesh_id" + "\\}", restClient.encodeQueryPart(meshId.toString()))
                .replaceAll("\\{" + "device_id" + "\\}", restClient.encodeQueryPart(deviceId.toString()));

        // query params
        final Map<String, String> queryParams = new HashMap<String, String>();
        final Map<String, String> headerParams = new HashMap<String, String>();

        if (multiple != null && !"null".equals(multiple.toString()))
            queryParams.put("multiple", multiple.toString());

        if (repeats != null && !"null".equals(repeats.toString()))
            queryParams.put("repeats", repeats.toString());
        if (ack != null && !"null".equals(ack.toString()))
            queryParams.put("ack", ack.toString());

        // header params
        headerParams.put("CsrmeshApplicationCode", applicationCode);

        String[] accepts = {
                "{mediaType=application/vnd.csrmesh.vd07r24+json}".replaceAll("mediaType=", "").replaceAll("\\{", "").replaceAll("\\}", "")
        };
        final String accept = accepts.length > 0 ? accepts[0] : null;
        if (accept != null)
            headerParams.put("Accept", accept);

        // The DataSendRequest goes out as the request body and may be null.
        Object body = dataOctets;

        // flags read by the response callback
        final boolean tempAck = (queryParams != null && queryParams.get("ack") != null && queryParams.get("ack").equals("true"));
        // True whenever ack was given, true or false. Together with tempAck, only ack=false skips
        // data delivery.
        final boolean ackParamValue = queryParams.get("ack") != null;
        // Only a multiple of 2 or more counts as a multiple response; null or 1 gives false.
        final Boolean isMultipleResp = multiple != null && multiple > 1;

        int requestId = restClient.sendRequest(baseurl, apiPath, "POST", queryParams, body, headerParams,
                accept, new RestClient.ResponseCallback() {

                    @Override
                    public void onResponse(RestClient.Response response) throws ApiException {

                        ErrorResponse errResponseBody = null;

                        if (response.jsonBody != null) {
                            errResponseBody = (ErrorResponse) RestClient.parseBody(response.jsonBody, "ErrorResponse", ErrorResponse.class);
                        }

                        // Codes other than 200 and 202 go only to the result callback. The data
                        // callback is not called.
                        if (response.statusCode != 200 && response.statusCode != 202) {
                            if (callback != null) {
                                callback.onResult(response.statusCode, response.requestId, errResponseBody);
                            }
                        } else {
                            /*
                             * With an ack parameter other than "true" only the result is reported.
                             * Otherwise a 202 response is followed up by polling its status link,
                             * and a 200 response carries the received data directly.
                             */
                            if (!ackParamValue || tempAck) {
                                // A 202 reports success to the result callback first. The data
                                // arrives later through dataCallback, once the status link is
                                // polled.
                                if (response.statusCode == 202) {
                                    if (callback != null) {
                                        callback.onResult(0, response.requestId, errResponseBody);
                                    }
                                    // The link comes from the raw body, not jsonBody.
                                    final ResponseLink link = (ResponseLink) RestClient.parseBody(response.body, "", ResponseLink.class);
                                    // An inner class may capture only final or effectively final
                                    // locals. errResponseBody is assigned twice, so a final copy
                                    // is captured instead.
                                    final ErrorResponse errorResponseCopy = errResponseBody;
                                    // The poller gets the same header map, so polls carry the
                                    // application code and Accept header.
                                    StatusPoller.getInstance().submit(restClient,
                                            baseurl,
                                            accept,
                                            headerParams,
                                            isMultipleResp,
                                            link,
                                            response.requestId,
                                            new RestClient.ResponseCallback() {
                                                @Override
                                                public void onResponse(RestClient.Response subResponse) throws ApiException {

                                                    // Only a 200 poll result is parsed. Any other code
                                                    // reaches dataCallback with a null response and that
                                                    // code.
                                                    if (subResponse.statusCode == 200) {
                                                        DataReceivedResponse resp = (DataReceivedResponse) RestClient.parseBody(subResponse.body, "", DataReceivedResponse.class);
                                                        if (dataCallback != null) {
                                                            // The error body passed on is the one from the first
                                                            // response, not from the poll.
                                                            dataCallback.onDataReceived(resp, 0, subResponse.requestId, errorResponseCopy);
                                                        }
                                                    } else {
                                                        if (dataCallback != null) {
                                                            dataCallback.onDataReceived(null, subResponse.statusCode, subResponse.requestId, errorResponseCopy);
                                                        }
                                                    }
                                                }
                                            });
                                    // The result callback has already run once for this request.
                                    return;
                                }

                                // A direct 200 delivers data through dataCallback only; the result
                                // callback is never called in this case.
                                if (response.statusCode == 200) {
                                    DataReceivedResponse resp = (DataReceivedResponse) RestClient.parseBody(response.body, "", DataReceivedResponse.class);
                                    if (dataCallback != null) {
                                        dataCallback.onDataReceived(resp, 0, response.requestId, errResponseBody);
                                    }
                                    return;
                                }
                            } else {
                                // With ack=false, success is reported for both 200 and 202, and no
                                // data is fetched.
                                if (callback != null) {
                                    callback.onResult(0, response.requestId, errResponseBody);
                                }
                            }
                        }
                    }
                });
        // The id returns before any callback has run.
        return requestId;
    }

}
