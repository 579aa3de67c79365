/*
 * Robolectric swaps in a fixed false for isSdkSandboxActivityIntent, so LocalActivityManager's
 * check always sees an ordinary intent; isInAndroidSdk = false because the class is hidden from
 * the public SDK.
 */
package name.zalrilin.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host setup: LocalActivityManager's SDK-sandbox check, which the JVM host can't answer. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class HostSdkSandbox {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
