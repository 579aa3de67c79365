/*
 * Shadows Activity so getParent falls back to the real activity's mParent field when Robolectric's
 * own parent is null, letting activities started inside an ActivityGroup reach their group.
 */
package name.zalrilin.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host setup: an activity run by a group (LocalActivityManager) has that group as its parent. */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
