/*
 * Holds at most one wake lock, in a static field. acquire releases any lock already held before
 * taking a new one, and release drops it.
 */
package name.zalrilin.name.utils;

import android.content.Context;
import android.os.PowerManager;

/** One process-wide wake lock, held while a push is handed on. */
public abstract class WakeLocker {

	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null) wakeLock.release();
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Turns the screen fully on, wakes the device when acquired and keeps the screen on
		// briefly after release. There is no timeout, so the lock holds until release is called.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "zalrilin:WakeLock");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null) wakeLock.release();
		wakeLock = null;
	}
}
