/*
 * Tests the Profile screen, opened the way the tab host opens it: a new intent with "activity" 2
 * and a "target_id" puts a Profile on HomeGroup. open signs in only once per test and waits for
 * the user's own address, which map routes start from. It then waits for the network list adapter
 * and clears earlier starts, so started() returns only what the profile launches. Tests check the
 * shown fields, the view toggle against the backend's "views" pairs, the intents fired by contact
 * rows, page swipes, network lists and item viewers.
 */
package name.zalrilin.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static name.zalrilin.app.HomeTest.rows;
import static name.zalrilin.app.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user's profile, opened in the Home tab as the tab host does. */
public class ProfileTest extends AppCase {

	/**
	 * Set by the first open call and reused by later ones, so a test signs in only once.
	 */
	ActivityController<TabHostManager> host;

	Profile open(String targetId) {
		if (host == null) {
			host = signIn("anna@example.com", "anna123");
			// The map route needs the user's address in the preferences, so opening waits until it
			// is stored.
			await(() -> app.getSharedPreferences("zalrilin_prefs", 0).getString("user_address", null) != null);
		}
		host.newIntent(new Intent(app, TabHostManager.class).putExtra("activity", 2).putExtra("target_id", targetId));
		Profile profile = (Profile) HomeGroup.group.getCurrentActivity();
		await(() -> ((ListView) profile.findViewById(R.id.profileNetworkList)).getAdapter() != null);
		settle();
		forgetStarted();
		return profile;
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Looks for the pair [viewer, viewed] in the backend's serialised "views" array.
	 */
	boolean views(String viewer, String viewed) throws Exception {
		return backend.store().getJSONArray("views").toString().contains("[\"" + viewer + "\",\"" + viewed + "\"]");
	}

	@Test
	public void profileShowsTheUserAndItsRowsAct() throws Exception {
		Profile caffe = open("3");
		View root = caffe.getWindow().getDecorView();
		assertEquals("Caffe Centrale", text(root, R.id.profileUserName));
		assertEquals("Coffee bar", text(root, R.id.profileUserJob));
		assertEquals("Rome, Italy", text(root, R.id.profileUserCity));
		// A profile with no mobile number or Skype name hides those rows with GONE.
		assertEquals(View.GONE, caffe.findViewById(R.id.profileMobileContainer).getVisibility());
		assertEquals(View.GONE, caffe.findViewById(R.id.profileSkypeContainer).getVisibility());

		// The button reads "Unview" while the pair is stored. Each click toggles the pair in the
		// backend and the label.
		Button view = caffe.findViewById(R.id.profileUserView);
		assertEquals("Unview", view.getText().toString());
		view.performClick();
		await(() -> view.getText().toString().equals("View"));
		assertFalse(views("1", "3"));
		view.performClick();
		await(() -> view.getText().toString().equals("Unview"));
		assertTrue(views("1", "3"));

		caffe.findViewById(R.id.profilePhoneContainer).performClick();
		Intent call = started();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+39 06 3333333", call.getData().toString());

		caffe.findViewById(R.id.profileMapContainer).performClick();
		// The route starts at the signed-in user's stored address and ends at the profile's
		// address, with spaces encoded.
		assertEquals("http://maps.google.com/maps?saddr=Via%20Roma%201,Rome&daddr=Piazza%20Navona%205,Rome", started().getData().toString());
		app.getSharedPreferences("zalrilin_prefs", 0).edit().putString("user_address", "").commit();
		placeDevice(41.9, 12.5);
		caffe.findViewById(R.id.profileMapContainer).performClick();
		// With an empty stored address, the route starts at the device's coordinates instead.
		assertEquals("http://maps.google.com/maps?saddr=41.9,12.5&daddr=Piazza%20Navona%205,Rome", started().getData().toString());

		caffe.findViewById(R.id.profileWifiContainer).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The Wi-Fi row copies the password to the clipboard and confirms this with a toast.
		assertEquals("espresso42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Password saved in memory.", ShadowToast.getTextOfLatestToast());

		caffe.findViewById(R.id.profileWebContainer).performClick();
		// The web row's intent has to be passed back to the tab host, which then shows the browser
		// inside HomeGroup.
		host.newIntent(started());
		InAppBrowser browser = (InAppBrowser) HomeGroup.group.getCurrentActivity();
		assertEquals("http://www.caffecentrale.example", shadowOf((WebView) browser.findViewById(R.id.browserView)).getLastLoadedUrl());
	}

	@Test
	public void swipesLightTheTabOfThePageShown() {
		Profile caffe = open("3");
		android.widget.ViewFlipper pages = caffe.findViewById(R.id.profile_flipper);
		View tabs = caffe.findViewById(R.id.profileProfileButton);
		HomeTest.swipe(tabs, 400, 100);
		assertEquals(2, pages.getDisplayedChild());
		// After each swipe, the button for the shown page uses its big drawable and the other uses
		// its small one.
		assertEquals(R.drawable.profile_network_big, HomeTest.drawable(caffe.findViewById(R.id.profileNetworkButton)));
		assertEquals(R.drawable.profile_advertising_small, HomeTest.drawable(caffe.findViewById(R.id.profileAdvertisingButton)));
		HomeTest.swipe(tabs, 100, 400);
		HomeTest.swipe(tabs, 100, 400);
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(R.drawable.profile_advertising_big, HomeTest.drawable(caffe.findViewById(R.id.profileAdvertisingButton)));
		assertEquals(R.drawable.profile_network_small, HomeTest.drawable(caffe.findViewById(R.id.profileNetworkButton)));
	}

	@Test
	public void skypeNeedsTheSkypeApp() {
		Profile libreria = open("4");
		libreria.findViewById(R.id.profileSkypeContainer).performClick();
		assertEquals("skype:libreria.nova?call", started().getData().toString());
		// The first click produces a "skype:" call address. Once Robolectric requires a matching
		// activity, none resolves, so a toast is shown instead. A profile with no Wi-Fi hides that
		// row.
		shadowOf(app).checkActivities(true);
		libreria.findViewById(R.id.profileSkypeContainer).performClick();
		assertEquals("You need Skype installed to make a call.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, libreria.findViewById(R.id.profileWifiContainer).getVisibility());
	}

	@Test
	public void ownProfileHasNoViewButton() {
		// Opening the signed-in user's own id hides the view button.
		assertEquals(View.GONE, open("1").findViewById(R.id.profileUserView).getVisibility());
	}

	@Test
	public void networkListsOpenProfilesAndHiddenListsSaySo() {
		Profile caffe = open("3");
		ListView network = caffe.findViewById(R.id.profileNetworkList);
		// The network list mixes header rows with user rows. Position 4 is the last user, and
		// clicking it asks the tab host to open that user's profile, id "2".
		assertEquals(java.util.List.of("Viewing", "Anna Rossi|Architect", "Viewers", "Anna Rossi|Architect", "Bruno Bianchi|Photographer"), rows(network));
		network.performItemClick(null, 4, 0);
		Intent next = started();
		assertEquals(2, next.getIntExtra("activity", 0));
		assertEquals("2", next.getStringExtra("target_id"));

		// An empty list shows a "no one" row. A list the user has disabled shows a "disabled" row
		// instead.
		assertEquals(java.util.List.of("Viewing", "This user is viewing no one.", "Viewers", "This user has no viewers."),
				rows(open("6").findViewById(R.id.profileNetworkList)));
		Profile bruno = open("2");
		assertEquals(java.util.List.of("Viewing", "This user disabled viewing.", "Viewers", "This user disabled viewers."),
				rows(bruno.findViewById(R.id.profileNetworkList)));
	}

	@Test
	public void itemsAndCardOpenTheirViewers() {
		Profile caffe = open("3");
		// The item containers fill asynchronously, so the test waits until the menus container has
		// its one child.
		await(() -> ((LinearLayout) caffe.findViewById(R.id.profileMenusC)).getChildCount() == 1);
		LinearLayout flyers = caffe.findViewById(R.id.profileFlyersC);
		assertEquals(1, flyers.getChildCount());
		flyers.getChildAt(0).performClick();
		Intent flyer = started();
		// A flyer opens SinglePageViewer with item_type 7. A menu opens MultiPageViewer with
		// item_type 8. The empty catalogue section hides its header.
		assertEquals(SinglePageViewer.class.getName(), flyer.getComponent().getClassName());
		assertEquals("11", flyer.getStringExtra("item_id"));
		assertEquals(7, flyer.getIntExtra("item_type", 0));
		assertEquals(2, ((LinearLayout) caffe.findViewById(R.id.profileCouponsC)).getChildCount());
		assertEquals(View.GONE, caffe.findViewById(R.id.profileCataloguesH).getVisibility());
		((LinearLayout) caffe.findViewById(R.id.profileMenusC)).getChildAt(0).performClick();
		Intent menu = started();
		assertEquals(MultiPageViewer.class.getName(), menu.getComponent().getClassName());
		assertEquals(8, menu.getIntExtra("item_type", 0));

		LinearLayout adverts = caffe.findViewById(R.id.profileAdvertisingC);
		// This profile has no business-card layout. Its advertising child 1 is an image that
		// starts a viewer for item "3".
		assertTrue(adverts.getChildAt(1) instanceof ImageView);
		assertEquals(null, caffe.findViewById(R.id.bcardLayout));
		assertEquals(View.VISIBLE, caffe.findViewById(R.id.profileFlyersH).getVisibility());
		adverts.getChildAt(1).performClick();
		assertEquals("3", started().getStringExtra("item_id"));

		Profile libreria = open("4");
		assertEquals("Libreria Nova", text(libreria.getWindow().getDecorView(), R.id.bcardProfileUsername));
		// This profile shows a business card, which opens BCardViewer with the profile's own id as
		// item_id.
		libreria.findViewById(R.id.bcardLayout).performClick();
		Intent card = started();
		assertEquals(BCardViewer.class.getName(), card.getComponent().getClassName());
		assertEquals("4", card.getStringExtra("item_id"));
	}
}
