package name.zalrilin.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host setup: lets the platform's own TabActivity run instead of Robolectric's fake. */
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowActivity {
}
