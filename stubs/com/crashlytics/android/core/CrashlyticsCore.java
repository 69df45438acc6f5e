// Stand-in for Crashlytics' core kit (com.crashlytics.android.core.CrashlyticsCore), which no registry
// serves. Keys and the user e-mail are kept in memory; log lines and exceptions go to logcat.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    private final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private volatile String userEmail;

    public void setString(String key, String value) {
        keys.put(key, value);
    }

    public void setInt(String key, int value) {
        keys.put(key, Integer.toString(value));
    }

    public void setLong(String key, long value) {
        keys.put(key, Long.toString(value));
    }

    public void setUserEmail(String email) {
        userEmail = email;
    }

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public void logException(Throwable throwable) {
        Log.w(TAG, "Non-fatal exception, keys " + keys + ", user " + userEmail, throwable);
    }
}
