/*
 * Writes custom keys and the user email into Crashlytics so crash reports show the last device id,
 * last update time, server URL and Android ID.
 */
package com.alvafen.util;

import com.alvafen.domain.User;
import com.crashlytics.android.Crashlytics;

public class FabricCustomKeys {

	/**
	 * Each string is the key name shown in reports, so editing one changes where later values
	 * appear.
	 */
	private static String CRASHLYTICS_KEY_DEVICE_ID = "Last known device id";
	private static String CRASHLYTICS_KEY_LAST_UPDATE = "Last update time";
	private static String CRASHLYTICS_KEY_SERVER_URL = "Server URL";
	private static String CRASHLYTICS_KEY_ANDROID_ID = "Android ID";

	public static void setAndroidID(String androidID) {
		Crashlytics.getInstance().core.setString(CRASHLYTICS_KEY_ANDROID_ID, androidID);
	}

	public static void setDeviceID(int deviceID) {
		Crashlytics.getInstance().core.setInt(CRASHLYTICS_KEY_DEVICE_ID, deviceID);
	}

	public static void setServerURL(String url) {
		Crashlytics.getInstance().core.setString(CRASHLYTICS_KEY_SERVER_URL, url);
	}

	public static void setLastUpdate(long lastUpdate) {
		Crashlytics.getInstance().core.setLong(FabricCustomKeys.CRASHLYTICS_KEY_LAST_UPDATE, lastUpdate);
	}

	/**
	 * Reads authentication at call time: a signed-in user's email is set, otherwise the email is
	 * cleared with null, so call it again after login or logout.
	 */
	public static void setupEmail() {
		if (User.getInstance().isAuthenticated()) {
			Crashlytics.getInstance().core.setUserEmail(User.getInstance().getEmail());
		} else {
			Crashlytics.getInstance().core.setUserEmail(null);
		}
	}
}
