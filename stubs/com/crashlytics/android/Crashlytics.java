// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, Fabric's crash-report kit), which no
// registry serves. It sends nothing anywhere: it keeps the custom keys and logs what it is given.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    /**
     * The core kit, which holds the keys, the user and the log lines.
     */
    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void logException(Throwable throwable) {
        INSTANCE.core.logException(throwable);
    }
}
