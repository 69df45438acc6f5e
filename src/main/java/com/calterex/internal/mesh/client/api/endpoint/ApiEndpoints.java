/*
 * Holds static endpoint settings shared by the whole process: the cnc and config base URLs, a
 * certificate map keyed by string, a retry count and a timeout. getCncUrl supplies the base URL
 * that the request classes prepend to their paths.
 */
package com.calterex.internal.mesh.client.api.endpoint;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Class to setup the servers endpoints.
 */
public class ApiEndpoints {

    /**
     * The cnc url.
     */
    private static String cncUrl = "http://null/csrmesh/cnc";

    /**
     * The default cncUrl is these parts joined as protocol "://" host, prefix, path.
     */
    private static String cncProtocol = "http";
    private static String cncHost = "null";
    private static String cncPrefix = "";
    private static String cncPath = "/csrmesh/cnc";

    /**
     * The Config url.
     */
    private static String configUrl = "http://null/csrmesh/config";

    private static String configProtocol = "http";
    private static String configHost = "null";
    private static String configPrefix = "";
    private static String configPath = "/csrmesh/config";

    private static HashMap<String, X509Certificate> certificates = new HashMap<String, X509Certificate>();

    private static Integer maxRetries = 5;

    /**
     * 12000 ms is 12 seconds.
     */
    private static Integer timeoutMillis = 12000;

    /**
     * Get the cnc url.
     *
     * @return the cnc url.
     */
    public static String getCncUrl() {
        return cncUrl;
    }


    public static Integer getTimeoutMillis() {
        return timeoutMillis;
    }

    public static Integer getMaxRetries() {
        return maxRetries;
    }

    /**
     * Returns the shared map itself, so any change a caller makes is seen by every other caller.
     */
    public static HashMap<String, X509Certificate> getCertificates() {
        return certificates;
    }


}
