/*
 * Drives the business-card screens after a real sign-in and checks both the views and what reached
 * the backend's store. myCard signs in, waits until the app has cached the user's card id in
 * preferences, optionally removes that cache, then switches the tab host to the card tab and
 * returns its activity. Gestures are simulated as a down, move and up sequence through drag; menu
 * items go to the tab host, which routes them to the card. The viewer test builds BCardViewer
 * directly with position or id extras to cover list-backed, fetched and request modes.
 */
package name.zalrilin.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static name.zalrilin.app.HomeTest.rows;
import static name.zalrilin.app.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Business cards: my card, its QR code, sharing, gestures, the menu and the card viewer. */
public class BCardTest extends AppCase {

	/**
	 * Kept so menu tests can send options items to the same tab host myCard opened.
	 */
	ActivityController<TabHostManager> host;

	BCard myCard(String email, String password) {
		return myCard(email, password, false);
	}

	/**
	 * With uncached true the cached user_bcard is removed after the first fetch, so the card tab
	 * must load it again; the first test then expects the value to be written back as 1.
	 */
	BCard myCard(String email, String password, boolean uncached) {
		host = signIn(email, password);
		await(() -> app.getSharedPreferences("zalrilin_prefs", 0).getString("user_bcard", null) != null);
		if (uncached) app.getSharedPreferences("zalrilin_prefs", 0).edit().remove("user_bcard").commit();
		// Tab index 1 is the card tab; settle lets its loads arrive before the activity is read.
		host.get().getTabHost().setCurrentTab(1);
		settle();
		return (BCard) host.get().getCurrentActivity();
	}

	/**
	 * The move sits halfway between the ends, and the three events span 60 ms of event time; the
	 * looper is idled so work posted by the gesture is applied before the caller asserts.
	 */
	static void drag(View card, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void myCardIsTheDefaultCardOrTheUploadedOneTurned() {
		// A user without an uploaded card gets the profile layout with name, sector, email and the
		// default image.
		BCard anna = myCard("anna@example.com", "anna123");
		View root = anna.getWindow().getDecorView();
		assertEquals("Anna Rossi", text(root, R.id.bcardProfileUsername));
		assertEquals("Architect", text(root, R.id.bcardProfileSector));
		assertEquals("anna@example.com", text(root, R.id.bcardProfileEmail));
		assertEquals(R.drawable.edit_user_profileimage, HomeTest.drawable(anna.findViewById(R.id.bcardProfileImage)));

		// A user with an uploaded card shows it as a picture taller than it is wide, with the
		// profile name hidden.
		BCard caffe = myCard("caffe@example.com", "caffe123", true);
		ImageView picture = caffe.findViewById(R.id.bcardImage).findViewById(R.id.image);
		await(() -> picture.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && shown(picture).getHeight() > shown(picture).getWidth());
		assertEquals(View.GONE, caffe.findViewById(R.id.bcardProfileUsername).getVisibility());
		assertEquals("1", app.getSharedPreferences("zalrilin_prefs", 0).getString("user_bcard", null));
	}

	@Test
	public void qrButtonShowsMyCardsCode() throws Exception {
		BCard card = myCard("anna@example.com", "anna123");
		card.findViewById(R.id.bcardQRCode).performClick();
		ImageView qr = card.findViewById(R.id.bcardQRImage);
		assertEquals(View.VISIBLE, qr.getVisibility());
		await(() -> qr.getDrawable() != null);
		// The decoded code carries the card type and the signed-in user's id.
		assertEquals("zalrilin?type=bcard;id=1", qrText(shown(qr)));
	}

	/**
	 * The share dialog's view is an EditText for the address; the send finishes later, so callers
	 * await the toast.
	 */
	void share(BCard card, String address) {
		card.findViewById(R.id.bcardShare).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(address);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void shareSendsTheCardByEmail() throws Exception {
		BCard card = myCard("anna@example.com", "anna123");
		share(card, "friend@example.org");
		await(() -> "The E-Mail was sent succesfully.".equals(ShadowToast.getTextOfLatestToast()));
		// The first stored mail must go to the typed address; the malformed address then yields
		// the error toast.
		assertEquals("friend@example.org", backend.store().getJSONArray("mails").getJSONObject(0).getString("to"));
		share(card, "not an address");
		await(() -> "There was an error sending the e-mail. Try again.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void dragsShowFunctionsAndTheOnlinePanelThatSendsTheCard() throws Exception {
		// The send records the device position, so a location is set before signing in.
		placeDevice(41.9, 12.5);
		BCard card = myCard("anna@example.com", "anna123");
		View bcard = card.findViewById(R.id.bcardRelativeLayout);
		View functions = card.findViewById(R.id.bcardFunctions), online = card.findViewById(R.id.bcardOnlineC);
		// Traced drags: down 120 px shows the functions, down 100 px hides them again, and after
		// showing, up 70 px hides them; later a drag up 110 px from 500 opens the online panel.
		drag(bcard, 300, 420);
		assertEquals(View.VISIBLE, functions.getVisibility());
		drag(bcard, 300, 400);
		assertEquals(View.INVISIBLE, functions.getVisibility());
		drag(bcard, 300, 420);
		drag(bcard, 300, 350);
		assertEquals(View.INVISIBLE, functions.getVisibility());

		drag(bcard, 500, 390);
		assertEquals(View.VISIBLE, online.getVisibility());
		ListView users = card.findViewById(R.id.bcardOnlineList);
		await(() -> users.getAdapter() != null);
		assertEquals(java.util.List.of("Bruno Bianchi", "Caffe Centrale"), rows(users));
		// Gives the list a size and row views before the select and deselect buttons are pressed.
		users.measure(0, 0);
		users.layout(0, 0, 480, 800);
		card.findViewById(R.id.bcardOnlineSel).performClick();
		assertTrue(((Item) users.getAdapter().getItem(1)).isChecked());
		card.findViewById(R.id.bcardOnlineDes).performClick();
		assertFalse(((Item) users.getAdapter().getItem(0)).isChecked());
		((Item) users.getAdapter().getItem(1)).setChecked(true);
		card.findViewById(R.id.bcardOnlineSend).performClick();
		assertEquals(View.INVISIBLE, online.getVisibility());
		await(() -> backend.store().getJSONArray("cards").toString().contains("[\"3\",\"1\"]"));
		assertTrue(backend.store().getJSONArray("updates").toString().contains("{\"user\":\"3\",\"type\":\"4\",\"target\":\"1\""));
		assertTrue(backend.store().getJSONObject("positions").has("1"));
	}

	@Test
	public void theCardMenuReachesTheCard() throws Exception {
		placeDevice(41.9, 12.5);
		BCard card = myCard("anna@example.com", "anna123");
		// Clears earlier starts so the profile and reader starts below are read in order.
		forgetStarted();
		host.get().onOptionsItemSelected(new RoboMenuItem(R.id.bcardMenuQRCode));
		ImageView qr = card.findViewById(R.id.bcardQRImage);
		assertEquals(View.VISIBLE, qr.getVisibility());
		await(() -> qr.getDrawable() != null);
		assertEquals("zalrilin?type=bcard;id=1", qrText(shown(qr)));
		// The show item hides the QR image again.
		host.get().onOptionsItemSelected(new RoboMenuItem(R.id.bcardMenuShow));
		assertEquals(View.INVISIBLE, qr.getVisibility());
		host.get().onOptionsItemSelected(new RoboMenuItem(R.id.bcardMenuProfile));
		// The profile item opens a profile for the signed-in user's id.
		assertEquals("1", shadowOf(app).getNextStartedActivity().getStringExtra("target_id"));
		host.get().onOptionsItemSelected(new RoboMenuItem(R.id.bcardMenuQRCodeCapture));
		assertEquals(QRCodeReader.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		host.get().onOptionsItemSelected(new RoboMenuItem(R.id.bcardMenuShare));
		assertEquals("Share your B-Card!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The send item fills the same online list the upward drag opens.
		host.get().onOptionsItemSelected(new RoboMenuItem(R.id.bcardMenuSend));
		await(() -> ((ListView) card.findViewById(R.id.bcardOnlineList)).getAdapter() != null);
		assertEquals(java.util.List.of("Bruno Bianchi", "Caffe Centrale"), rows(card.findViewById(R.id.bcardOnlineList)));
	}

	@Test
	public void cardViewerByPositionOrIdAndItsRequestMode() throws Exception {
		signIn("anna@example.com", "anna123");
		// item_pos indexes the card list the tab host loaded, so that load must finish first.
		await(() -> TabHostManager.loadedBCards);
		forgetStarted();
		// Position 1 is the second card of the loaded list, shown with its uploaded picture and id
		// 3 in its QR code.
		BCardViewer byPosition = Robolectric.buildActivity(BCardViewer.class, new Intent(app, BCardViewer.class).putExtra("item_pos", 1)).setup().get();
		assertEquals("Caffe Centrale", text(byPosition.getWindow().getDecorView(), R.id.bcardProfileName));
		ImageView uploaded = byPosition.findViewById(R.id.bcardImage).findViewById(R.id.image);
		await(() -> uploaded.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && shown(uploaded).getHeight() > shown(uploaded).getWidth());
		byPosition.findViewById(R.id.bcardQRCode).performClick();
		await(() -> byPosition.<ImageView>findViewById(R.id.bcardQRImage).getDrawable() != null);
		assertEquals("zalrilin?type=bcard;id=3", qrText(shown(byPosition.findViewById(R.id.bcardQRImage))));
		// Tapping the name opens a profile for that card's owner, id 3.
		byPosition.findViewById(R.id.bcardProfileName).performClick();
		assertEquals("3", shadowOf(app).getNextStartedActivity().getStringExtra("target_id"));

		// Clearing the memory cache means the check below only passes once this viewer loads the
		// position 0 profile image itself.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
		Robolectric.buildActivity(BCardViewer.class, new Intent(app, BCardViewer.class).putExtra("item_pos", 0)).setup();
		await(() -> !com.nostra13.universalimageloader.core.assist.MemoryCacheUtil.findCachedBitmapsForImageUri("http://www.bcardhost.example/upload/2/profile_small.jpg",
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache()).isEmpty());

		// With item_id the viewer fetches the card itself; request true adds the accept controls.
		Intent request = new Intent(app, BCardViewer.class).putExtra("item_id", "4").putExtra("request", true);
		BCardViewer byId = Robolectric.buildActivity(BCardViewer.class, request).setup().get();
		await(() -> text(byId.getWindow().getDecorView(), R.id.bcardProfileUsername).equals("Libreria Nova"));
		assertEquals(View.VISIBLE, byId.findViewById(R.id.bcardAccept).getVisibility());
		// Accept and return records views in both directions, 1 to 4 and 4 to 1, then hides the
		// controls.
		byId.findViewById(R.id.bcardAcceptReturn).performClick();
		await(() -> byId.findViewById(R.id.bcardAccept).getVisibility() == View.INVISIBLE);
		String views = backend.store().getJSONArray("views").toString();
		assertTrue(views.contains("[\"1\",\"4\"]") && views.contains("[\"4\",\"1\"]"));

		// Plain accept records only the one direction, 1 to 7.
		BCardViewer accept = Robolectric.buildActivity(BCardViewer.class, request.putExtra("item_id", "7")).setup().get();
		accept.findViewById(R.id.bcardAccept).performClick();
		await(() -> backend.store().getJSONArray("views").toString().contains("[\"1\",\"7\"]"));
		assertFalse(backend.store().getJSONArray("views").toString().contains("[\"7\",\"1\"]"));

		// request still carries item_id 7, since putExtra above changed the same intent rather
		// than a copy.
		BCardViewer decline = Robolectric.buildActivity(BCardViewer.class, request).setup().get();
		forgetStarted();
		decline.findViewById(R.id.bcardDecline).performClick();
		assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("activity", 0));
		assertTrue(decline.isFinishing());
	}
}
