// Stand-in for the Facebook SDK 3 SessionState (sign-in service stand-in).
package com.facebook;

public enum SessionState {
	/**
	 * The SDK also has created, opening and failed states.
	 */
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
