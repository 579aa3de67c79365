// Starts the app on its host here, Robolectric: the backend stand-in, then the launcher activity
// Login, and prints what the screen shows. With -Demail=... -Dpassword=... it also signs in as a
// user would and prints the screen that follows. Run: mvn -B test-compile exec:exec@start
package name.zalrilin.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import name.zalrilin.app.Login;
import name.zalrilin.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Backend.start();
		Activity screen = Robolectric.buildActivity(Login.class).setup().get();
		show(screen);
		String email = System.getProperty("email"), password = System.getProperty("password");
		if (email != null && password != null) {
			((EditText) screen.findViewById(R.id.loginEmail)).setText(email);
			((EditText) screen.findViewById(R.id.loginPassword)).setText(password);
			screen.findViewById(R.id.loginButton).performClick();
			idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next == null) {
				show(screen);
			} else {
				show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
			}
		}
	}

	static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	static void show(Activity screen) throws InterruptedException {
		idle();
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String line = view.getClass().getSimpleName() + ": " + text.getText();
			if (text.getHint() != null) line += " [" + text.getHint() + "]";
			if (text.getText().length() > 0 || text.getHint() != null) System.out.println(line);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
