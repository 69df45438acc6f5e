package com.calterex.internal.mesh.client.rest;

import com.calterex.internal.mesh.client.api.ApiException;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RestClient contains the actual implementation of the REST API.
 */
public class RestClient {


    /**
     * Response class contains the response body as String and the associated status of a REST
     * invocation.
     */
    public static class Response {
        public Integer statusCode;
        public String body;
        public Integer requestId;
        public String jsonBody;
    }


    /**
     * ResponseCallback can be used to listen to the response from a REST invocation.
     */
    public interface ResponseCallback {
        public void onResponse(Response response) throws ApiException;
    }

    private static RestClient instance = new RestClient();
    private static Integer requestCounter = 0;
    private static Set<Integer> activeRequestIds = new HashSet<Integer>();
    private Map<String, String> defaultHeaders = new HashMap<String, String>();
    private boolean cancelled=false;

    public static RestClient getInstance() {
        return instance;
    }

    private static Integer nextRequestId() {
        return ++requestCounter;
    }

    private static Integer allocateRequestId() {
        Integer requestId = nextRequestId();
        RestClient.activeRequestIds.add(requestId);
        return requestId;
    }

    private static void releaseRequestId(Integer requestId) {
        RestClient.activeRequestIds.remove(requestId);
    }

    /**
     * Parse a JSON string and return it as a List if javaType is 'List',
     * otherwise as an object of elementType.
     */
    public static Object parseBody(String json, String javaType, Class elementType) throws ApiException {
        try {
            if ("List".equals(javaType)) {
                CollectionType javaTypeObject = JsonMapper.getMapper().getTypeFactory().constructCollectionType(List.class, elementType);
                return (List) JsonMapper.getMapper().readValue(json, javaTypeObject);
            } else if (String.class.equals(elementType)) {
                if (json != null && json.startsWith("\"") && json.endsWith("\"") && (json.length() > 1)) {
                    return json.substring(1, json.length() - 1);
                }
                return json;
            } else {
                return JsonMapper.getMapper().readValue(json, elementType);
            }
        } catch (IOException e) {
            throw new ApiException(500, e.getMessage());
        }
    }

    public static String toJson(Object object) throws ApiException {
        if (object != null) {
            try {
                return JsonMapper.getMapper().writeValueAsString(object);
            } catch (Exception e) {
                throw new ApiException(500, e.getMessage());
            }
        } else {
            return null;
        }
    }

    /**
     * Send REST requests with the given parameters. The results are returned via a ResponseCallback.
     *
     * @param host          REST server address.
     * @param path          REST path.
     * @param method        REST method.
     * @param queryParams   REST query string parameters.
     * @param body          REST body.
     * @return the id allocated to the request
     */
    public int sendRequest(String host,
                           String path,
                           String method,
                           Map<String, String> queryParams,
                           Object body,
                           Map<String, String> headerParams,
                           String contentType,
                           final ResponseCallback callback) throws ApiException {
        StringBuilder querySb = new StringBuilder();
        for (String queryParamName : queryParams.keySet()) {
            String value = queryParams.get(queryParamName);
            if (value != null) {
                if (querySb.toString().length() == 0) {
                    querySb.append("?");
                } else {
                    querySb.append("&");
                }
                querySb.append(encodeQueryPart(queryParamName));
                querySb.append("=");
                querySb.append(encodeQueryPart(value));
            }
        }
        String url = host + path + querySb.toString();

        // Local HashMap to be manipulated
        Map<String, String> allHeaderParams = new HashMap<String, String>();

        // Add header param
        for (String headerParamsKey : headerParams.keySet()) {
            allHeaderParams.put(headerParamsKey, (String) headerParams.get(headerParamsKey));
        }

        // Add default headers
        for (String defaultHeaderName : this.defaultHeaders.keySet()) {
            if (!headerParams.containsKey(defaultHeaderName)) {
                allHeaderParams.put(defaultHeaderName, this.defaultHeaders.get(defaultHeaderName));
            }
        }

        Integer requestId = -1;
        try {
            HttpAsyncTask task = new HttpAsyncTask();
            requestId = allocateRequestId();
            task.execute(host, url, method, contentType, allHeaderParams, (Object) body, new ResponseCallback() {
                @Override
                public void onResponse(Response response) throws ApiException {
                    System.out.print("Response received " + response);
                    releaseRequestId(response.requestId);
                    callback.onResponse(response);
                }
            }, requestId);
        } catch (Exception e) {
            throw new ApiException(500, e.getMessage());
        }
        return requestId;
    }

    public String encodeQueryPart(String queryParameter) {
        // Query parts are passed through unencoded.
        return queryParameter;
    }
}
