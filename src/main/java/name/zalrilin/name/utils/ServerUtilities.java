/*
 * Posts the stored user id, the push registration id and HttpRequest's hash to a backend page,
 * then reads the "code" field of the reply. register marks the device as registered on the server
 * only when the reply code is "1000". unregister always clears that mark, whatever the reply.
 */
package name.zalrilin.name.utils;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import name.zalrilin.app.HttpRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/** Tells the backend which push id reaches the signed-in user's device. */
public final class ServerUtilities {

	static final String SERVER_URL = "http://www.cardapp.example/app_php/";

	public static void register(Context context, String regId) {
		if (post(context, "mob_gcm_register.php", regId)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	public static void unregister(Context context, String regId) {
		post(context, "mob_gcm_unregister.php", regId);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	private static boolean post(Context context, String page, String regId) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
		nvp.add(new BasicNameValuePair("app_id", Utility.getUserData(context, "user_id")));
		nvp.add(new BasicNameValuePair("app_regid", regId));
		nvp.add(new BasicNameValuePair("hash_app", HttpRequest.hash_code));
		try {
			// A reply that is not JSON, or has no "code" field, counts as failure.
			return new JSONObject(HttpRequest.Set(SERVER_URL + page, nvp)).getString("code").equals("1000");
		} catch (JSONException e) {
			return false;
		}
	}
}
