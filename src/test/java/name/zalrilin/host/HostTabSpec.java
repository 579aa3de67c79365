/*
 * Holds no @Implementation methods, so every TabSpec method runs its platform code unshadowed.
 */
package name.zalrilin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host setup: lets the platform's own TabHost.TabSpec run instead of Robolectric's fake. */
@Implements(TabHost.TabSpec.class)
public class HostTabSpec {
	public HostTabSpec() {
	}
}
