/*
 * Covers push from sign-in to tap: the id sent to the backend, the notification each push type
 * posts, the list a running tab host reloads, and the tab a tapped notification opens. push builds
 * a RECEIVE intent, deliver runs it through a fresh GCMIntentService and returns the one
 * notification posted, and lines and tap read that notification's text and saved intent back.
 * Expected counts depend on what the backend's store holds.
 */
package name.zalrilin.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push: registration with the backend, notifications, and the running tab host's refresh. */
public class PushTest extends AppCase {

	/**
	 * optString with a null fallback gives null until the user id has an entry in the store's push
	 * object, which the awaits poll for.
	 */
	String registered(String user) throws Exception {
		return backend.store().getJSONObject("push").optString(user, null);
	}

	@Test
	public void theTabHostRegistersAFreshOrStoredPushId() throws Exception {
		signIn("anna@example.com", "anna123");
		await(() -> registered("1") != null);
		assertEquals(GCMRegistrar.getRegistrationId(app), registered("1"));
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// Seeds the preference file and key GCMRegistrar reads, so the next sign-in finds a kept
		// id and must send it rather than a new one.
		app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "stored-id").commit();
		signIn("bruno@example.com", "bruno123");
		await(() -> "stored-id".equals(registered("2")));
	}

	/**
	 * fields alternate key and value, as in push("bcard", "id_bcard", "2"), and an odd count
	 * throws at fields[i + 1]. from must be a sender id the service was built with, since
	 * GCMBaseIntentService hands RECEIVE to onMessage only then.
	 */
	Intent push(String type, String... fields) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "YOUR_GCM_SENDER_ID")
				.putExtra("message", "You have news").putExtra("type", type);
		for (int i = 0; i < fields.length; i += 2) intent.putExtra(fields[i], fields[i + 1]);
		return intent;
	}

	Notification deliver(Intent push) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		// onHandleIntent runs directly on the test thread, so the notification exists when the
		// next line reads it.
		Robolectric.buildIntentService(GCMIntentService.class).create().get().onHandleIntent(push);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	static String lines(Notification n) {
		StringBuilder text = new StringBuilder();
		// Appends '/' after every line, so lines "A" and "B" give "A/B/"; a notification without a
		// text-lines array throws NullPointerException here.
		for (CharSequence line : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) text.append(line).append('/');
		return text.toString();
	}

	static Intent tap(Notification n) {
		// Returns the Intent the content PendingIntent was built from, so its target class and
		// extras can be checked.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void eachPushTypePostsItsNotification() {
		Notification mess = deliver(push("newmess", "sender", "Bruno Bianchi", "subject", "Hello"));
		assertEquals("Zalrilin: Message", mess.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New Message:/From: Bruno Bianchi/Subject: Hello/Click to view. /", lines(mess));
		assertEquals(TabHostManager.class.getName(), tap(mess).getComponent().getClassName());
		assertEquals(3, tap(mess).getIntExtra("tab_index", 0));
		assertEquals("You have news", tap(mess).getBundleExtra("mShow").getString("showText"));

		// Waits until just past the next whole second: at x.250 s it sleeps 751 ms to (x+1).001 s,
		// so the two pushes are handled in different seconds.
		sleep(1001 - System.currentTimeMillis() % 1000);
		Notification view = deliver(push("view", "name", "Libreria Nova", "sector", "Bookshop", "id_target", "4"));
		assertEquals("Zalrilin: View", view.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("4", tap(view).getStringExtra("target_id"));
		assertEquals(2, tap(view).getIntExtra("activity", 0));
		// Rechecks the message notification: posting the view push must leave its saved intent on
		// tab 3.
		assertEquals(3, tap(mess).getIntExtra("tab_index", 0));

		Notification card = deliver(push("bcard", "sender", "Bruno Bianchi", "id_bcard", "2"));
		assertEquals(BCardViewer.class.getName(), tap(card).getComponent().getClassName());
		assertTrue(tap(card).getBooleanExtra("request", false));
		assertEquals("2", tap(card).getStringExtra("item_id"));

		// Each row gives the push type, its id extra, the viewer class the tap opens, and the
		// expected item_type.
		String[][] items = {{"flyer", "id_flyer", "SinglePageViewer", "7"}, {"coupon", "id_coupon", "SinglePageViewer", "10"},
				{"catalogue", "id_cat", "MultiPageViewer", "9"}, {"menu", "id_menu", "MultiPageViewer", "8"}};
		for (String[] item : items) {
			Notification n = deliver(push(item[0], "sender", "Caffe Centrale", "title", "Offer", item[1], "21"));
			assertTrue(lines(n).contains("Title: Offer"));
			assertEquals("name.zalrilin.app." + item[2], tap(n).getComponent().getClassName());
			assertEquals("21", tap(n).getStringExtra("item_id"));
			assertEquals(Integer.parseInt(item[3]), tap(n).getIntExtra("item_type", 0));
		}

		Notification other = deliver(push("greeting"));
		assertEquals("Zalrilin", other.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(TabHostManager.class.getName(), tap(other).getComponent().getClassName());
	}

	@Test
	public void aRunningTabHostReloadsTheListOfThePushType() throws Exception {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		// Waits for all four static loaded flags so the first load is over before the store
		// changes below.
		await(() -> TabHostManager.loadedUpdates && TabHostManager.loadedInbox && TabHostManager.loadedMenus && TabHostManager.loadedViewers);
		backend.store().getJSONArray("messages").put(new JSONObject("{id:'54',from:'4',to:['1'],subject:'Books',text:'New arrivals',date:'2026-11-10 10:00:00'}"));
		backend.store().getJSONArray("inbox").put(new JSONObject("{message:'54',user:'1',checked:false}"));
		backend.store().getJSONArray("updates").put(new JSONObject("{user:'1',type:'2',target:'4',date:'2026-11-10 10:00:00'}"));
		deliver(push("newmess", "sender", "Libreria Nova", "subject", "Books"));
		await(() -> TabHostManager.inbox_items.size() == 3 && TabHostManager.update_items.size() == 9);
		// The last wake lock created must be released once the reload is done.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertFalse(lock.isHeld());

		backend.store().getJSONArray("views").put(new org.json.JSONArray("['5','1']"));
		deliver(push("view", "name", "Dario Neri", "id_target", "5"));
		await(() -> TabHostManager.viewers_items.size() == 4);

		backend.store().getJSONArray("menus").getJSONObject(0).getJSONArray("holders").remove(0);
		deliver(push("menu", "title", "Lunch menu", "id_menu", "31"));
		await(() -> TabHostManager.menus.isEmpty());
		assertEquals(3, TabHostManager.inbox_items.size());
	}

	@Test
	public void aNewMessageNotificationOpensTheMailTabOnTheMessage() {
		ActivityController<TabHostManager> running = signIn("anna@example.com", "anna123");
		Intent tap = tap(deliver(push("newmess", "sender", "Libreria Nova", "subject", "Books")));
		running.get().getTabHost().setCurrentTab(3);
		// Moves to the mail tab's outbox first, so each check below shows the tap switching the
		// view rather than finding it already in place.
		running.get().getCurrentActivity().findViewById(R.id.messageOutboxButton).performClick();
		for (int i = 0; i < 3; i++) {
			// Runs one and two deliver the tap to the running host through onNewIntent; run three
			// starts a fresh TabHostManager with it.
			TabHostManager host = i < 2 ? running.newIntent(tap).get() : Robolectric.buildActivity(TabHostManager.class, tap).setup().get();
			assertEquals(3, host.getTabHost().getCurrentTab());
			MessageManager mail = (MessageManager) host.getCurrentActivity();
			// Each time the mail tab must show its first flipper child with the big inbox
			// drawable, and the inner flipper's second child with the pushed sender and text.
			assertEquals(0, ((android.widget.ViewFlipper) mail.findViewById(R.id.messageFlipper)).getDisplayedChild());
			assertEquals(R.drawable.flipper_inbox_big, shadowOf(((android.widget.ImageView) mail.findViewById(R.id.messageInboxButton)).getDrawable()).getCreatedFromResId());
			assertEquals(1, ((android.widget.ViewFlipper) mail.findViewById(R.id.messageInFlipper)).getDisplayedChild());
			assertEquals("From: Libreria Nova", ((android.widget.TextView) mail.findViewById(R.id.messageInContacts)).getText().toString());
			assertEquals("You have news", ((android.widget.TextView) mail.findViewById(R.id.messageInText)).getText().toString());
		}
	}
}
