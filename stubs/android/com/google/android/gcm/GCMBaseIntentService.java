// Stand-in for Google's GCM client library (com.google.android.gcm): push is a service that can't
// be had here. It dispatches the intents a GCM host delivers: RECEIVE (from the sender id it was
// built with) to onMessage, REGISTRATION to onRegistered, onUnregistered or onError.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	private final List<String> senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = Arrays.asList(senderIds);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected void onDeletedMessages(Context context, int total) {
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * Releases no wake lock, unlike the library, whose onHandleIntent frees the one
	 * runIntentInService took.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (unregistered != null) {
				String old = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, old);
			} else if (error != null) {
				// Every error goes to onError; the library sends SERVICE_NOT_AVAILABLE to
				// onRecoverableError and retries.
				onError(context, error);
			}
		} else if (ACTION_RECEIVE.equals(intent.getAction()) && senderIds.contains(intent.getStringExtra("from"))) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
			} else {
				onMessage(context, intent);
			}
		}
	}
}
