/*
 * Static build and endpoint settings: a prefix, partner and account page addresses, a background
 * disconnect timeout, server and radar base addresses, and fixed version values. serverURL returns
 * the same base address as API_URL.
 */
package com.alvafen.app;

import com.alvafen.BuildConfig;

public class Environment {

    static public final String PREFIX = "PRD";

    static public final String CTA_CONTROLLERS_URL = "http://www.partner.example/controllers";

    static public final String RAB_LINK_INFO =
        "http://www.partner.example/resources/about-the-internet-access-bridge.pdf";

    static public final String UPGRADE_LINK =
        "http://www.partner.example/resources/premium-features.pdf";

    static public final String FORGOT_URL = "https://myaccount.vendor.example/forgot";

    /**
     * Taken from BuildConfig, so the build configuration sets it, not this class.
     */
    static public final Integer TIMEOUT_DISCONNECT_BACKGROUND = BuildConfig.TIMEOUT_DISCONNECT_BACKGROUND;

    static public boolean production() {
        return "productionPartner".equals("production");
    }

    static public String serverURL() {
    	String url =  "https://api.vendor.example";
        return url;
    }

    static public int versionCode() {
    	int versionCode = 70;
        return versionCode;
    }

    static public String versionName() {
        return "1.8.2";
    }

    static public final String API_URL = "https://api.vendor.example";
    static public final String RADAR_URL = "https://radar.vendor.example";
}
