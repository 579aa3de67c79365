/*
 * Drives the profile editors through the signed-in tab host. A helper signs in, taps the home edit
 * button, follows the started editor and waits until its save button is enabled. The tests then
 * type into fields, press save and read the backend's user records back through user, which
 * indexes the seeded users array by id minus one. The picture tests open the image picker dialog
 * and pull the capture or pick request out of the activities started for a result. They answer it
 * with a bitmap, or with a content URI whose stream is served from a JPEG written to the cache
 * directory.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import name.zalrilin.name.utils.FileCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static name.zalrilin.app.HomeTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile editors: load, save, and a new picture from camera or gallery. */
public class EditorTest extends AppCase {

	/**
	 * Controller of the signed-in tab host, kept so a test can hand it the intent the editor
	 * starts after a save.
	 */
	ActivityController<TabHostManager> host;

	<T extends Activity> T editor(String email, String password, Class<T> kind) {
		host = signIn(email, password);
		Home home = (Home) HomeGroup.group.getCurrentActivity();
		// Drops the intents started during sign-in, so follow picks up the editor launched by the
		// edit button rather than an earlier screen.
		forgetStarted();
		home.findViewById(R.id.homeEditButton).performClick();
		T editor = follow(home, kind).get();
		// Returns only once the save button is enabled; the tests read field texts right after, so
		// they take the enabled button as the sign that the form was filled.
		await(() -> editor.findViewById(R.id.userEditSave).isEnabled());
		return editor;
	}

	/** The backend's record of the user (seeded ids are their positions plus one). */
	JSONObject user(String id) throws Exception {
		// Id "1" reads index 0 and "3" reads index 2; a non-numeric id throws
		// NumberFormatException, and an id past the array end throws JSONException.
		return backend.store().getJSONArray("users").getJSONObject(Integer.parseInt(id) - 1);
	}

	@Test
	public void personEditorLoadsPagesAndSaves() throws Exception {
		UserProfileEdit editor = editor("anna@example.com", "anna123", UserProfileEdit.class);
		assertEquals("Anna", text(editor.getWindow().getDecorView(), R.id.userEditName));
		assertEquals("Studio Rossi", text(editor.getWindow().getDecorView(), R.id.userEditAt));
		assertEquals("anna.rossi", text(editor.getWindow().getDecorView(), R.id.userEditSkype));

		ViewFlipper pages = editor.findViewById(R.id.editFlipper);
		// Tapping the map tab shows flipper child 2 and swaps the map and work tab images to their
		// on and off drawables.
		editor.findViewById(R.id.editMapC).performClick();
		assertEquals(2, pages.getDisplayedChild());
		assertEquals(R.drawable.edit_map_on, HomeTest.drawable(editor.findViewById(R.id.editMapImage)));
		assertEquals(R.drawable.edit_work_off, HomeTest.drawable(editor.findViewById(R.id.editWorkImage)));
		editor.findViewById(R.id.editSocialC).performClick();
		assertEquals(3, pages.getDisplayedChild());

		// An empty job must block the save: a toast names the required fields and no activity is
		// started.
		type(editor, R.id.userEditJob, "");
		editor.findViewById(R.id.userEditSave).performClick();
		assertEquals("You need to insert at least the Name,Surname and Job.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		type(editor, R.id.userEditName, "Annalisa");
		type(editor, R.id.userEditJob, "Engineer");
		type(editor, R.id.userEditCity, "Florence");
		editor.findViewById(R.id.userEditSave).performClick();
		// The save reaches the backend asynchronously, so the test waits on the name before
		// reading the other keys; the address was not typed and must keep its stored value.
		await(() -> "Annalisa".equals(user("1").optString("name")));
		assertEquals("Engineer", user("1").getString("job"));
		assertEquals("Via Roma 1", user("1").getString("address"));
		// The cached display name stays unset after a save, so home cannot show the new name from
		// the preference and must get it again.
		assertNull(app.getSharedPreferences("zalrilin_prefs", 0).getString("user_name", null));
		// Save starts an intent whose activity extra is 1; giving it to the host through newIntent
		// brings back Home, whose header must then show the new name with the stored surname and
		// the new city.
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(1, home.getIntExtra("activity", 0));
		host.newIntent(home);
		Home shown = (Home) HomeGroup.group.getCurrentActivity();
		await(() -> text(shown.getWindow().getDecorView(), R.id.homeProfileName).equals("Annalisa Rossi"));
		assertEquals("Florence, Italy", text(shown.getWindow().getDecorView(), R.id.homeProfileCity));
	}

	@Test
	public void companyEditorSavesItsFieldsByPosition() throws Exception {
		CompanyProfileEdit editor = editor("caffe@example.com", "caffe123", CompanyProfileEdit.class);
		assertEquals("espresso42", text(editor.getWindow().getDecorView(), R.id.userEditWifi));
		// The company editor requires the company and sector fields; the later save writes vat,
		// skype and sector under their own keys while the untouched wifi password keeps its loaded
		// value.
		type(editor, R.id.userEditSector, "");
		editor.findViewById(R.id.userEditSave).performClick();
		assertEquals("You need to insert at least the Company and Sector fields.", ShadowToast.getTextOfLatestToast());
		type(editor, R.id.userEditSector, "Bakery");
		type(editor, R.id.userEditVat, "IT111");
		type(editor, R.id.userEditSkype, "caffe.c");
		editor.findViewById(R.id.userEditSave).performClick();
		await(() -> "Bakery".equals(user("3").optString("sector")));
		assertEquals("IT111", user("3").getString("vat"));
		assertEquals("caffe.c", user("3").getString("skype"));
		assertEquals("espresso42", user("3").getString("wifipass"));
		// The 60 by 20 picture tagged ROTATE_90 is shown 60 tall, so the company editor turns
		// pictures just as the person editor does.
		assertEquals(60, pickTurnedPicture(editor).getHeight());
	}

	AlertDialog picker(Activity editor) {
		// Tapping the profile image opens the picker; the latest dialog is taken to be it.
		editor.findViewById(R.id.userEditImage).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The picker's request, among the activities started for a result. */
	static Intent forResult(Activity activity, String action) {
		org.robolectric.shadows.ShadowActivity.IntentForResult next;
		// Drains the queue of for-result starts until one carries the wanted action, skipping any
		// others; when none matches, the test fails.
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (action.equals(next.intent.getAction())) return next.intent;
		}
		throw new AssertionError("nothing started for " + action);
	}

	byte[] served(String id) throws Exception {
		// Reads the small profile image the backend serves for the id, so a test can see the
		// stored bytes change after an upload.
		return new URL("http://www.cardshare.example/upload/" + id + "/profile_small.jpg").openStream().readAllBytes();
	}

	@Test
	public void aNewPictureFromCameraOrGalleryIsUploadedAndShown() throws Exception {
		UserProfileEdit editor = editor("anna@example.com", "anna123", UserProfileEdit.class);
		// An empty cache file for the user's small picture is made first; the wait below requires
		// it to be gone after the upload, so a stale cached image cannot be shown.
		File cached = new FileCache(app).getFile("http://www.cardapp.example/upload/1/profile_small.jpg");
		new FileOutputStream(cached).close();
		AlertDialog picker = picker(editor);
		assertEquals("Camera", picker.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Gallery", picker.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Cancel", picker.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		forgetStarted();
		// Camera is the positive button; idling the main looper runs the click's posted work
		// before the request is looked up.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent capture = forResult(editor, MediaStore.ACTION_IMAGE_CAPTURE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The capture result carries the bitmap in the data extra, and the editor must show that
		// very bitmap object.
		shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(photo, ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.userEditImage)).getDrawable()).getBitmap());
		// The upload counts as done once the record's image field reads "1" and the cached file
		// has been deleted.
		await(() -> "1".equals(user("1").optString("image")) && !cached.exists());
		byte[] first = served("1");
		assertTrue(first.length > 0);

		// A gallery pick after the camera upload must show the picture upright at 20 by 60, and
		// the served image must change from the first upload's bytes.
		Bitmap shown = pickTurnedPicture(editor);
		assertEquals(20, shown.getWidth());
		assertEquals(60, shown.getHeight());
		await(() -> !java.util.Arrays.equals(first, served("1")));
	}

	/** Picks from the gallery, which hands over a content URI, a wide picture whose EXIF turns it. */
	Bitmap pickTurnedPicture(Activity editor) throws Exception {
		File picture = new File(app.getCacheDir(), "picked.jpg");
		// A 60 by 20 JPEG tagged ROTATE_90 is read 20 wide and 60 tall by anything that honours
		// its EXIF orientation.
		Bitmap wide = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			wide.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(picture.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// Every open of the URI gets a fresh stream on the file, so the editor can read it more
		// than once; a missing file surfaces as IllegalStateException.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new java.io.FileInputStream(picture);
			} catch (java.io.FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		forgetStarted();
		// Gallery is the negative button; it must start ACTION_PICK, which is answered with the
		// content URI as its data.
		picker(editor).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent pick = forResult(editor, Intent.ACTION_PICK);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.userEditImage)).getDrawable()).getBitmap();
	}

	@Test
	public void aFacebookSignInGetsNoPicker() {
		UserProfileEdit editor = editor("anna@example.com", "anna123", UserProfileEdit.class);
		// The fblogin flag is set before a second editor is built, so only that editor sees it.
		app.getSharedPreferences("zalrilin_prefs", 0).edit().putBoolean("fblogin", true).commit();
		UserProfileEdit fb = org.robolectric.Robolectric.buildActivity(UserProfileEdit.class).setup().get();
		settle();
		// Clears the dialogs of the first editor, so the check looks only at what tapping the
		// second editor's image shows.
		ShadowAlertDialog.reset();
		fb.findViewById(R.id.userEditImage).performClick();
		assertNotEquals("Choose an image for your profile.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
		assertNotNull(editor);
	}
}
