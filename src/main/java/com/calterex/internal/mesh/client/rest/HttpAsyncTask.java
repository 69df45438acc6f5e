/*
 * Runs one HTTP request on an AsyncTask background thread and reports the outcome through a
 * RestClient.ResponseCallback rather than a return value. executeRequest unpacks eight positional
 * arguments. setupSsl builds a connection manager whose HTTPS trust falls back from the system CAs
 * to the ApiEndpoints certificates. createHttpClient uses that manager only when such certificates
 * exist. The request is built per method, its status and body are copied into a
 * RestClient.Response, and I/O or API failures are mapped to synthetic status codes. setupSsl must
 * run before createHttpClient, because the connection manager field passes between them.
 */
package com.calterex.internal.mesh.client.rest;

import android.os.AsyncTask;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.endpoint.ApiEndpoints;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Class to manage HTTP/HTTPS Request and Responses.
 */
public class HttpAsyncTask extends AsyncTask<Object, Object, Object> {

    /**
     * Written by setupSsl and read by createHttpClient for the same request. It stays at its
     * previous value, or null, if setupSsl throws before its last step.
     */
    private ClientConnectionManager connectionManager;

    @Override
    protected Object doInBackground(Object... args) {
        // The value returned is always null; the actual outcome goes to the callback inside
        // executeRequest.
        return executeRequest(args);
    }

    /**
     * The argument order must match the execute call in RestClient.sendRequest: host, full url,
     * method, content type, header map, body, callback, request id. A value of another type at any
     * position fails its cast here.
     */
    protected Void executeRequest(Object... args) {
        String host = (String) args[0];
        String url = (String) args[1];
        String method = (String) args[2];
        String contentType = (String) args[3];
        HashMap<String, String> headerParams = (HashMap<String, String>) args[4];
        Object body = args[5];
        final RestClient.ResponseCallback callback = (RestClient.ResponseCallback) args[6];
        final Integer requestId = (Integer) args[7];


        // Must precede createHttpClient, which reads the connection manager this call stores.
        setupSsl();
        HttpClient httpclient = createHttpClient(host);
        DebugLog.debug("HttpAsyncTask", " === Details of request field ===");
        DebugLog.debug("HttpAsyncTask", "Host : " + host);
        DebugLog.debug("HttpAsyncTask", "Url : " + url);
        DebugLog.debug("HttpAsyncTask", "HttpMethod : " + method);
        DebugLog.debug("HttpAsyncTask", "ContentType : " + contentType);
        // Only header names are logged; their values stay out of the log.
        DebugLog.debug("HttpAsyncTask", "Headers : " + headerParams.keySet());
        HttpResponse response = null;
        try {
            // Method names are matched exactly and case-sensitively against five values. Each
            // branch copies the header map last, so a caller header can replace an Accept or
            // Content-Type header set earlier in that branch.
            if ("GET".equals(method)) {
                HttpGet httpGet = new HttpGet(url);
                // GET carries no body, so the content type is sent as Accept instead of
                // Content-Type.
                httpGet.addHeader("Accept", contentType);
                Set<String> headerParamsSet = headerParams.keySet();
                for (String headerParamsKey : headerParamsSet) {
                    httpGet.setHeader(headerParamsKey, (String) headerParams.get(headerParamsKey));
                }

                response = httpclient.execute(httpGet);
            } else if ("POST".equals(method)) {
                HttpPost httpPost = new HttpPost(url);
                // The body is serialized with RestClient.toJson and sent as UTF-8, and
                // Content-Type is set only when there is a body. A serialization failure throws
                // ApiException, which the second catch reports as status 500.
                if (body != null) {
                    DebugLog.debug("HttpAsyncTask", "Body : " + body);
                    httpPost.setHeader("Content-Type", contentType);
                    httpPost.setEntity(new StringEntity(RestClient.toJson(body), "UTF-8"));
                }
                Set<String> headerParamsSet = headerParams.keySet();
                for (String headerParamsKey : headerParamsSet) {
                    httpPost.setHeader(headerParamsKey, (String) headerParams.get(headerParamsKey));
                }

                response = httpclient.execute(httpPost);
            } else if ("PUT".equals(method)) {
                HttpPut httpPut = new HttpPut(url);
                if (body != null) {
                    DebugLog.debug("HttpAsyncTask", "Body : " + body);
                    httpPut.setHeader("Content-Type", contentType);
                    httpPut.setEntity(new StringEntity(RestClient.toJson(body), "UTF-8"));
                }
                Set<String> headerParamsSet = headerParams.keySet();
                for (String headerParamsKey : headerParamsSet) {
                    httpPut.setHeader(headerParamsKey, (String) headerParams.get(headerParamsKey));
                }

                response = httpclient.execute(httpPut);
            } else if ("DELETE".equals(method)) {
                HttpDelete httpDelete = new HttpDelete(url);
                Set<String> headerParamsSet = headerParams.keySet();
                for (String headerParamsKey : headerParamsSet) {
                    httpDelete.setHeader(headerParamsKey, (String) headerParams.get(headerParamsKey));
                }

                response = httpclient.execute(httpDelete);
            } else if ("PATCH".equals(method)) {
                // PatchRequest reuses the POST entity handling but reports PATCH as its method.
                PatchRequest httpPatch = new PatchRequest(url);
                if (body != null) {
                    DebugLog.debug("HttpAsyncTask", "Body : " + body);
                    httpPatch.setHeader("Content-Type", contentType);
                    httpPatch.setEntity(new StringEntity(RestClient.toJson(body), "UTF-8"));
                }
                Set<String> headerParamsSet = headerParams.keySet();
                for (String headerParamsKey : headerParamsSet) {
                    httpPatch.setHeader(headerParamsKey, (String) headerParams.get(headerParamsKey));
                }
                response = httpclient.execute(httpPatch);
            }

            int status = response.getStatusLine().getStatusCode();
            RestClient.Response r = new RestClient.Response();
            r.statusCode = status;
            r.requestId = requestId;

            DebugLog.debug("HttpAsyncTask", "Response received status : " + status);
            // 204 No Content gets an empty body without reading an entity.
            if (status == 204) {
                r.body = "";
            } else if (status >= 200 && status < 300) {
                if (response.getEntity() != null) {
                    String result = EntityUtils.toString(response.getEntity());
                    r.body = result;
                }
            } else {
                // For status codes outside 2xx, body stays unset. The entity text goes into
                // jsonBody only when its Content-Type contains "json" in any case, e.g.
                // "application/json; charset=utf-8"; consumeContent then releases the stream. A
                // response with no entity gets body "no data".
                if(response.getEntity()!=null) {
                    HttpEntity responseEntity = response.getEntity();
                    if (responseEntity.getContentType() != null && responseEntity.getContentType().getValue() != null) {
                        String contentTypeValue = responseEntity.getContentType().getValue();
                        if (contentTypeValue != null) {
                            if (contentTypeValue.toLowerCase().contains("json")) {
                                r.jsonBody = EntityUtils.toString(responseEntity);
                            } else {
                                r.jsonBody = null;
                            }
                        }
                    }
                    responseEntity.consumeContent();
                }
                else {
                    r.body = "no data";
                }
            }
            // For non-2xx responses that have an entity, body is still null at this point, so the
            // log shows null.
            DebugLog.debug("HttpAsyncTask", "Response received data : " + r.body);

            // The callback runs on the background thread. If it throws ApiException, the catch
            // below calls it a second time with status 500.
            callback.onResponse(r);

        } catch (IOException e) {
            DebugLog.error("HttpAsyncTask", "Exception : " + e);
            RestClient.Response r = new RestClient.Response();
            // I/O failures become statuses: -1003 for an unresolved host, 400 for a malformed URL,
            // 401 for a TLS handshake or peer verification failure, and 500 for anything else. The
            // body is always null.
            if (e instanceof UnknownHostException) {
                //No internet.
                r.statusCode = -1003;
            } else if (e instanceof MalformedURLException) {
                //Bad url
                r.statusCode = 400;
            } else if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
                r.statusCode = 401;
            } else {
                r.statusCode = 500;
            }
            r.body = null;
            r.requestId = requestId;

            // An ApiException from the callback is swallowed here, so the failure report is
            // attempted only once.
            try {
                callback.onResponse(r);
            } catch (ApiException e1) {

            }
        } catch (ApiException e) {
            // Reached when JSON serialization fails or when the callback throws on a normal
            // response. Either way the caller gets a 500 with no body.
            DebugLog.error("HttpAsyncTask", "Exception : " + e);
            RestClient.Response r = new RestClient.Response();
            r.statusCode = 500;
            r.body = null;
            r.requestId = requestId;
            try {
                callback.onResponse(r);
            } catch (ApiException apiException) {
            }
        } finally {
            // Runs on every path. setupSsl builds a new manager on each call, so the next request
            // does not reuse this shut-down one.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }

    /**
     * Only the connect timeout is set (60000 ms, i.e. 60 s), not a read timeout. The custom SSL
     * connection manager is used only when ApiEndpoints holds at least one certificate; otherwise
     * the client gets its default scheme registry.
     */
    private HttpClient createHttpClient(String host) {
        BasicHttpParams params = new BasicHttpParams();
        int timeoutConnection = 60000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        HttpClient httpclient = null;
        if (!ApiEndpoints.getCertificates().isEmpty()) {
            DefaultHttpClient cldefaulthttpclient = new DefaultHttpClient(connectionManager, params);
            httpclient = cldefaulthttpclient;
        } else {
            httpclient = new DefaultHttpClient(params);
        }
        return httpclient;
    }

    // Trusts the system CAs and, as a fallback, the certificates configured in ApiEndpoints.
    private void setupSsl() {

        try {

            // load(null, null) initializes an empty in-memory keystore. Each configured
            // certificate is added under its map key as the alias.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);

            for (Map.Entry<String, X509Certificate> entry : ApiEndpoints.getCertificates().entrySet()) {
                keyStore.setCertificateEntry(entry.getKey(), entry.getValue());
            }

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            // Trusts only the certificates configured in ApiEndpoints.
            final X509TrustManager trustManager = (X509TrustManager) tmf.getTrustManagers()[0];


            String tmfDefaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmfDefault = TrustManagerFactory.getInstance(tmfDefaultAlgorithm);
            tmfDefault.init((KeyStore) null);
            // init with a null keystore yields the platform's default CA trust.
            final X509TrustManager defaultTrustManager = (X509TrustManager) tmfDefault.getTrustManagers()[0];

            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {

                        // The chain is checked against the system CAs first. If that throws, the
                        // configured-certificate manager decides, and its CertificateException
                        // propagates and fails the handshake.
                        @Override
                        public void checkServerTrusted(X509Certificate[] certs, String s)
                                throws CertificateException {
                            try {
                                defaultTrustManager.checkServerTrusted(certs, s);
                            } catch (CertificateException ex) {
                                trustManager.checkServerTrusted(certs, s);
                            }
                        }

                        @Override
                        public void checkClientTrusted(X509Certificate[] certs, String s) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return null;
                        }
                    }
            };

            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is presented, and null randomness
            // selects the default source.
            sslContext.init(null, trustManagers, null);

            // Wraps the JSSE socket factory in Apache's SSLSocketFactory type so the HttpClient
            // scheme registry can use the combined trust manager. Both the layered and the plain
            // createSocket overloads delegate to it.
            final SSLSocketFactory sf = new SSLSocketFactory((KeyStore) null) {

                private javax.net.ssl.SSLSocketFactory delegate = sslContext.getSocketFactory();

                @Override
                public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                    return delegate.createSocket(socket, host, port, autoClose);
                }

                @Override
                public Socket createSocket() throws IOException {
                    return delegate.createSocket();
                }
            };
            // The peer host name is still matched against the certificate using Apache's
            // browser-compatible rule.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            // HTTPS defaults to port 443 through the custom factory; plain HTTP is registered on
            // port 80.
            Scheme httpsScheme = new Scheme("https", sf, 443);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(httpsScheme);
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // SingleClientConnManager holds one connection at a time, which fits the single
            // request each task sends.
            connectionManager = new SingleClientConnManager(new BasicHttpParams(), schemeRegistry);
        } catch (GeneralSecurityException e) {
            DebugLog.error("HttpAsyncTask", "Exception : " + e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
