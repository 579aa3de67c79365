/*
 * Tests the Login activity against the test backend from AppCase: form sign-in, registration, the
 * remembered and automatic sign-in, sign-out, and behaviour without a network. Answers arrive
 * asynchronously, so most checks poll with await. forgetStarted is called before each new Login,
 * so peekNextStartedActivity sees only what that Login starts. State passes between steps through
 * the Login.LOGIN_PREFS preferences, TabHostManager's static fields and backend.store(), which
 * tests edit directly to force refusals.
 */
package name.zalrilin.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in screen: sign in, register, stay signed in, sign out. */
public class LoginTest extends AppCase {

	/**
	 * Opens the same preferences file that Login writes to, in mode 0, so tests can read and
	 * preset "logged", "user_id" and the stored credentials.
	 */
	SharedPreferences prefs() {
		return app.getSharedPreferences(Login.LOGIN_PREFS, 0);
	}

	String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Clears earlier started intents first, then fills and submits a fresh form. It does not wait
	 * for the answer, so callers must await whatever result they expect.
	 */
	Login submit(String email, String password) {
		forgetStarted();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.loginEmail, email);
		type(login, R.id.loginPassword, password);
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	@Test
	public void launcherOpensTheSignInForm() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// The first activity that answers the launcher intent must be Login.
		assertEquals(Login.class.getName(), launchers.get(0).activityInfo.name);

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("E-mail", ((TextView) login.findViewById(R.id.loginEmail)).getHint());
		assertEquals("Password", ((TextView) login.findViewById(R.id.loginPassword)).getHint());
		assertTrue(login.findViewById(R.id.loginButton).isShown());
		assertTrue(login.findViewById(R.id.authButton).isShown());
	}

	@Test
	public void seededAccountSignsInToTheTabHost() {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		// A successful sign-in stores user_id "1" and u_type "0" in the preferences, mirrors the
		// id into the static TabHostManager.user_id, and opens the tab host on tab 2.
		assertEquals("1", prefs().getString("user_id", null));
		assertEquals("0", prefs().getString("u_type", null));
		assertEquals("1", TabHostManager.user_id);
		assertEquals(2, host.get().getTabHost().getCurrentTab());
	}

	@Test
	public void firstSignInOpensTheEditorOfTheAccountsKind() {
		// The first sign-in of each account passes through TabHostManager and then opens the
		// profile editor for that account's kind. Clearing "logged" between the two sign-ins keeps
		// the second Login from taking the stored automatic sign-in path.
		follow(follow(submitAndWait("elena@example.com", "elena123"), TabHostManager.class).get(), UserProfileEdit.class);
		prefs().edit().putBoolean("logged", false).commit();
		follow(follow(submitAndWait("fabbrica@example.com", "fabbrica123"), TabHostManager.class).get(), CompanyProfileEdit.class);
	}

	/**
	 * Waits until this Login has recorded a started activity, which only happens after a
	 * successful answer.
	 */
	Login submitAndWait(String email, String password) {
		Login login = submit(email, password);
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	@Test
	public void refusedSignInsSayWhy() {
		Login wrong = submit("anna@example.com", "nope");
		await(() -> text(wrong, R.id.loginResult).equals("E-mail or password are wrong."));
		// A wrong password and an account waiting for activation give different messages. The
		// waiting account starts no activity.
		Login waiting = submit("dario@example.com", "dario123");
		await(() -> text(waiting, R.id.loginResult).equals("Your e-mail is waiting for activation."));
		assertNull(shadowOf(waiting).getNextStartedActivity());
	}

	@Test
	public void rememberMeRefillsTheFormAfterSigningOut() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.loginEmail, "anna@example.com");
		type(login, R.id.loginPassword, "anna123");
		((CheckBox) login.findViewById(R.id.loginRemember)).setChecked(true);
		login.findViewById(R.id.loginButton).performClick();
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		signOut(follow(login, TabHostManager.class));
		forgetStarted();
		Login form = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("anna@example.com", text(form, R.id.loginEmail));
		assertEquals("anna123", text(form, R.id.loginPassword));

		forgetStarted();
		type(form, R.id.loginEmail, "bruno@example.com");
		type(form, R.id.loginPassword, "bruno123");
		((CheckBox) form.findViewById(R.id.loginRemember)).setChecked(false);
		form.findViewById(R.id.loginButton).performClick();
		await(() -> shadowOf(form).peekNextStartedActivity() != null);
		follow(form, TabHostManager.class);
		// The second account was signed in without "remember me", yet a new Login still signs in
		// by itself, so the automatic sign-in follows "logged" and not the tick box. After that
		// sign-out the form comes back empty and unticked.
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		await(() -> shadowOf(again).peekNextStartedActivity() != null);
		ActivityController<TabHostManager> bruno = follow(again, TabHostManager.class);
		assertEquals("2", prefs().getString("user_id", null));
		signOut(bruno);
		Login plain = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("", text(plain, R.id.loginEmail));
		assertFalse(((CheckBox) plain.findViewById(R.id.loginRemember)).isChecked());
	}

	/**
	 * The first settle lets pending loads finish before logout. The logout menu item is invoked
	 * directly rather than through a real menu. The second settle lets the sign-out requests
	 * complete before callers check the backend or preferences.
	 */
	TabHostManager signOut(ActivityController<TabHostManager> host) {
		settle();
		TabHostManager tabs = host.get();
		tabs.onOptionsItemSelected(new RoboMenuItem(R.id.homeMenuLogout));
		settle();
		return tabs;
	}

	@Test
	public void aStoredSignInSignsInByItselfUntilTheBackendRefusesIt() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.loginEmail, "anna@example.com");
		type(login, R.id.loginPassword, "anna123");
		((CheckBox) login.findViewById(R.id.loginRemember)).setChecked(true);
		login.findViewById(R.id.loginButton).performClick();
		await(() -> prefs().getBoolean("logged", false));
		forgetStarted();
		Login again = Robolectric.buildActivity(Login.class).setup().get();
		// When a sign-in is stored, the new Login shows only a progress bar. The form flipper is
		// never inflated.
		assertNotNull(again.findViewById(R.id.loginProgressBar));
		assertNull(again.findViewById(R.id.loginFlipper));
		await(() -> shadowOf(again).peekNextStartedActivity() != null);
		follow(again, TabHostManager.class);

		// Changing the stored password of the first user, the account signed in above, makes the
		// next automatic sign-in fail. Login then finishes, clears "logged" and starts a new Login
		// that shows the form.
		backend.store().getJSONArray("users").getJSONObject(0).put("password", "changed");
		forgetStarted();
		Login refused = Robolectric.buildActivity(Login.class).setup().get();
		await(refused::isFinishing);
		assertFalse(prefs().getBoolean("logged", true));
		Login restarted = follow(refused, Login.class).get();
		assertNotNull(restarted.findViewById(R.id.loginFlipper));
	}

	@Test
	public void registerPagesAndAnswers() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		ViewFlipper pages = login.findViewById(R.id.loginFlipper);
		// Two clicks on the right footer link reach the register page, and the footer labels
		// change to match it.
		login.findViewById(R.id.footerRightLink).performClick();
		login.findViewById(R.id.footerRightLink).performClick();
		assertTrue(pages.getCurrentView().findViewById(R.id.registerButton) != null);
		assertEquals("Privacy", text(login, R.id.footerLeftLink));
		assertEquals("Login", text(login, R.id.footerRightLink));

		// The empty field, the malformed address and the mismatched passwords are refused on the
		// device. After settle, the user count is unchanged, so none of the three reached the
		// backend.
		int users = backend.store().getJSONArray("users").length();
		register(login, "", "pw", "pw", true);
		assertEquals("You must fill all the fields.", text(login, R.id.registerResult));
		register(login, "not-an-address", "pw", "pw", true);
		assertEquals("Invalid E-Mail.", text(login, R.id.registerResult));
		register(login, "new@example.com", "pw", "other", true);
		assertEquals("Different passwords.", text(login, R.id.registerResult));
		settle();
		assertEquals(users, backend.store().getJSONArray("users").length());

		register(login, "new@example.com", "pw", "pw", false);
		await(() -> text(login, R.id.registerResult).equals("Successful registered! Activate your account by e-mail."));
		// Choosing the second radio button stores the new user with type "1". Registering the same
		// address again reports that it is pending activation. An existing account reports that it
		// is already registered.
		assertEquals("1", backend.store().getJSONArray("users").getJSONObject(users).getString("type"));
		register(login, "new@example.com", "pw", "pw", false);
		await(() -> text(login, R.id.registerResult).equals("This e-mail is waiting for activation."));
		register(login, "anna@example.com", "pw", "pw", true);
		await(() -> text(login, R.id.registerResult).equals("This e-mail is already registered."));
	}

	/**
	 * Fills the register page and picks radio child 0 or 1. registerResult is blanked before the
	 * click, so each await sees this answer and not the previous one.
	 */
	void register(Login login, String email, String password, String again, boolean person) {
		type(login, R.id.registerEmail, email);
		type(login, R.id.registerPassword, password);
		type(login, R.id.registerCheckPassword, again);
		RadioGroup kind = login.findViewById(R.id.registerType);
		((RadioButton) kind.getChildAt(person ? 0 : 1)).setChecked(true);
		((TextView) login.findViewById(R.id.registerResult)).setText("");
		login.findViewById(R.id.registerButton).performClick();
	}

	@Test
	public void signingOutUnregistersAndForgetsTheSignIn() throws Exception {
		ActivityController<TabHostManager> host = signIn("anna@example.com", "anna123");
		// Sign-in registers exactly one push entry. Sign-out removes it, resets the static loaded
		// flags, clears "logged", finishes the tab host and starts a Login that shows the form.
		await(() -> backend.store().optJSONObject("push").length() == 1);
		TabHostManager tabs = signOut(host);
		assertEquals(0, backend.store().optJSONObject("push").length());
		assertFalse(TabHostManager.loadedUpdates || TabHostManager.loadedViewers || TabHostManager.loadedInbox);
		assertFalse(prefs().getBoolean("logged", true));
		assertTrue(tabs.isFinishing());
		follow(tabs, Login.class);
		assertNotNull(Robolectric.buildActivity(Login.class).setup().get().findViewById(R.id.loginFlipper));
	}

	@Test
	public void aStoredFacebookSignInFindsNoSessionAndFallsBackToTheForm() {
		// A stored Facebook sign-in with no session behind it makes Login show "ERROR", clear
		// "fblogin", finish and start a new form.
		prefs().edit().putBoolean("fblogin", true).putString("fbid", "123").commit();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		await(login::isFinishing);
		assertEquals("ERROR", text(login, R.id.loginResult));
		assertFalse(prefs().getBoolean("fblogin", true));
		assertNotNull(follow(login, Login.class).get().findViewById(R.id.loginFlipper));
	}

	@Test
	public void withoutANetworkNothingIsSent() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes both sign-in and register stop at a toast. The backend
		// request counter is unchanged after settle.
		shadowOf(cm).setActiveNetworkInfo(null);
		int sent = backend.requests;
		Login login = submit("anna@example.com", "anna123");
		assertEquals("No Internet Connection.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		register(login, "new@example.com", "pw", "pw", true);
		assertEquals("No Internet Connection.", ShadowToast.getTextOfLatestToast());
		settle();
		assertEquals(sent, backend.requests);
	}

	@Test
	public void aStoredSignInOfADeactivatedAccountRestartsTheForm() throws Exception {
		// Stored credentials for an account that has been switched inactive make the automatic
		// sign-in show the activation message, clear "logged" and restart Login with the form.
		prefs().edit().putBoolean("logged", true).putString("email", "anna@example.com").putString("password", "anna123").commit();
		backend.store().getJSONArray("users").getJSONObject(0).put("active", false);
		forgetStarted();
		Login stored = Robolectric.buildActivity(Login.class).setup().get();
		await(stored::isFinishing);
		assertEquals("Your e-mail is waiting for activation.", text(stored, R.id.loginResult));
		assertFalse(prefs().getBoolean("logged", true));
		assertNotNull(follow(stored, Login.class).get().findViewById(R.id.loginFlipper));
	}

	@Test
	public void anAnswerThatIsNoSignInCodeShowsError() {
		// HttpRequest.hash_code is a static field, so it keeps its value across tests. The finally
		// block restores it even if an await fails. While it is changed, the answer is not
		// accepted, Login shows "ERROR" and the progress bar is hidden again.
		String hash = HttpRequest.hash_code;
		HttpRequest.hash_code = "refused";
		try {
			Login login = submit("anna@example.com", "anna123");
			await(() -> text(login, R.id.loginResult).equals("ERROR"));
			assertEquals(View.INVISIBLE, login.findViewById(R.id.loginProgressBar).getVisibility());
		} finally {
			HttpRequest.hash_code = hash;
		}
	}
}
