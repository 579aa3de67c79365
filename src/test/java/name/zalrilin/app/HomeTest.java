/*
 * Exercises the home screen inside the tab host after a sign-in. It covers the profile header, the
 * updates, viewers and viewing lists, the flipper that pages between them, and the screens that
 * tapped rows open. Static helpers read a text view, flatten a list adapter into rows of first
 * line and optional second line, fetch Home from the group's activity manager and read the
 * resource a drawable came from; other test classes reuse them. Loads run in the background, so
 * each test waits on the tab host's loaded flags before it reads a list.
 */
package name.zalrilin.app;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, profiles, search and the in-app browser, as the tab host joins them. */
public class HomeTest extends AppCase {

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Each row becomes firstLine, or firstLine|secondLine when there is a second line; a list
		// with no adapter yields an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Item item = (Item) adapter.getItem(i);
			rows.add(item.firstLine + (item.secondLine != null ? "|" + item.secondLine : ""));
		}
		return rows;
	}

	Home home() {
		// Looks Home up by its id in the group rather than taking the current activity, so it
		// still works while a profile is in front.
		return (Home) HomeGroup.group.getLocalActivityManager().getActivity("Home");
	}

	static int drawable(ImageView view) {
		// Lets tests compare shown images by the resource id they were created from.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeHeaderShowsTheProfileAndCachesIt() {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		// The header fills asynchronously, so the test waits for a non-empty name before it checks
		// the texts and the cached user_name preference.
		await(() -> text(home().getWindow().getDecorView(), R.id.homeProfileName).length() > 0);
		View header = home().getWindow().getDecorView();
		assertEquals("Anna Rossi", text(header, R.id.homeProfileName));
		assertEquals("Architect", text(header, R.id.homeProfileJob));
		assertEquals("Rome, Italy", text(header, R.id.homeProfileCity));
		assertEquals(R.drawable.edit_user_profileimage, drawable(header.findViewById(R.id.homeProfileImage).findViewById(R.id.image)));
		// Only tabs 0, 1, 3 and 4 are checked for being enabled.
		for (int tab : new int[] {0, 1, 3, 4}) assertTrue(host.get().getTabWidget().getChildTabViewAt(tab).isEnabled());
		assertEquals("Anna Rossi", app.getSharedPreferences("zalrilin_prefs", 0).getString("user_name", null));

		// Going back within the group must leave Home showing the cached name.
		HomeGroup.group.onBackPressed();
		assertEquals("Anna Rossi", text(home().getWindow().getDecorView(), R.id.homeProfileName));
	}

	static void swipe(View v, float fromX, float toX) {
		// Sends down, one move at the midpoint and up at the same height, 20 ms apart; a swipe
		// from 400 to 100 goes 300 pixels left.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void updateLoadsLeaveNoDialogOpen() {
		signIn("anna@example.com", "anna123");
		await(() -> TabHostManager.loadedUpdates);
		// Two update broadcasts in a row; the wait passes only once loading is done and no dialog
		// shown along the way is still showing.
		app.sendBroadcast(new Intent("com.zalrilin.name.ASYNC_UPDATES"));
		app.sendBroadcast(new Intent("com.zalrilin.name.ASYNC_UPDATES"));
		await(() -> TabHostManager.loadedUpdates && org.robolectric.shadows.ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));
	}

	@Test
	public void homeListsShowUpdatesViewersAndViewing() throws Exception {
		// The update seeded before sign-in adds a second "now viewing you" row, so that text
		// appears twice among the nine expected rows.
		backend.store().getJSONArray("updates").put(new org.json.JSONObject("{user:'1',type:'2',target:'4',date:'2026-11-10 10:00:00'}"));
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		await(() -> TabHostManager.loadedUpdates && home() != null);
		View root = home().getWindow().getDecorView();
		List<String> updates = rows(root.findViewById(R.id.updatesList));
		assertEquals(List.of("Libreria Nova is now viewing you: |Libreria Nova", "You have received a new menu: |Lunch menu",
				"You have received a new coupon: |Free coffee", "You have received a new cat: |Winter catalogue",
				"You have received a new flyer: |Breakfast offer", "You have received a new bcard: |Bruno Bianchi",
				"Caffe Centrale changed bcard: |Caffe Centrale", "Libreria Nova is now viewing you: |Libreria Nova",
				"You are now viewing: |Bruno Bianchi"), updates);
		// Row 1 takes its icon from the first page of the menu, while the bcard row and the
		// viewing-you row use bundled drawables.
		ListAdapter ups = ((ListView) root.findViewById(R.id.updatesList)).getAdapter();
		assertEquals("http://www.cardnet.example/upload/3/menus/31/image0.jpg", ((Item) ups.getItem(1)).iconUrl);
		assertEquals(R.drawable.default_bcard_icon, ((Item) ups.getItem(5)).icon);
		assertEquals(R.drawable.edit_user_profileimage, ((Item) ups.getItem(7)).icon);
		assertEquals(List.of("Bruno Bianchi|Photographer", "Caffe Centrale|Coffee bar", "Libreria Nova|Bookshop"), rows(root.findViewById(R.id.homeViewersList)));
		assertEquals(List.of("Bruno Bianchi|Photographer", "Caffe Centrale|Coffee bar"), rows(root.findViewById(R.id.homeViewingList)));

		ViewFlipper pages = root.findViewById(R.id.home_flipper);
		// The viewers button shows page 1 and enlarges its own image; a left swipe moves on to
		// page 2, and two right swipes return to page 0.
		root.findViewById(R.id.homeViewersButton).performClick();
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(R.drawable.flipper_viewers_big, drawable(root.findViewById(R.id.homeViewersButton)));
		swipe(pages, 400, 100);
		assertEquals(2, pages.getDisplayedChild());
		assertEquals(R.drawable.flipper_viewing_big, drawable(root.findViewById(R.id.homeViewingButton)));
		swipe(pages, 100, 400);
		swipe(pages, 100, 400);
		assertEquals(0, pages.getDisplayedChild());
		assertEquals(R.drawable.flipper_update_big, drawable(root.findViewById(R.id.homeUpdateButton)));

		// A newer update is stored and the refresh menu item must reload the list, giving ten rows
		// with the new one on top.
		backend.store().getJSONArray("updates").put(new org.json.JSONObject("{user:'1',type:'1',target:'3',date:'2026-11-11 10:00:00'}"));
		host.get().onOptionsItemSelected(new RoboMenuItem(R.id.homeMenuRefresh));
		await(() -> rows(home().findViewById(R.id.updatesList)).size() == 10);
		assertEquals("You are now viewing: |Caffe Centrale", rows(home().findViewById(R.id.updatesList)).get(0));
	}

	@Test
	public void emptyListsSaySo() {
		signIn("libreria@example.com", "libro123");
		await(() -> TabHostManager.loadedUpdates && TabHostManager.loadedViewers && home() != null);
		View root = home().getWindow().getDecorView();
		// A user with no updates or viewers gets a single placeholder row in each list instead of
		// an empty list.
		assertEquals(List.of("You don't have updates."), rows(root.findViewById(R.id.updatesList)));
		assertEquals(List.of("You don't have viewers."), rows(root.findViewById(R.id.homeViewersList)));
		assertEquals(List.of("Anna Rossi|Architect"), rows(root.findViewById(R.id.homeViewingList)));
	}

	/** Hands what the screen started to the running tab host, as its launch mode does. */
	Intent toHost(ActivityController<TabHostManager> host) {
		// The next started intent must target the tab host; newIntent delivers it to the same host
		// instance, and settle lets the screen it opens load.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(TabHostManager.class.getName(), next.getComponent().getClassName());
		host.newIntent(next);
		settle();
		return next;
	}

	@Test
	public void tappedRowsOpenTheirScreens() throws Exception {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		await(() -> TabHostManager.loadedUpdates && TabHostManager.loadedBCards && TabHostManager.loadedMenus && home() != null);
		forgetStarted();
		ListView viewers = home().findViewById(R.id.homeViewersList);
		// Position 2 in the viewers list opens the profile of user 4 inside the home group.
		viewers.performItemClick(null, 2, 0);
		toHost(host);
		Profile profile = (Profile) HomeGroup.group.getCurrentActivity();
		assertEquals("4", profile.target_id);
		await(() -> text(profile.getWindow().getDecorView(), R.id.profileUserName).equals("Libreria Nova"));

		HomeGroup.group.onBackPressed();
		ListView updates = home().findViewById(R.id.updatesList);
		// Rows are newest first: kinds 8 down to 1.
		String[] opens = {"MultiPageViewer", "SinglePageViewer", "MultiPageViewer", "SinglePageViewer", "BCardViewer", "BCardViewer", "TabHostManager", "TabHostManager"};
		for (int i = 0; i < opens.length; i++) {
			// Each click's intent is read at once, so the queue holds only that one; the two
			// oldest kinds open the tab host.
			updates.performItemClick(null, i, 0);
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals("kind " + (8 - i), "name.zalrilin.app." + opens[i], next.getComponent().getClassName());
		}
		// With the bcard list emptied, the bcard row at position 4 shows a toast and starts
		// nothing.
		TabHostManager.bcards.clear();
		updates.performItemClick(null, 4, 0);
		assertEquals("You don't have this bcard anymore!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
