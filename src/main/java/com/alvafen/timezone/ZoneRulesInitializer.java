/*
 * Loads time-zone rules from a bundled asset and registers them with the threetenbp
 * ZoneRulesProvider, so that only the first call does the work. The Application overload simply
 * forwards to the Context version.
 */
package com.alvafen.timezone;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.threeten.bp.zone.TzdbZoneRulesProvider;
import org.threeten.bp.zone.ZoneRulesProvider;

public final class ZoneRulesInitializer {

    private static final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Loads time zone data from the app's assets and registers it, once.
     */
    public static void initialize(Context application) {
        // The flag is set before loading starts, so a later call returns at once even if this load
        // fails and throws.
        if (initialized.getAndSet(true)) {
            return;
        }

        InputStream is = null;
        TzdbZoneRulesProvider loader;
        try {
            is = application.getAssets().open("org/threeten/bp/TZDB.dat");
            loader = new TzdbZoneRulesProvider(is);
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked exception, so startup stops here.
            throw new IllegalStateException("TZDB.dat missing from assets.", e);
        } finally {
            // The stream is closed whether or not building the provider succeeded.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        ZoneRulesProvider.registerProvider(loader);
    }

    /**
     * Loads time zone data from the app's assets and registers it, once.
     */
    public static void initialize(Application application) {
        initialize(((Context) application));
    }

}
