/*
 * Tests, under Robolectric, the helpers that the app's lists are built on: position lookup in a
 * list of maps, Item equality, and ItemAdapter's filtering, row binding and section index. The
 * adapter helper builds an ItemAdapter of contact Items inside a fully set-up Activity, because
 * the adapter needs a real Context and layout. The filter helper starts the adapter's asynchronous
 * Filter and then pumps the main looper so the filtered count is published before the assertions
 * read it. Each test builds its own adapter, so no state is shared between tests.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the lists rest on: lookups, item identity, the adapter's filter and sections. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

	/**
	 * Builds a one-key map, the same row shape that getPositionFromList scans when it compares one
	 * key's value.
	 */
	static Map<String, String> entry(String key, String value) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return map;
	}

	@Test
	public void positionFromListFindsTheFirstMatchOrMinusOne() {
		TabHostManager host = new TabHostManager();
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(entry("id_user", "7"));
		list.add(entry("id", "5"));
		list.add(entry("id", "5"));
		// Row 0 has only "id_user", so it never matches the key "id". Row 1 matches and is
		// returned before its duplicate at row 2, which shows the search stops at the first match.
		// The value "7" exists only under another key, so that lookup gives -1. A null list or a
		// null value also gives -1 and does not throw.
		assertEquals(1, host.getPositionFromList(list, "id", "5"));
		assertEquals(-1, host.getPositionFromList(list, "id", "7"));
		assertEquals(-1, host.getPositionFromList(null, "id", "5"));
		assertEquals(-1, host.getPositionFromList(list, "id", null));
	}

	@Test
	public void itemsAreEqualByIdOnly() {
		Item a = new Item(Item.PROFILE, "Ann"), b = new Item(Item.CONTACT, "Other name");
		// Two Items with the same kind and name but no id are not equal, so equality does not fall
		// back to the shown text.
		assertNotEquals(a, new Item(Item.PROFILE, "Ann"));
		a.setID("3");
		assertNotEquals(a, b);
		// The String id "3" and the int id 3 make the two Items equal even though their kind and
		// name differ, so the id alone decides equality. The intersection below depends on that
		// equality to find its one shared element.
		b.setID(3);
		assertEquals(a, b);
		List<Item> common = name.zalrilin.name.utils.Utility.intersection(List.of(a), List.of(b));
		assertEquals(1, common.size());
	}

	/**
	 * Each call builds a fresh Activity and a fresh adapter with CONTACT Items in the given order,
	 * so tests do not share filter state.
	 */
	ItemAdapter adapter(String... names) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Item> items = new ArrayList<Item>();
		for (String name : names) items.add(new Item(Item.CONTACT, name));
		return new ItemAdapter(activity, R.layout.list_item_default, items);
	}

	/**
	 * Filter does its work off the main thread and posts the result back, so the count changes
	 * only after the looper runs. There are 50 rounds of idling plus a short sleep, a fixed wait
	 * rather than a condition. A filter slower than that would leave the old count in place.
	 */
	void filter(ItemAdapter adapter, String text) {
		Filter filter = adapter.getFilter();
		filter.filter(text);
		for (int i = 0; i < 50; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			AppCase.sleep(5);
		}
	}

	@Test
	public void filterKeepsPrefixMatchesIgnoringCase() {
		ItemAdapter adapter = adapter("John", "JOANNA", "Major");
		// "Major" contains "jo" but does not start with it, so only "John" and "JOANNA" remain.
		// The match is by prefix and ignores case. Index 1 is "JOANNA", so the original order is
		// kept.
		filter(adapter, "jo");
		assertEquals(2, adapter.getCount());
		assertEquals("JOANNA", adapter.getItem(1).firstLine);
		filter(adapter, "zz");
		assertEquals(0, adapter.getCount());
		// An empty filter text brings back all three rows, not zero.
		filter(adapter, "");
		assertEquals(3, adapter.getCount());
	}

	@Test
	public void aRecycledRowShowsItsNewItemWhole() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Item> items = new ArrayList<Item>();
		// Row 0 has empty second and third lines and is ticked. Row 1 has every line filled and is
		// not ticked. The two rows differ on every field the binding toggles.
		items.add(new Item(Item.SEARCH, R.drawable.edit_user_profileimage, "Ann", "", "", "1"));
		items.add(new Item(Item.SEARCH, R.drawable.edit_user_profileimage, "Bob", "Baker", "Rome", "2"));
		items.get(0).setChecked(true);
		ItemAdapter adapter = new ItemAdapter(activity, R.layout.list_item_default, items);
		android.widget.ListView parent = new android.widget.ListView(activity);
		android.view.View row = adapter.getView(0, null, parent);
		// The empty second line is hidden with GONE. The ticked item's button reads "Viewing" and
		// is disabled.
		assertEquals(android.view.View.GONE, row.findViewById(R.id.secondLine).getVisibility());
		android.widget.Button view = row.findViewById(R.id.itemButton);
		assertEquals("Viewing", view.getText().toString());
		assertFalse(view.isEnabled());
		// Passing the first row back as the convertView must return that same view. Binding must
		// also restore visibility, button text and the enabled state. Otherwise the recycled row
		// would still show GONE and a disabled "Viewing" button for an item that is not ticked.
		assertEquals(row, adapter.getView(1, row, parent));
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.secondLine).getVisibility());
		assertEquals(android.view.View.VISIBLE, row.findViewById(R.id.thirdLine).getVisibility());
		assertEquals("View", view.getText().toString());
		assertTrue(view.isEnabled());
	}

	@Test
	public void sectionsWalkBackToTheNearestRow() {
		ItemAdapter adapter = adapter("9 Lives", "Bruno", "Dora");
		// The adapter always offers 27 sections, however many rows there are.
		assertEquals(27, adapter.getSections().length);
		assertEquals(0, adapter.getPositionForSection(0));
		assertEquals(1, adapter.getPositionForSection(3));
		assertEquals(2, adapter.getPositionForSection(4));
		// Sections with no row of their own walk back to the nearest earlier row. Section 26, the
		// last one, lands on the last row, 2. Section 1 lands on row 0.
		assertTrue(adapter.getPositionForSection(26) == 2);
		assertFalse(adapter.getPositionForSection(1) != 0);
	}
}
