/*
 * Reads the DB_VERSION entry from the application's manifest meta-data, or returns 0 when the
 * package information cannot be found.
 */
package com.alvafen.persistence;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alvafen.app.AviOnApplication;

public class PersistenceUtils {
    public static int getDBVersion() {
        ApplicationInfo ai = null;
        try {
            ai = AviOnApplication.getInstance().getPackageManager().
                    getApplicationInfo(AviOnApplication.getInstance().getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
        Bundle bundle = ai.metaData;
        // The meta-data must be present and must hold DB_VERSION as an integer for this cast to
        // succeed.
        return (Integer) bundle.get("DB_VERSION");
    }
}
