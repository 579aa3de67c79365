package name.zalrilin.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setup: lets the platform's own ActivityGroup run instead of Robolectric's fake. */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends ShadowActivity {
}
