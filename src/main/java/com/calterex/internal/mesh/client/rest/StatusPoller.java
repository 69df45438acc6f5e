/*
 * Tracks long-running server operations by repeatedly sending GET requests to a status URL until
 * the server reports completion. submit records a PendingRequest keyed by request id in a map that
 * the response callbacks share, then dispatchRequest sends the GET through RestClient. On a 200
 * whose status field equals Completed, the response goes to the caller and the entry is removed.
 * After ApiEndpoints.getMaxRetries attempts, the entry is removed and the last response is
 * delivered. Otherwise a one-shot daemon Timer dispatches again after
 * ApiEndpoints.getTimeoutMillis. Callbacks and timer tasks run on other threads, so every access
 * to the map synchronizes on it.
 */
package com.calterex.internal.mesh.client.rest;

import android.os.Build;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.endpoint.ApiEndpoints;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class StatusPoller {
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static StatusPoller instance = new StatusPoller();
    private HashMap<Integer, PendingRequest> pendingRequests = null;
    private StatusPoller() {
        synchronized (this) {
            pendingRequests = new HashMap<Integer, PendingRequest>();
        }
    }

    public static StatusPoller getInstance() {
        return instance;
    }

    public void submit(RestClient client, String path, String contentType, Map<String, String> headers,Boolean reportIntermediate, ResponseLink link, Integer requestId, RestClient.ResponseCallback callback) throws ApiException {
        PendingRequest pendingRequest = new PendingRequest();
        pendingRequest.client = client;
        pendingRequest.path = path;
        pendingRequest.contentType = contentType;
        pendingRequest.reportIntermediate = reportIntermediate;

        // Polling starts at the link's status URL; a later response can replace it through its
        // status_url field.
        pendingRequest.url = link.getStatusUrl();


        // Null headers become an empty map, because sendRequest iterates the header map's keys.
        if(headers!=null) {
            pendingRequest.headers = headers;
        }
        else {
            pendingRequest.headers = new HashMap<>();
        }

        if (isEmulator()) {
            pendingRequest.url = pendingRequest.url.replace("http://localhost:", "http://10.0.2.2:");
        }

        pendingRequest.callback = callback;
        pendingRequest.requestId = requestId;
        // The first dispatch counts as attempt 1, so a limit of 3 allows at most 3 GET requests.
        pendingRequest.attempts = 1;
        pendingRequest.lastAttempt = new Date();
        // The entry is stored before dispatch so the callback's lookup by request id can find it.
        synchronized (this.pendingRequests) {
            this.pendingRequests.put(pendingRequest.requestId, pendingRequest);
        }
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {

        }
        this.dispatchRequest(pendingRequest);
    }

    // Polls the status URL until the request completes or the retry limit is reached.
    void dispatchRequest(final PendingRequest pendingRequest) throws ApiException {
        final String contentType = pendingRequest.contentType;
        final Integer requestId = pendingRequest.requestId;

        try {
            DebugLog.verbose("ResponseLinkHandler", "Submitting request url : " + pendingRequest.url);
            DebugLog.verbose("ResponseLinkHandler", "Submitting request headers : " + String.valueOf(pendingRequest.headers));
            DebugLog.verbose("ResponseLinkHandler", "Submitting request content type : " + contentType);
            // The empty host makes the stored URL the whole request URL, with no query parameters
            // and no body. sendRequest allocates its own id, so the callback below resets
            // response.requestId to the poller's id before the caller sees it.
            pendingRequest.client.sendRequest("", pendingRequest.url, "GET", new HashMap<String, String>(), null, pendingRequest.headers, contentType, new RestClient.ResponseCallback() {
                @Override
                public void onResponse(RestClient.Response response) throws ApiException {
                    String statusUrl = null;
                    PendingRequest pendingRequest;
                    synchronized (StatusPoller.this.pendingRequests) {
                        pendingRequest = StatusPoller.this.pendingRequests.get(requestId);
                    }
                    response.requestId = pendingRequest.requestId;
                    DebugLog.verbose("ResponseLinkHandler", "Response received status: " + response.statusCode);
                    DebugLog.verbose("ResponseLinkHandler", "Response received data: " + response.body);
                    boolean pending = true;
                    boolean hasNestedLink = false;
                    // Only a 200 body is parsed. pending stays true unless the "status" field
                    // equals "Completed" ignoring case, so {"status":"completed"} ends polling. A
                    // parse failure throws ApiException (500) back to HttpAsyncTask.
                    if (response.statusCode == 200) {
                        try {
                            JsonNode tree = new ObjectMapper().readTree(response.body);
                            pending = !tree.get("status").asText().equalsIgnoreCase("Completed");
                            JsonNode statusUrlNode = tree.get("status_url");
                            if (statusUrlNode != null) {
                                statusUrl = statusUrlNode.asText();
                            }
                            // hasNestedLink becomes true when any top-level value is a non-empty
                            // object or array, e.g. the "result" in
                            // {"status":"Running","result":{"id":1}}.
                            Iterator<JsonNode> it = tree.iterator();
                            while (it.hasNext()) {
                                JsonNode item = it.next();
                                if (item != null && item.isContainerNode()) {
                                    if (item.size() > 0) {
                                        hasNestedLink = true;
                                        break;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            throw new ApiException(500, e.getMessage());
                        }
                    }

                    // A completed operation is delivered once and its entry removed; no further
                    // retry is scheduled.
                    if (response.statusCode == 200 && !pending) {
                        pendingRequest.callback.onResponse(response);
                        synchronized (StatusPoller.this.pendingRequests) {
                            StatusPoller.this.pendingRequests.remove(requestId);
                        }
                        return;
                    }

                    // Once attempts reach the limit, the entry is removed and the last response is
                    // delivered. Without a non-empty nested value, a 200 becomes 504 and the body
                    // is cleared. For example, with a limit of 5, a fifth "Running" reply reaches
                    // the caller as a 504 with no body.
                    if (pendingRequest.attempts >= ApiEndpoints.getMaxRetries()) {
                        DebugLog.verbose("ResponseLinkHandler", "Max attempt: " + ApiEndpoints.getMaxRetries() + " exceeded");
                        synchronized (StatusPoller.this.pendingRequests) {
                            StatusPoller.this.pendingRequests.remove(requestId);
                        }
                        if (!hasNestedLink) {
                            if (response.statusCode == 200) {
                                response.statusCode = 504;
                            }
                            response.body = null;
                        }
                        pendingRequest.callback.onResponse(response);
                        return;
                    }

                    // With reportIntermediate set, the caller gets every unfinished response as
                    // well, so its callback can run several times per request.
                    if (pendingRequest.reportIntermediate) {
                        pendingRequest.callback.onResponse(response);
                    }
                    if (statusUrl != null) {
                        pendingRequest.url = statusUrl;
                    }
                    // Schedule a retry
                    final Timer retryTimer = new Timer(true);
                    class PollTask extends TimerTask {

                        private PollTask(PendingRequest pendingRequest) {
                            super();
                            this.pendingRequest = pendingRequest;
                        }

                        private PendingRequest pendingRequest = null;

                        @Override
                        public void run() {
                            // Cancelling from inside its own task is allowed; this lets the
                            // timer's thread end after this single run.
                            retryTimer.cancel();
                            Integer temp = pendingRequest.attempts;
                            // The count is raised before dispatch, so it includes the GET about to
                            // be sent.
                            pendingRequest.attempts++;
                            pendingRequest.lastAttempt = new Date();
                            try {
                                DebugLog.verbose("ResponseLinkHandler", "Submitting request url :" + pendingRequest.url + " Attempt : " + String.valueOf(pendingRequest.attempts));
                                StatusPoller.getInstance().dispatchRequest(pendingRequest);
                            } catch (ApiException e) {
                                // The retry could not be sent: the request ends here, and its
                                // caller gets the failure as a 500 response carrying the message.
                                synchronized (StatusPoller.this.pendingRequests) {
                                    StatusPoller.this.pendingRequests.remove(pendingRequest.requestId);
                                }
                                RestClient.Response failure = new RestClient.Response();
                                failure.statusCode = 500;
                                failure.body = e.getMessage();
                                failure.requestId = pendingRequest.requestId;
                                try {
                                    pendingRequest.callback.onResponse(failure);
                                } catch (ApiException ignored) {
                                    // Nothing is left to report it to.
                                }
                            }
                        }
                    }
                    // The wait before each poll comes from ApiEndpoints.getTimeoutMillis.
                    retryTimer.schedule(new PollTask(pendingRequest), ApiEndpoints.getTimeoutMillis());
                }
            });
        } catch (ApiException e) {
            throw e;
        }
    }

    /**
     * Checks Build fields for common emulator signs: fingerprint prefixes, model substrings, brand
     * and device both starting with "generic", or product "google_sdk". Any single match returns
     * true.
     */
    private static boolean isEmulator() {
        boolean emulator = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86");
        if (emulator) {
            return true;
        } else {
            emulator |= Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
            if (emulator) {
                return true;
            }
            return emulator | "google_sdk".equals(Build.PRODUCT);
        }
    }

    /**
     * One record per polled operation. The timer task mutates attempts, lastAttempt and url, and
     * the response callback reads them.
     */
    private static class PendingRequest {
        private String url;
        private String path;
        private String contentType;
        private Map<String, String> headers;
        private RestClient client;
        private Integer attempts;
        private Date lastAttempt;
        private RestClient.ResponseCallback callback;
        private Integer requestId;
        private Boolean reportIntermediate;
    }
}
