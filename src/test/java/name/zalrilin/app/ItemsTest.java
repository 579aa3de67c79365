/*
 * Tests the item viewers, the QR codes they draw and the QR reader against the seeded backend.
 * Viewers are built straight from intents that give an item_type and either an item_pos into the
 * tab host's loaded lists or an item_id fetched by id. For that reason signInAs waits for every
 * list before a test opens one. The reader is fed camera frames made by rendering a code through
 * the chart URL and turning it into one grey byte per pixel. The tests then check which activity
 * it started, which toast it showed and whether it finished.
 */
package name.zalrilin.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static name.zalrilin.app.HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Flyers, coupons, menus, catalogues, their QR codes and the QR reader. */
public class ItemsTest extends AppCase {

	/**
	 * Tab host controller, kept so a test can pause and resume it to make the refresh flags take
	 * effect.
	 */
	ActivityController<TabHostManager> host;

	void signInAs(String email, String password) {
		host = signIn(email, password);
		// Waits for all five lists, since opening by item_pos reads them by position.
		await(() -> TabHostManager.loadedFlyers && TabHostManager.loadedCoupons && TabHostManager.loadedMenus && TabHostManager.loadedCatalogues && TabHostManager.loadedBCards);
		forgetStarted();
	}

	static <T extends android.app.Activity> T open(Class<T> viewer, Intent extras) {
		// Sets the component on the caller's intent and runs the full lifecycle; settle then runs
		// pending work so the viewer has loaded.
		T shown = Robolectric.buildActivity(viewer, extras.setClass(org.robolectric.RuntimeEnvironment.getApplication(), viewer)).setup().get();
		settle();
		return shown;
	}

	static String qrOf(android.app.Activity viewer) throws Exception {
		// Tapping the QR button must make the image visible at once, but the code is drawn later,
		// so the drawable is awaited before it is decoded.
		viewer.findViewById(R.id.itemQRCode).performClick();
		ImageView qr = viewer.findViewById(R.id.itemQRImage);
		assertEquals(View.VISIBLE, qr.getVisibility());
		await(() -> qr.getDrawable() != null);
		return qrText(shown(qr));
	}

	@Test
	public void singlePageViewerShowsFlyersAndCoupons() throws Exception {
		signInAs("anna@example.com", "anna123");
		// Type 7 opens flyers and type 10 opens coupons; position 0 is the first loaded item of
		// that kind.
		SinglePageViewer flyer = open(SinglePageViewer.class, new Intent().putExtra("item_pos", 0).putExtra("item_type", 7));
		assertEquals("Breakfast offer", text(flyer.getWindow().getDecorView(), R.id.itemProfileName));
		ImageView page = flyer.findViewById(R.id.itemViewerImage).findViewById(R.id.image);
		await(() -> page.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
		// The flyer page must be taller than wide, while the coupon below must be shown wider than
		// tall.
		assertTrue(shown(page).getHeight() > shown(page).getWidth());
		flyer.findViewById(R.id.itemProfileName).performClick();
		assertEquals("3", shadowOf(app).getNextStartedActivity().getStringExtra("target_id"));

		SinglePageViewer coupon = open(SinglePageViewer.class, new Intent().putExtra("item_pos", 0).putExtra("item_type", 10));
		assertEquals("Free coffee", text(coupon.getWindow().getDecorView(), R.id.itemProfileName));
		ImageView turned = coupon.findViewById(R.id.itemViewerImage).findViewById(R.id.image);
		await(() -> turned.getDrawable() instanceof android.graphics.drawable.BitmapDrawable && shown(turned).getWidth() > shown(turned).getHeight());

		// Opened by id, the header fills in only after the fetch, and tapping it opens the profile
		// of owner 3.
		SinglePageViewer byId = open(SinglePageViewer.class, new Intent().putExtra("item_id", "11").putExtra("item_type", 7));
		await(() -> text(byId.getWindow().getDecorView(), R.id.itemProfileName).equals("Caffe Centrale"));
		byId.findViewById(R.id.itemProfileName).performClick();
		assertEquals("3", shadowOf(app).getNextStartedActivity().getStringExtra("target_id"));

		View functions = flyer.findViewById(R.id.itemFunctions);
		// A 100-pixel downward drag shows the functions bar, and a 20-pixel one hides it again.
		BCardTest.drag(flyer.findViewById(R.id.itemViewerImage), 300, 400);
		assertEquals(View.VISIBLE, functions.getVisibility());
		BCardTest.drag(flyer.findViewById(R.id.itemViewerImage), 300, 320);
		assertEquals(View.INVISIBLE, functions.getVisibility());
	}

	@Test
	public void multiPageViewerPagesThroughMenusAndCatalogues() {
		signInAs("anna@example.com", "anna123");
		MultiPageViewer menu = open(MultiPageViewer.class, new Intent().putExtra("item_pos", 0).putExtra("item_type", 8));
		ViewFlipper pages = menu.findViewById(R.id.itemViewerFlipper);
		// The menu has three pages and the arrows wrap: two right steps reach page 2, a third
		// returns to 0, and left from 0 goes back to 2.
		assertEquals(3, pages.getChildCount());
		menu.findViewById(R.id.itemRight).performClick();
		menu.findViewById(R.id.itemRight).performClick();
		assertEquals(2, pages.getDisplayedChild());
		menu.findViewById(R.id.itemRight).performClick();
		assertEquals(0, pages.getDisplayedChild());
		menu.findViewById(R.id.itemLeft).performClick();
		assertEquals(2, pages.getDisplayedChild());
		assertEquals("Lunch menu", text(menu.getWindow().getDecorView(), R.id.itemProfileName));
		await(() -> ((ViewGroup) pages.getCurrentView()).getChildAt(0).getVisibility() == View.GONE);
		BCardTest.drag(pages, 300, 400);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.itemFunctions).getVisibility());

		MultiPageViewer catalogue = open(MultiPageViewer.class, new Intent().putExtra("item_id", "41").putExtra("item_type", 9));
		// The catalogue opened by id gets its four pages only after its fetch, so the page count
		// is awaited.
		await(() -> ((ViewFlipper) catalogue.findViewById(R.id.itemViewerFlipper)).getChildCount() == 4);
		assertEquals("Libreria Nova", text(catalogue.getWindow().getDecorView(), R.id.itemProfileName));
		catalogue.findViewById(R.id.itemProfileName).performClick();
		assertEquals("4", shadowOf(app).getNextStartedActivity().getStringExtra("target_id"));
	}

	@Test
	public void takingAnItemRecordsItOnceAndReloadsTheLists() throws Exception {
		signInAs("libreria@example.com", "libro123");
		open(SinglePageViewer.class, new Intent().putExtra("item_id", "11").putExtra("item_type", 7).putExtra("pcode_take", true));
		await(() -> "Flyer taken!".equals(ShadowToast.getTextOfLatestToast()));
		// Taking the flyer stores the reader's id 4 paired with owner 3 among the views and raises
		// the flyer, viewing and updates refresh flags.
		assertTrue(backend.store().getJSONArray("views").toString().contains("[\"4\",\"3\"]"));
		assertTrue(TabHostManager.refreshFlyersOnResume && TabHostManager.refreshViewingOnResume && TabHostManager.refreshUpdatesOnResume);
		// Pausing and resuming the host clears the flyer flag and reloads the flyers and viewing
		// lists.
		host.pause().resume();
		await(() -> !TabHostManager.refreshFlyersOnResume && TabHostManager.loadedFlyers && TabHostManager.flyers.toString().contains("Breakfast offer"));
		assertTrue(TabHostManager.viewing.toString().contains("Caffe Centrale"));
		open(SinglePageViewer.class, new Intent().putExtra("item_id", "11").putExtra("item_type", 7).putExtra("pcode_take", true));
		// Taking the same flyer a second time fails with the retry toast; a menu taken twice
		// behaves the same way.
		await(() -> "Error: Try again.".equals(ShadowToast.getTextOfLatestToast()));

		open(MultiPageViewer.class, new Intent().putExtra("item_id", "31").putExtra("item_type", 8).putExtra("pcode_take", true));
		await(() -> "Menu taken!".equals(ShadowToast.getTextOfLatestToast()));
		open(MultiPageViewer.class, new Intent().putExtra("item_id", "31").putExtra("item_type", 8).putExtra("pcode_take", true));
		await(() -> "Error: Try again.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TabHostManager.refreshMenusOnResume);
	}

	@Test
	public void qrCodesNameTheItemAndItsKind() throws Exception {
		signInAs("anna@example.com", "anna123");
		assertEquals("zalrilin?type=flyer;id=11", qrOf(open(SinglePageViewer.class, new Intent().putExtra("item_pos", 0).putExtra("item_type", 7))));
		SinglePageViewer coupon = open(SinglePageViewer.class, new Intent().putExtra("item_pos", 0).putExtra("item_type", 10));
		// Coupon codes also carry target=1; after the image is hidden, the QR menu item must
		// produce the same text as the button.
		assertEquals("zalrilin?type=coupon;id=21;target=1", qrOf(coupon));
		coupon.findViewById(R.id.itemQRImage).setVisibility(View.INVISIBLE);
		coupon.onOptionsItemSelected(new RoboMenuItem(R.id.bcardMenuQRCode));
		await(() -> coupon.<ImageView>findViewById(R.id.itemQRImage).getDrawable() != null);
		assertEquals("zalrilin?type=coupon;id=21;target=1", qrText(shown(coupon.findViewById(R.id.itemQRImage))));
		assertEquals("zalrilin?type=catalogue;id=41", qrOf(open(MultiPageViewer.class, new Intent().putExtra("item_pos", 0).putExtra("item_type", 9))));
		assertEquals("zalrilin?type=menu;id=31", qrOf(open(MultiPageViewer.class, new Intent().putExtra("item_id", "31").putExtra("item_type", 8))));
		assertEquals("zalrilin?type=coupon;id=21;target=1", qrOf(open(SinglePageViewer.class, new Intent().putExtra("item_id", "21").putExtra("item_type", 10))));
		assertEquals("zalrilin?type=flyer;id=11", qrOf(open(SinglePageViewer.class, new Intent().putExtra("item_id", "11").putExtra("item_type", 7))));
	}

	/** A camera frame (Y800) showing the QR code of the text, as the chart stand-in draws it. */
	static byte[] frame(String text) throws Exception {
		// Renders the text as a 250 by 250 QR image through the chart URL.
		Bitmap qr = BitmapFactory.decodeStream(new URL("http://chart.apis.google.com/chart?cht=qr&chs=250x250&chl=" + text).openStream());
		byte[] grey = new byte[qr.getWidth() * qr.getHeight()];
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				int c = qr.getPixel(x, y);
				// Luma of each ARGB pixel with weights of 299, 587 and 114 per thousand; white
				// gives (76245 + 149685 + 29070) / 1000 = 255 and black gives 0, and the byte cast
				// stores 255 as -1.
				grey[y * qr.getWidth() + x] = (byte) ((((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000);
			}
		}
		return grey;
	}

	QRCodeReader scan(byte[] frame) {
		return scanWith(app, frame);
	}

	/** Opens the reader, starts its preview and hands it one frame. */
	static QRCodeReader scanWith(android.app.Application app, byte[] frame) {
		// Drains all earlier starts, so the caller reads only what this scan starts.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		return feed(Robolectric.buildActivity(QRCodeReader.class).setup().get(), frame);
	}

	/** Starts the reader's preview and hands it one frame. */
	static QRCodeReader feed(QRCodeReader reader, byte[] frame) {
		// The preview size is set to 250 by 250 to match the frame length, and the surface is
		// created before the frame goes to the preview callback.
		Camera camera = ReflectionHelpers.getField(reader, "camera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(250, 250);
		camera.setParameters(parameters);
		CameraPreview preview = (CameraPreview) ((LinearLayout) reader.findViewById(R.id.CameraLayout)).getChildAt(0);
		preview.surfaceCreated(preview.getHolder());
		shadowOf(camera).invokePreviewCallback(frame);
		settle();
		return reader;
	}

	@Test
	public void readerScansAgainAfterAPause() throws Exception {
		signInAs("anna@example.com", "anna123");
		ActivityController<QRCodeReader> reader = Robolectric.buildActivity(QRCodeReader.class).setup();
		// A pause and resume before the frame arrives must leave the reader able to decode and
		// open the flyer viewer.
		reader.pause().resume();
		feed(reader.get(), frame("zalrilin?type=flyer;id=11"));
		assertEquals(SinglePageViewer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void readerActsOnTheCodesOfThisApp() throws Exception {
		signInAs("anna@example.com", "anna123");
		// A bcard code records a view, finishes the reader and opens the card viewer with the
		// scanned id; scanning it again gives the already-viewed toast.
		QRCodeReader card = scan(frame("zalrilin?type=bcard;id=4"));
		await(() -> "You are now viewing this user!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(card.isFinishing());
		Intent viewer = shadowOf(app).getNextStartedActivity();
		assertEquals(BCardViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals("4", viewer.getStringExtra("item_id"));
		scan(frame("zalrilin?type=bcard;id=4"));
		await(() -> "You've already viewed this user.".equals(ShadowToast.getTextOfLatestToast()));

		String[] kinds = {"flyer", "menu", "catalogue"};
		String[] viewers = {"SinglePageViewer", "MultiPageViewer", "MultiPageViewer"};
		for (int i = 0; i < kinds.length; i++) {
			// Each item kind opens its viewer with the scanned id and with pcode_take set.
			scan(frame("zalrilin?type=" + kinds[i] + ";id=7"));
			Intent item = shadowOf(app).getNextStartedActivity();
			assertEquals("name.zalrilin.app." + viewers[i], item.getComponent().getClassName());
			assertEquals("7", item.getStringExtra("item_id"));
			assertTrue(item.getBooleanExtra("pcode_take", false));
		}

		// A blank frame and a code outside this app's scheme start nothing and leave the reader
		// running.
		QRCodeReader blank = scan(new byte[250 * 250]);
		assertFalse(blank.isFinishing());
		QRCodeReader foreign = scan(frame("https://example.org/?type=flyer;id=7"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(foreign.isFinishing());
	}

	@Test
	public void readerValidatesACouponOnceAndOnlyForItsOwner() throws Exception {
		signInAs("bruno@example.com", "bruno123");
		// Only the coupon's owner can convalidate it: another user gets the owner error, the owner
		// succeeds once, and a second scan reports the coupon as used.
		scan(frame("zalrilin?type=coupon;id=21;target=1"));
		await(() -> "Error: You aren't the owner of this coupon.".equals(ShadowToast.getTextOfLatestToast()));
		signInAs("caffe@example.com", "caffe123");
		QRCodeReader first = scan(frame("zalrilin?type=coupon;id=21;target=1"));
		assertEquals("The coupon was succesfully convalidated.", ShadowToast.getTextOfLatestToast());
		assertTrue(first.isFinishing());
		scan(frame("zalrilin?type=coupon;id=21;target=1"));
		assertEquals("Error: Coupon already used.", ShadowToast.getTextOfLatestToast());
	}
}
