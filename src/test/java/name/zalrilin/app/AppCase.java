/*
 * Base for the Robolectric tests: before each test it starts and resets the backend, takes the
 * application and clears every static loaded, disabled and refresh flag on TabHostManager. Tests
 * then drive activities on the main looper with await and settle, which alternate idling the
 * looper with real sleeps so worker threads can post their results. signIn ties the helpers
 * together: it drains the started-activity record, forces the stored login flag off, submits the
 * Login form, waits for the next start and builds the tab host from that intent.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import name.zalrilin.stub.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app against the backend stand-in, fresh from its seed for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	/**
	 * Set fresh in startBackend; subclasses read its store to check what the app sent.
	 */
	protected Backend backend;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		backend = Backend.start();
		backend.reset();
		app = RuntimeEnvironment.getApplication();
		// The flags are static, so they outlive a test in the same process; without this reset a
		// test that awaits a flag becoming true would pass at once on a value left by an earlier
		// test.
		TabHostManager.loadedUpdates = TabHostManager.loadedInbox = TabHostManager.loadedOutbox = false;
		TabHostManager.loadedViewing = TabHostManager.loadedViewers = TabHostManager.loadedBCards = false;
		TabHostManager.loadedFlyers = TabHostManager.loadedCoupons = TabHostManager.loadedCatalogues = TabHostManager.loadedMenus = false;
		TabHostManager.disabledViewers = TabHostManager.disabledViewing = false;
		TabHostManager.refreshViewingOnResume = TabHostManager.refreshUpdatesOnResume = TabHostManager.refreshFlyersOnResume = false;
		TabHostManager.refreshMenusOnResume = TabHostManager.refreshCataloguesOnResume = TabHostManager.refreshViewersOnResume = false;
	}

	/**
	 * Polled by await; it may throw, and any checked exception is wrapped in
	 * IllegalStateException.
	 */
	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds (background work and images included). */
	protected static void await(Condition condition) {
		try {
			// Gives up after 15 seconds of wall time. Each round idles the looper first, so posted
			// results are seen before the check, then sleeps 20 ms to let worker threads run; the
			// final assert re-checks once so the failure reports the last state.
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.holds()) return;
				sleep(20);
			}
			assertTrue("condition not reached in time", condition.holds());
		} catch (RuntimeException | AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets pending background work finish and its results arrive. */
	protected static void settle() {
		// A fixed 15 rounds of 30 ms, about 450 ms in all, with no condition; used where no single
		// state marks completion.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(30);
		}
	}

	/**
	 * Turns an interrupt into an unchecked exception so callers need no throws clause.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The text of the QR code a picture shows. */
	protected static String qrText(android.graphics.Bitmap picture) throws Exception {
		// Copies the ARGB pixels row by row with stride w for ZXing; decode throws
		// NotFoundException when no code is found, and callers let it propagate.
		int w = picture.getWidth(), h = picture.getHeight();
		int[] pixels = new int[w * h];
		picture.getPixels(pixels, 0, w, 0, 0, w, h);
		com.google.zxing.LuminanceSource source = new com.google.zxing.RGBLuminanceSource(w, h, pixels);
		return new com.google.zxing.MultiFormatReader().decode(new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source))).getText();
	}

	protected static android.graphics.Bitmap shown(android.widget.ImageView view) {
		// The cast throws ClassCastException unless the view holds a BitmapDrawable.
		return ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Puts the device at a place the location manager then reports. */
	protected void placeDevice(double latitude, double longitude) {
		android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		// Permission, location switch and GPS provider are all enabled so a location lookup
		// reaches the last-known fix set below.
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** The activity this one started last, built and shown as the platform would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
		// Removes one entry from the started-activity record, so it is no longer seen by later
		// reads.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", next != null);
		assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(expected.getName()));
		// setup runs create, start, post-create, resume and visible on the activity built from the
		// same intent.
		return Robolectric.buildActivity(expected, next).setup();
	}

	/** Forgets the activities started so far (the record is shared by all activities). */
	protected void forgetStarted() {
		// Drains every entry, so later reads see only starts made after this call.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** Signs in through the Login form; returns the tab host it opens. */
	protected ActivityController<TabHostManager> signIn(String email, String password) {
		forgetStarted();
		// The stored logged flag is forced false before Login is built, so each sign-in starts
		// from the same preference state.
		app.getSharedPreferences(Login.LOGIN_PREFS, 0).edit().putBoolean("logged", false).commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.loginEmail, email);
		type(login, R.id.loginPassword, password);
		login.findViewById(R.id.loginButton).performClick();
		// The click's result arrives later, so the test waits for a start to be queued; peek
		// leaves it in place for follow to take.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		ActivityController<TabHostManager> host = follow(login, TabHostManager.class);
		// Lets the tab host's first loads run before it is returned.
		settle();
		return host;
	}
}
