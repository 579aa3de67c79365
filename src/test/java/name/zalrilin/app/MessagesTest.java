/*
 * Tests MessageManager, shown in tab 3 of TabHostManager: listing, paging, reading, ticking,
 * deleting and writing messages. mail signs in, waits until the tab host has loaded every list,
 * switches to the Mail tab and lays out both lists so their row views exist. Tests seed and check
 * the backend's "messages", "inbox" and "views" arrays directly. details and rows flatten list
 * content into strings, so one assertion covers a whole list.
 */
package name.zalrilin.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static name.zalrilin.app.HomeTest.rows;
import static name.zalrilin.app.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Mail tab: inbox, outbox, reading, deleting and sending. */
public class MessagesTest extends AppCase {

	/**
	 * The tab host of the current test, kept so the test can reach the tab host after mail
	 * returns.
	 */
	ActivityController<TabHostManager> host;

	MessageManager mail(String email, String password) {
		host = signIn(email, password);
		// The Mail tab builds its lists from what the tab host has loaded, so it is shown only
		// after all four static flags are set.
		await(() -> TabHostManager.loadedInbox && TabHostManager.loadedOutbox && TabHostManager.loadedViewers && TabHostManager.loadedViewing);
		host.get().getTabHost().setCurrentTab(3);
		settle();
		MessageManager mail = (MessageManager) host.get().getCurrentActivity();
		layout(mail.findViewById(R.id.messageInboxList));
		layout(mail.findViewById(R.id.messageOutboxList));
		return mail;
	}

	/**
	 * A ListView creates child views only after measure and layout. Without this step
	 * getChildAt(0) returns null and the row icons cannot be checked.
	 */
	static void layout(ListView list) {
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
	}

	/**
	 * Joins firstLine, secondLine, thirdLine, date and the read state with "|", one string per
	 * adapter item.
	 */
	static List<String> details(ListView list) {
		List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Item item = (Item) list.getAdapter().getItem(i);
			rows.add(item.firstLine + "|" + item.secondLine + "|" + item.thirdLine + "|" + item.date + "|" + (item.isMessageRead() ? "read" : "new"));
		}
		return rows;
	}

	String inboxState() throws Exception {
		return backend.store().getJSONArray("inbox").toString();
	}

	@Test
	public void mailTabListsInboxAndOutboxAndPagesThem() {
		MessageManager mail = mail("anna@example.com", "anna123");
		ListView inbox = mail.findViewById(R.id.messageInboxList);
		// The third line is a preview cut to 20 characters ("Show this app at the" is exactly 20).
		// The date keeps only its day part. An unread row shows the new-message icon.
		assertEquals(List.of("From: Caffe Centrale|Welcome|Show this app at the|2026-11-09|new",
				"From: Bruno Bianchi|Hello|Nice to meet you at |2026-11-08|read"), details(inbox));
		assertEquals(R.drawable.message_icon_new, HomeTest.drawable(inbox.getChildAt(0).findViewById(R.id.image)));
		assertEquals(List.of("To: Bruno Bianchi|Re: Hello|Likewise, see you so|2026-11-09|read"), details(mail.findViewById(R.id.messageOutboxList)));

		ViewFlipper pages = mail.findViewById(R.id.messageFlipper);
		// The outbox button shows page 2, and a rightward swipe goes back to page 1. Two leftward
		// swipes from page 1 go to 2 and then wrap to 0.
		mail.findViewById(R.id.messageOutboxButton).performClick();
		assertEquals(2, pages.getDisplayedChild());
		assertEquals(R.drawable.flipper_outbox_big, HomeTest.drawable(mail.findViewById(R.id.messageOutboxButton)));
		HomeTest.swipe(pages, 100, 400);
		assertEquals(1, pages.getDisplayedChild());
		assertEquals(R.drawable.flipper_new_big, HomeTest.drawable(mail.findViewById(R.id.messageNewButton)));
		HomeTest.swipe(pages, 400, 100);
		HomeTest.swipe(pages, 400, 100);
		assertEquals(0, pages.getDisplayedChild());
	}

	@Test
	public void emptyBoxesSaySo() {
		MessageManager empty = mail("libreria@example.com", "libro123");
		// An account with no messages gets one placeholder row in each list instead of an empty
		// list.
		assertEquals(List.of("You have no messages."), rows(empty.findViewById(R.id.messageInboxList)));
		assertEquals(List.of("You didn't send any message."), rows(empty.findViewById(R.id.messageOutboxList)));
	}

	@Test
	public void readingMarksTheMessageRead() throws Exception {
		MessageManager mail = mail("anna@example.com", "anna123");
		ListView inbox = mail.findViewById(R.id.messageInboxList);
		// Clicking the first inbox row flips the read pane to page 1 with the full, uncut text.
		// The read flag is set asynchronously, hence the await.
		inbox.performItemClick(inbox.getChildAt(0), 0, 0);
		ViewFlipper in = mail.findViewById(R.id.messageInFlipper);
		assertEquals(1, in.getDisplayedChild());
		assertEquals("From: Caffe Centrale", text(mail.getWindow().getDecorView(), R.id.messageInContacts));
		assertEquals("Subject: Welcome", text(mail.getWindow().getDecorView(), R.id.messageInSubject));
		assertEquals("Show this app at the counter\nfor a free coffee.", text(mail.getWindow().getDecorView(), R.id.messageInText));
		await(() -> ((Item) inbox.getAdapter().getItem(0)).isMessageRead());
		assertEquals(R.drawable.message_icon_read, HomeTest.drawable(inbox.getChildAt(0).findViewById(R.id.image)));
		// Checks for an unchecked entry of user 1 in either key order, because the order of keys
		// in the serialised JSON is not fixed.
		assertFalse(inboxState().contains("\"checked\":false,\"user\":\"1\"") || inboxState().contains("{\"message\":\"52\",\"user\":\"1\",\"checked\":false}"));
		mail.findViewById(R.id.messageInBack).performClick();
		assertEquals(0, in.getDisplayedChild());

		ListView outbox = mail.findViewById(R.id.messageOutboxList);
		outbox.performItemClick(outbox.getChildAt(0), 0, 0);
		assertEquals("To: Bruno Bianchi", text(mail.getWindow().getDecorView(), R.id.messageOutContacts));
		assertEquals("Likewise, see you soon.", text(mail.getWindow().getDecorView(), R.id.messageOutText));
	}

	@Test
	public void deleteRemovesTheTickedMessages() throws Exception {
		// Adds a third inbox message for user 1, so deletion can be tested on rows that are not
		// next to each other.
		backend.store().getJSONArray("messages").put(new org.json.JSONObject("{id:'54',from:'4',to:['1'],subject:'Books',text:'New arrivals',date:'2026-11-10 10:00:00'}"));
		backend.store().getJSONArray("inbox").put(new org.json.JSONObject("{message:'54',user:'1',checked:false}"));
		MessageManager mail = mail("anna@example.com", "anna123");
		ListView inbox = mail.findViewById(R.id.messageInboxList);
		// Select all ticks every row, including the added third one. Deselect all clears the
		// ticks.
		mail.findViewById(R.id.messageInSelectAll).performClick();
		assertTrue(((Item) inbox.getAdapter().getItem(2)).isChecked());
		mail.findViewById(R.id.messageInDeselectAll).performClick();
		assertFalse(((Item) inbox.getAdapter().getItem(0)).isChecked());
		((Item) inbox.getAdapter().getItem(0)).setChecked(true);
		((Item) inbox.getAdapter().getItem(2)).setChecked(true);
		// The list drops the ticked rows at once. The await then waits for the backend: splitting
		// the inbox JSON on "message" gives 3 pieces when two entries remain.
		mail.findViewById(R.id.messageInDelete).performClick();
		assertEquals(List.of("From: Caffe Centrale|Welcome"), rows(mail.findViewById(R.id.messageInboxList)));
		await(() -> inboxState().split("message").length == 3);
		assertEquals("[{\"message\":\"52\",\"user\":\"1\",\"checked\":false},{\"message\":\"53\",\"user\":\"2\",\"checked\":false}]", inboxState());

		mail.findViewById(R.id.messageOutSelectAll).performClick();
		mail.findViewById(R.id.messageOutDelete).performClick();
		assertEquals(0, mail.<ListView>findViewById(R.id.messageOutboxList).getAdapter().getCount());
		// Deleting from the outbox is checked as a "deleted" flag on the stored message, which
		// stays in the array.
		await(() -> backend.store().getJSONArray("messages").getJSONObject(2).optBoolean("deleted"));
	}

	@Test
	public void newMessageGoesToTheTickedContacts() throws Exception {
		MessageManager mail = mail("anna@example.com", "anna123");
		mail.findViewById(R.id.messageNewButton).performClick();
		mail.findViewById(R.id.messageNewContacts).performClick();
		ListView contacts = mail.findViewById(R.id.messageContactList);
		assertEquals(List.of("Bruno Bianchi|Photographer", "Caffe Centrale|Coffee bar"), rows(contacts));
		// Sending with no contacts is refused with a toast.
		mail.findViewById(R.id.messageSendButton).performClick();
		assertEquals("Please fill all the forms.", ShadowToast.getTextOfLatestToast());

		((Item) contacts.getAdapter().getItem(0)).setChecked(true);
		((Item) contacts.getAdapter().getItem(1)).setChecked(true);
		mail.findViewById(R.id.messageContactsDone).performClick();
		// Each picked contact's name is followed by ";" in the recipients field.
		assertEquals("Bruno Bianchi;Caffe Centrale;", text(mail.getWindow().getDecorView(), R.id.messageNewContacts));
		type(mail, R.id.messageNewSubject, "Party");
		mail.findViewById(R.id.messageSendButton).performClick();
		assertEquals("Please fill all the forms.", ShadowToast.getTextOfLatestToast());
		int sent = backend.store().getJSONArray("messages").length();
		// A subject without text is still refused, and the stored message count stays at 3, so
		// nothing was sent.
		assertEquals(3, sent);

		type(mail, R.id.messageNewText, "Saturday at eight");
		mail.findViewById(R.id.messageSendButton).performClick();
		await(() -> "Message sent succesfully!".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray inbox = backend.store().getJSONArray("inbox");
		// The new message gets id 54 and one unchecked inbox entry per recipient.
		assertTrue(inbox.toString().contains("{\"message\":\"54\",\"user\":\"2\",\"checked\":false}"));
		assertTrue(inbox.toString().contains("{\"message\":\"54\",\"user\":\"3\",\"checked\":false}"));
		await(() -> rows(mail.findViewById(R.id.messageOutboxList)).size() == 2);
		// The new outbox row comes first and lists its recipients joined by ", ".
		assertEquals("To: Bruno Bianchi, Caffe Centrale|Party", rows(mail.findViewById(R.id.messageOutboxList)).get(0));
	}

	@Test
	public void aNotifiedMessageShowsAtOnce() {
		signIn("anna@example.com", "anna123");
		Bundle show = new Bundle();
		show.putBoolean("showMessage", true);
		show.putString("showFrom", "Bruno Bianchi");
		show.putString("showSubject", "Hello");
		show.putString("showText", "Hi!");
		// A "showMessage" bundle under the "mShow" extra opens the read pane at once with the
		// given sender and text, without any click on a list.
		MessageManager mail = Robolectric.buildActivity(MessageManager.class, new Intent(app, MessageManager.class).putExtra("mShow", show)).setup().get();
		assertEquals(1, ((ViewFlipper) mail.findViewById(R.id.messageInFlipper)).getDisplayedChild());
		assertEquals("From: Bruno Bianchi", ((TextView) mail.findViewById(R.id.messageInContacts)).getText().toString());
		assertEquals("Hi!", ((TextView) mail.findViewById(R.id.messageInText)).getText().toString());
	}

	@Test
	public void contactsFallBackToViewersAndArriveWhenTheListsLoad() throws Exception {
		// One stored view link is removed first. A MessageManager built before sign-in has no
		// contact adapter until the lists load, and then it holds the two expected contacts.
		backend.store().getJSONArray("views").remove(3);
		MessageManager early = Robolectric.buildActivity(MessageManager.class).setup().get();
		mail("caffe@example.com", "caffe123");
		ListView contacts = early.findViewById(R.id.messageContactList);
		await(() -> contacts.getAdapter() != null);
		assertEquals(List.of("Anna Rossi|Architect", "Bruno Bianchi|Photographer"), rows(contacts));
	}

	@Test
	public void shortPreviewsStayWholeAndContactsFallBackToViewing() throws Exception {
		backend.store().getJSONArray("messages").put(new org.json.JSONObject("{id:'54',from:'1',to:['4'],subject:'Hi',text:'Hi\\nthere',date:'2026-11-10 10:00:00'}"));
		backend.store().getJSONArray("inbox").put(new org.json.JSONObject("{message:'54',user:'4',checked:false}"));
		MessageManager mail = mail("libreria@example.com", "libro123");
		// The preview drops the newline and, being shorter than the cut, keeps all of its text.
		assertEquals(List.of("From: Anna Rossi|Hi|Hithere|2026-11-10|new"), details(mail.findViewById(R.id.messageInboxList)));
		assertEquals(List.of("Anna Rossi|Architect"), rows(mail.findViewById(R.id.messageContactList)));
	}
}
