/*
 * Static helpers that write, read, check and remove typed values in one private preferences file
 * named after the application's package. Every call looks the file up again through the
 * application singleton, so that instance must exist before any use. Each write opens its own
 * editor and commits one key.
 */
package com.alvafen.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvafen.app.AviOnApplication;

public final class SharedPreferencesUtils {
    
    public static void savePreference(final String preferenceName, final String value) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putString(preferenceName, value);
        // commit writes synchronously on the calling thread, and its boolean success result is
        // ignored here.
        editor.commit();
    }

    /**
     * A null Boolean throws NullPointerException on unboxing, and the Integer, Long and Float
     * overloads behave the same way.
     */
    public static void savePreference(final String preferenceName, final Boolean value) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(preferenceName, value.booleanValue());
        editor.commit();
    }

    public static void savePreference(final String preferenceName, final Integer value) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putInt(preferenceName, value.intValue());
        editor.commit();
    }
    
    public static void savePreference(final String preferenceName, final Long value) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putLong(preferenceName, value.longValue());
        editor.commit();
    }

    public static void savePreference(final String preferenceName, final Float value) {
        final SharedPreferences.Editor editor = getEditor();
        editor.putFloat(preferenceName, value.floatValue());
        editor.commit();
    }
    
    /**
     * The static type of the default picks the overload, so a bare null default is ambiguous among
     * the boxed overloads and does not compile.
     */
    public static String loadPreference(final String prefName, final String defaultValue) {
        return getSharedPreferences().getString(prefName, defaultValue);
    }

    public static String loadPreference(final String prefName) {
        // Returns null when the key is absent.
        return getSharedPreferences().getString(prefName, null);
    }

    public static Boolean loadPreference(final String prefName, final Boolean defaultValue) {
        // A key stored with a different type makes SharedPreferences throw ClassCastException, and
        // a null default throws NullPointerException.
        return Boolean.valueOf(getSharedPreferences().getBoolean(prefName, defaultValue.booleanValue()));
    }
    
    public static Long loadPreference(final String prefName, final Long defaultValue) {
        return Long.valueOf(getSharedPreferences().getLong(prefName, defaultValue.longValue()));
    }

    public static Integer loadPreference(final String prefName, final Integer defaultValue) {
        return Integer.valueOf(getSharedPreferences().getInt(prefName, defaultValue.intValue()));
    }
    
    public static Float loadPreference(final String prefName, final Float defaultValue) {
        return Float.valueOf(getSharedPreferences().getFloat(prefName, defaultValue.floatValue()));
    }
    
    public static boolean hasPreference(final String prefName) {
        return getSharedPreferences().contains(prefName);
    }
    
    public static void removePreference(final String prefName) {
        final SharedPreferences.Editor editor = getEditor();
        editor.remove(prefName);
        editor.commit();
    }
    
    private static SharedPreferences.Editor getEditor() {
        return getSharedPreferences().edit();
    }
    
    private static SharedPreferences getSharedPreferences() {
        final AviOnApplication application = AviOnApplication.getInstance();
        // MODE_PRIVATE limits the file to this app, and the package name serves as the file name.
        return application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);
    }
}
