/*
 * Singleton HTTP request factory that sets fixed connect and read timeouts and stamps every
 * connection it prepares with an Accept header for a vendor JSON media type and a
 * device-description header. The device header is built lazily on the first prepared connection,
 * because it needs the injected context, which is assigned only after construction. After that the
 * same string is reused for every later connection.
 */
package com.alvafen.rest;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.alvafen.app.AviOnApplication;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

@EBean(scope = EBean.Scope.Singleton)
public class AviOnRequestFactory extends SimpleClientHttpRequestFactory {

    /**
     * Assigned after the constructor has run, so it is null inside the constructor and is read
     * only from prepareConnection.
     */
    @RootContext
    protected Context context;

    private String ANDROID_ID;
    private String ANDROID_VERSION = Build.VERSION.RELEASE;
    private String ANDROID_MODEL = Build.MODEL;
    private String BRANDING = "; avi-on";
    /**
     * Null until the first connection is prepared; its null check is the flag that the one-time
     * build has not happened yet.
     */
    private String DEVICE_DATA_HEADER;

    public AviOnRequestFactory() {
        // Both values are in milliseconds: 15 s to connect and 25 s to read.
        setConnectTimeout(15 * 1000);
        setReadTimeout(25 * 1000);
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        super.prepareConnection(connection, httpMethod);
        connection.setRequestProperty("Accept", "application/vnd.avi-on.v2+json");
        // The ID lookup and the branding check run only for the first connection, so a branding
        // change after that does not alter the header.
        if (DEVICE_DATA_HEADER == null) {
            ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (AviOnApplication.isHaloBranding()) {
                BRANDING = "; halo";
            }
            // Produces "<android id>; Android/<release>; <model>; <app version name>" followed by
            // the branding suffix, each part separated by "; ".
            DEVICE_DATA_HEADER = new StringBuilder().append(ANDROID_ID)
                    .append("; Android/").append(ANDROID_VERSION)
                    .append("; ").append(ANDROID_MODEL)
                    .append("; ").append(AviOnApplication.getInstance().getVersionName()).append(BRANDING).toString();
        }

        connection.setRequestProperty("X-Mobile-App-User-Agent", DEVICE_DATA_HEADER);
    }


}
