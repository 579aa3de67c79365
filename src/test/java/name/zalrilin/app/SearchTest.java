/*
 * Drives the Search tab through the tab host: the two-way contact list with its sort, section
 * index, filter and tap, the network search with its prompt and no-match rows and its View button,
 * and the removal of refresh receivers when the host is destroyed. searchTab signs in, waits for
 * the viewers and viewing loads, and returns the activity the host's LocalActivityManager holds
 * under the id "Search".
 */
package name.zalrilin.app;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static name.zalrilin.app.HomeTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Search tab: contacts and the network search. */
public class SearchTest extends AppCase {

	Search searchTab() {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		await(() -> TabHostManager.loadedViewers && TabHostManager.loadedViewing);
		host.get().getTabHost().setCurrentTab(0);
		settle();
		return (Search) host.get().getLocalActivityManager().getActivity("Search");
	}

	@Test
	public void contactsAreBothWaysSortedAndFiltered() {
		Search search = searchTab();
		ListView contacts = search.findViewById(R.id.searchContactList);
		await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
		assertEquals(List.of("Bruno Bianchi|Photographer", "Caffe Centrale|Coffee bar"), rows(contacts));
		ItemAdapter adapter = (ItemAdapter) contacts.getAdapter();
		// 'C' sits at index 3 of the section string, and the first contact under C is at position
		// 1.
		assertEquals(1, adapter.getPositionForSection("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('C')));
		((EditText) search.findViewById(R.id.searchText)).setText("ca");
		await(() -> contacts.getAdapter().getCount() == 1);
		assertEquals(List.of("Caffe Centrale|Coffee bar"), rows(contacts));
		contacts.performItemClick(null, 0, 0);
		assertEquals("3", shadowOf(app).getNextStartedActivity().getStringExtra("target_id"));
	}

	@Test
	public void closedTabsStopListening() {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		// Showing tabs 0 and 3 starts the Search and mail activities, which register the receivers
		// checked below.
		for (int tab : new int[] {0, 3}) host.get().getTabHost().setCurrentTab(tab);
		settle();
		host.pause().stop().destroy();
		for (String action : new String[] {"REFRESH_CONTACTS", "REFRESH_INBOX"}) {
			// The action is the assertion message, so a failure names the receiver still
			// registered.
			assertEquals(action, 0, shadowOf(app).getReceiversForIntent(new Intent("com.zalrilin.name." + action)).size());
		}
	}

	@Test
	public void networkSearchFindsUsersAndViewsThem() throws Exception {
		Search search = searchTab();
		ListView results = search.findViewById(R.id.searchNetworkList);
		search.findViewById(R.id.searchNetwork).performClick();
		assertEquals(1, ((ViewFlipper) search.findViewById(R.id.searchFlipper)).getDisplayedChild());
		assertEquals(List.of("Type and search for users."), rows(results));

		EditText query = search.findViewById(R.id.searchText);
		query.setText("nobody");
		search.findViewById(R.id.searchButton).performClick();
		await(() -> rows(results).equals(List.of("No users found.")));

		query.setText("Nova");
		query.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		await(() -> rows(results).equals(List.of("Libreria Nova|Bookshop")));
		// Measure and layout make the ListView build its row views; without them getChildAt(0)
		// returns null.
		results.measure(0, 0);
		results.layout(0, 0, 480, 800);
		Button view = results.getChildAt(0).findViewById(R.id.itemButton);
		// Drops earlier broadcasts so the list below holds only those the click sends, in order.
		shadowOf(app).clearBroadcastIntents();
		view.performClick();
		await(() -> "Viewing".equals(view.getText().toString()));
		assertFalse(view.isEnabled());
		assertTrue(backend.store().getJSONArray("views").toString().contains("[\"1\",\"4\"]"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.zalrilin.name.ASYNC_VIEWING", sent.get(0).getAction());
		assertEquals("com.zalrilin.name.ASYNC_UPDATES", sent.get(1).getAction());
		await(() -> TabHostManager.viewing_items.size() == 3);
	}
}
