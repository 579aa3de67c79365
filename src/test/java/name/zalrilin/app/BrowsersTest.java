/*
 * Opens the More tab and the cover-flow browsers built from the lists the tab host loads at
 * sign-in. signInAs waits until all five loaded flags are set, because the browsers read those
 * lists when created. browse builds a browser for a type code and takes its CoverFlow, the second
 * child of the content root, or null when that slot holds something else such as the empty
 * message. caption finds the first text inside a cover view by depth-first search.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The More tab and its card and item browsers. */
public class BrowsersTest extends AppCase {

	ActivityController<TabHostManager> host;

	void signInAs(String email, String password) {
		host = signIn(email, password);
		await(() -> TabHostManager.loadedBCards && TabHostManager.loadedCatalogues && TabHostManager.loadedMenus && TabHostManager.loadedCoupons && TabHostManager.loadedFlyers);
	}

	/**
	 * Depth-first: returns the first TextView's text found, or null when the view holds none.
	 */
	static String caption(View cover) {
		if (cover instanceof TextView) return ((TextView) cover).getText().toString();
		for (int i = 0; cover instanceof ViewGroup && i < ((ViewGroup) cover).getChildCount(); i++) {
			String text = caption(((ViewGroup) cover).getChildAt(i));
			if (text != null) return text;
		}
		return null;
	}

	CoverFlow browse(Class<? extends Activity> kind, int type) {
		Activity browser = Robolectric.buildActivity(kind, new Intent(app, kind).putExtra("type", type)).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		// Child 0 is the search box and child 1 the cover flow, or a TextView when the list is
		// empty.
		return root.getChildAt(1) instanceof CoverFlow ? (CoverFlow) root.getChildAt(1) : null;
	}

	@Test
	public void moreTabButtonsOpenTheBrowsersAndTheReader() {
		signInAs("anna@example.com", "anna123");
		host.get().getTabHost().setCurrentTab(4);
		Activity more = ((OtherGroup) host.get().getCurrentActivity()).getCurrentActivity();
		assertTrue(more instanceof Other);
		forgetStarted();
		// Buttons, target activities and type extras are paired by index; the reader gets no type,
		// so the default 0 is read back.
		int[] buttons = {R.id.other_bcard, R.id.other_coupons, R.id.other_flyer, R.id.other_menus, R.id.other_catalogues, R.id.other_qrcode};
		String[] opens = {"SmallApps", "SmallApps", "A4Apps", "A4Apps", "A4Apps", "QRCodeReader"};
		int[] types = {6, 10, 7, 8, 9, 0};
		for (int i = 0; i < buttons.length; i++) {
			more.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals("name.zalrilin.app." + opens[i], next.getComponent().getClassName());
			assertEquals(types[i], next.getIntExtra("type", 0));
		}
	}

	@Test
	public void cardBrowserShowsOwnersSearchesAndOpensTheViewer() {
		signInAs("anna@example.com", "anna123");
		CoverFlow cards = browse(SmallApps.class, 6);
		assertEquals("Bruno Bianchi", caption(cards.getAdapter().getView(0, null, cards)));
		assertEquals("Caffe Centrale", caption(cards.getAdapter().getView(1, null, cards)));
		EditText search = (EditText) ((ViewGroup) cards.getParent()).getChildAt(0);
		search.setText("caf");
		// Traced: both caf and ca select index 1, and bru selects index 0.
		assertEquals(1, cards.getSelectedItemPosition());
		search.setText("ca");
		assertEquals(1, cards.getSelectedItemPosition());
		search.setText("bru");
		assertEquals(0, cards.getSelectedItemPosition());
		forgetStarted();
		// Clicking cover 1 opens the viewer with item_pos 1, the index BCardViewer reads back.
		cards.performItemClick(null, 1, 1);
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(BCardViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("item_pos", -1));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xhdpi")
	public void captionsAreTwelveDpOnADenseScreen() {
		signInAs("anna@example.com", "anna123");
		CoverFlow cards = browse(SmallApps.class, 6);
		TextView caption = (TextView) ((ViewGroup) cards.getAdapter().getView(0, null, cards)).getChildAt(2);
		// 12 dp at xhdpi's density of 2 gives 24 px, which getTextSize reports; child 2 of the
		// cover is the caption.
		assertEquals(24f, caption.getTextSize(), 0.5f);
	}

	@Test
	public void itemBrowsersShowOwnersAndOpenTheirViewers() {
		signInAs("anna@example.com", "anna123");
		String[] owners = {"Caffe Centrale", "Caffe Centrale", "Libreria Nova"};
		String[] viewers = {"SinglePageViewer", "MultiPageViewer", "MultiPageViewer"};
		// Types 7 to 9 index the arrays by type minus 7: the first opens the single-page viewer,
		// the other two the multi-page one, each receiving the type as item_type.
		for (int type = 7; type <= 9; type++) {
			CoverFlow items = browse(A4Apps.class, type);
			assertEquals(owners[type - 7], caption(items.getAdapter().getView(0, null, items)));
			forgetStarted();
			items.performItemClick(null, 0, 0);
			Intent viewer = shadowOf(app).getNextStartedActivity();
			assertEquals("name.zalrilin.app." + viewers[type - 7], viewer.getComponent().getClassName());
			assertEquals(type, viewer.getIntExtra("item_type", 0));
		}
		// Type 10 uses SmallApps, like the card browser.
		CoverFlow coupons = browse(SmallApps.class, 10);
		assertEquals("Caffe Centrale", caption(coupons.getAdapter().getView(0, null, coupons)));
	}

	@Test
	public void emptyBrowsersSaySo() {
		// A user with no items gets a message in place of the cover flow, one text per type.
		signInAs("elena@example.com", "elena123");
		String[] texts = {"You have no flyers.", "You have no menus.", "You have no catalogues."};
		for (int type = 7; type <= 9; type++) {
			Activity browser = Robolectric.buildActivity(A4Apps.class, new Intent(app, A4Apps.class).putExtra("type", type)).setup().get();
			ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
			assertEquals(texts[type - 7], ((TextView) root.getChildAt(1)).getText().toString());
		}
	}
}
