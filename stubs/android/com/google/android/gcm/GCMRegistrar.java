// Stand-in for Google's GCM client library (com.google.android.gcm): push is a service that can't
// be had here. It keeps this app's registration id and its registered-on-server flag.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	/**
	 * Does nothing; the library throws when the device can't use GCM.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		// No app-version check, unlike the library.
		return prefs(context).getString("regId", "");
	}

	/** Kept when the GCM host hands this app an id. */
	public static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString("regId", regId).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}

	public static void onDestroy(Context context) {
	}
}
