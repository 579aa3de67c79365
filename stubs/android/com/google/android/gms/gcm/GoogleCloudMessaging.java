// Stand-in for Google Play services' GoogleCloudMessaging: push is a service that can't be had
// here. register() hands back a new registration id and keeps it for this app.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Contacts no server, unlike the library, and stores the id through GCMRegistrar.
	 */
	public String register(String... senderIds) throws IOException {
		String regId = "APA91-" + senderIds[0].hashCode() + "-" + UUID.randomUUID();
		GCMRegistrar.setRegistrationId(context, regId);
		return regId;
	}
}
