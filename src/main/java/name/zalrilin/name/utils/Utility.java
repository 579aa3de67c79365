/*
 * Shared helpers: MD5 hex digests, a connectivity check, e-mail validation, user data in the
 * private "zalrilin_prefs" preferences, text and list helpers, bitmap rotation and a broadcast for
 * incoming pushes. All the user-data calls use the same preferences file, so values written by
 * setUserData are read back by getUserData and removed by resetUserData.
 */
package name.zalrilin.name.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Utility {

	/**
	 * Screen codes carried in the "activity" extra: 1 to 4 are HomeGroup's screens, 5 to 13
	 * OtherGroup's children and InAppBrowser's requests.
	 */
	public static final int Home = 1, Profile = 2, WebBrowser = 3, Other = 5, Web = 11;

	public static final String PREFS = "zalrilin_prefs";

	public static String getMD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The digest is read as a positive number, which drops leading zeros. A digest
			// starting with byte 0x0a prints as 31 hex digits, and the loop restores the 32nd.
			// getBytes uses the platform's default charset.
			String hash = new BigInteger(1, md.digest(text.getBytes())).toString(16);
			while (hash.length() < 32) {
				hash = "0" + hash;
			}
			return hash;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String getUserData(Context context, String key) {
		// Returns null when the key was never set.
		return context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getString(key, null);
	}

	public static void setUserData(Context context, String key, String value) {
		// commit writes synchronously, so the value is stored by the time this returns.
		context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static boolean getUserBool(Context context, String key) {
		return context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean(key, false);
	}

	/**
	 * Clears the cached profile (the user_* keys that Home stores); the sign-in keys (user_id,
	 * u_type, logged, e-mail, password, Facebook) stay.
	 */
	public static void resetUserData(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Removals are only recorded in the editor until commit, so the loop reads an unchanged
		// key set.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith("user_") && !key.equals("user_id")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	/** "City, Country"; the country only follows a city, and an empty city gives "". */
	public static String FormatCity(String city, String country) {
		String text = "";
		// A null city is treated like an empty one.
		if (city != null && !city.equals("")) {
			text += city;
			if (country != null && !country.equals(""))
				text += ", " + country;
		}
		return text;
	}

	/** The user's JSON fields as a map, keyed as the server names them ("id_user", "fb", ...). */
	public static Map<String, String> convertJSONUser(JSONObject user) {
		Map<String, String> map = new HashMap<String, String>();
		for (Iterator<String> keys = user.keys(); keys.hasNext();) {
			String key = keys.next();
			// optString turns numbers and booleans into their text.
			map.put(key, user.optString(key));
		}
		return map;
	}

	/** The elements of the first list that the second also holds, in the first list's order. */
	public static <T> List<T> intersection(List<T> first, List<T> second) {
		List<T> common = new ArrayList<T>();
		if (first == null || second == null) return common;
		for (T element : first) {
			// contains compares with equals, and every duplicate in first is kept: [a, a, b] with
			// [a] gives [a, a].
			if (second.contains(element)) common.add(element);
		}
		return common;
	}

	public static Bitmap rotate(Bitmap source, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// createBitmap sizes the result to fit the rotated picture, so 90 degrees on a 100x50
		// bitmap gives 50x100.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/** Tells a running TabHostManager of a push: the message and its type. */
	public static void displayMessage(Context context, String message, String type) {
		Intent intent = new Intent("name.zalrilin.app.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}
}
