package name.zalrilin.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host setup: lets the platform's own TabHost run instead of Robolectric's fake. */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {
}
