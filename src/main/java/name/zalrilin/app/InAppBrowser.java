/*
 * Opens a web page in an embedded WebView, chosen by two intent extras: an int request code and a
 * request_id string that is appended to a fixed address for that code.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import name.zalrilin.name.utils.Utility;

public class InAppBrowser extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_layout);
        
        // When the extra is absent, the Utility.Web value is used, and a code outside 10 to 13
        // loads nothing.
        int request = getIntent().getIntExtra("request",Utility.Web);
        String id =  getIntent().getStringExtra("request_id");
        final WebView wb = (WebView) findViewById(R.id.browserView);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to
        // another app.
        wb.setWebViewClient(new WebViewClient());
        wb.getSettings().setJavaScriptEnabled(true);
        wb.getSettings().setAppCacheEnabled(true);
        wb.getSettings().setSupportZoom(true); 
        wb.getSettings().setBuiltInZoomControls(true); 
        wb.getSettings().setDomStorageEnabled(true); 
        switch (request) {

        case 10 :               wb.stopLoading();
                                wb.loadUrl("http://m.facebook.com/?rdr#!/profile.php?_user="+id);
                                break;
        case 11 :               wb.stopLoading();  
                                // Here request_id is taken as a host and path, with the scheme
                                // added in front.
                                wb.loadUrl("http://"+id);
                                break;
        case 12 :               wb.stopLoading();  
                                wb.loadUrl("http://mobile.twitter.com/"+id);
                                break;
        case 13 :               wb.stopLoading();  
                                wb.loadUrl("http://touch.www.linkedin.com/profile/view?id="+id);
                                break;

        }

    }
}
