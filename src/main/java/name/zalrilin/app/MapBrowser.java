/*
 * One screen: a web view from browser_layout, loaded once in onCreate.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the place in the "user_info" extra on a map page, inside the app as InAppBrowser does. */
public class MapBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser_layout);
		WebView wb = (WebView) findViewById(R.id.browserView);
		// A plain WebViewClient keeps followed links inside this view rather than handing them to
		// another app.
		wb.setWebViewClient(new WebViewClient());
		wb.getSettings().setJavaScriptEnabled(true);
		// Uri.encode escapes the extra so spaces and symbols survive in the query.
		wb.loadUrl("http://maps.google.com/maps?q=" + Uri.encode(getIntent().getStringExtra("user_info")));
	}
}
