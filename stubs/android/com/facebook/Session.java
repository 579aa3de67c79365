// Stand-in for the Facebook SDK 3 Session: a sign-in service that can't be had here, so no
// session ever opens and getActiveSession() stays null.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {

	private static Session activeSession;

	/**
	 * Always null: nothing here sets it, unlike the SDK's active session.
	 */
	public static Session getActiveSession() {
		return activeSession;
	}

	private SessionState state = SessionState.CLOSED;

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		activeSession = null;
	}
}
