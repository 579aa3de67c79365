/*
 * Tests navigation between screens. TabHostManager.newIntent with "activity" 3 and request codes
 * 10 to 13 makes HomeGroup's browser load one address per code. MapBrowser turns a place into a
 * map address. OtherGroup picks its child activity from the "activity" extra and forwards extras
 * to it. Back leads to the tab host's activity 1 and does not close the tab host or Login.
 * HomeGroup.group is a static reference, read after each newIntent to reach the screen that is now
 * shown.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browsers, OtherGroup's children and Back. */
public class NavigationTest extends AppCase {

	/**
	 * Reads the last URL handed to the browser's WebView through its Robolectric shadow.
	 */
	String loaded(Activity browser) {
		return shadowOf((WebView) browser.findViewById(R.id.browserView)).getLastLoadedUrl();
	}

	@Test
	public void browserLoadsTheAddressOfEachRequest() {
		String[] urls = {"http://m.facebook.com/?rdr#!/profile.php?_user=me", "http://me",
				"http://mobile.twitter.com/me", "http://touch.www.linkedin.com/profile/view?id=me"};
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		// Request code r loads urls[r - 10], each built from request_id "me". For example, 12
		// gives the third address.
		for (int request = 10; request <= 13; request++) {
			host.newIntent(new Intent(app, TabHostManager.class).putExtra("activity", 3).putExtra("request", request).putExtra("request_id", "me"));
			assertEquals(urls[request - 10], loaded(HomeGroup.group.getCurrentActivity()));
		}
		Intent place = new Intent(app, MapBrowser.class).putExtra("user_info", "Via Po 10, Turin");
		// The place text is encoded: spaces become %20 and the comma becomes %2C.
		assertEquals("http://maps.google.com/maps?q=Via%20Po%2010%2C%20Turin", loaded(Robolectric.buildActivity(MapBrowser.class, place).setup().get()));
	}

	@Test
	public void otherGroupShowsTheChildItsExtraNames() {
		// No sign-in happens here, so the static user id and item lists are set by hand. The lists
		// are reset every round, so each child starts from empty lists.
		TabHostManager.user_id = "1";
		String[] children = {"Other", "SmallApps", "A4Apps", "A4Apps", "A4Apps", "SmallApps", "BCardViewer", "SinglePageViewer", "MultiPageViewer"};
		for (int activity = 5; activity <= 13; activity++) {
			TabHostManager.bcards = new java.util.ArrayList<>();
			TabHostManager.flyers = TabHostManager.coupons = TabHostManager.menus = TabHostManager.catalogues = new java.util.ArrayList<>();
			Intent intent = new Intent(app, OtherGroup.class).putExtra("activity", activity).putExtra("item_pos", -1)
					.putExtra("item_id", "31").putExtra("item_type", 8).putExtra("request", true);
			OtherGroup group = Robolectric.buildActivity(OtherGroup.class, intent).setup().get();
			Activity child = group.getCurrentActivity();
			// The child's class is children[activity - 5]. For example, activity 7 maps to index
			// 2, "A4Apps".
			assertEquals("activity " + activity, children[activity - 5], child.getClass().getSimpleName());
			if (activity >= 11) {
				// Activities 11 and up receive item_pos and item_id, 12 and up also receive
				// item_type, and 11 alone receives request. Activities 6 to 10 receive their own
				// number as "type".
				assertEquals(-1, child.getIntent().getIntExtra("item_pos", 0));
				assertEquals("31", child.getIntent().getStringExtra("item_id"));
			}
			if (activity >= 12) assertEquals(8, child.getIntent().getIntExtra("item_type", 0));
			if (activity == 11) assertTrue(child.getIntent().getBooleanExtra("request", false));
			if (activity >= 6 && activity <= 10) assertEquals(activity, child.getIntent().getIntExtra("type", 0));
		}
	}

	@Test
	public void backLeadsHome() {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		host.newIntent(new Intent(app, TabHostManager.class).putExtra("activity", 2).putExtra("target_id", "3"));
		assertTrue(HomeGroup.group.getCurrentActivity() instanceof Profile);
		// Back on a Profile opened from Home returns to Home inside the same group.
		HomeGroup.group.onBackPressed();
		assertTrue(HomeGroup.group.getCurrentActivity() instanceof Home);

		forgetStarted();
		// Tab 2 is left out because the Profile check above already covers it. For every other
		// tab, Back starts TabHostManager with "activity" 1. For OtherGroup, the Back press goes
		// to its current child.
		for (int tab : new int[] {0, 1, 3, 4}) {
			host.get().getTabHost().setCurrentTab(tab);
			Activity screen = host.get().getCurrentActivity();
			if (screen instanceof OtherGroup) screen = ((OtherGroup) screen).getCurrentActivity();
			screen.onBackPressed();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(screen.getClass().getSimpleName(), TabHostManager.class.getName(), next.getComponent().getClassName());
			assertEquals(1, next.getIntExtra("activity", 0));
		}
		Intent viewer = new Intent(app, BCardViewer.class).putExtra("item_pos", 0);
		Robolectric.buildActivity(BCardViewer.class, viewer).setup().get().onBackPressed();
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("activity", 0));

		// Back on the tab host does not finish it.
		host.get().onBackPressed();
		assertFalse(host.get().isFinishing());
		// With "logged" false, Login shows the form instead of signing in. Back on that form
		// neither finishes it nor starts anything.
		app.getSharedPreferences("zalrilin_prefs", 0).edit().putBoolean("logged", false).commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.onBackPressed();
		assertFalse(login.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
