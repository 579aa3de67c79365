/*
 * Receives push messages through the GCM library and turns each one into a system notification.
 * Registration changes are passed on to ServerUtilities.register and unregister. onMessage first
 * hands the message and type extras to Utility.displayMessage. It then picks a title, inbox lines
 * and a target intent by type, and posts the notification under an id taken from the clock. The
 * deleted-message and error callbacks do nothing, except onRecoverableError, which keeps the base
 * class's answer.
 */
package name.zalrilin.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.google.android.gcm.GCMBaseIntentService;

import name.zalrilin.name.utils.ServerUtilities;
import name.zalrilin.name.utils.Utility;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {
	
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Each message must carry a type extra, because equals is called on it directly below. A
        // message without one stops with an exception before any notification is posted, though
        // Utility.displayMessage has already run.
        String message = intent.getExtras().getString("message");
        String type = intent.getExtras().getString("type");
        Utility.displayMessage(context, message, type);
		Bundle nBundle = intent.getExtras();
		// This default target is kept only for newmess or an unknown type. Its flags bring an
		// existing TabHostManager to the front instead of stacking another copy. Every other
		// branch replaces it with a fresh intent that carries none of these flags.
		Intent nIntent = new Intent(context, TabHostManager.class);
		nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.InboxStyle nInboxStyle = new NotificationCompat.InboxStyle();
		int icon = R.drawable.n_icon;
		// A type matching no branch keeps this plain title and an empty inbox style, and a tap
		// opens TabHostManager with no extras.
		String title = "Zalrilin";
        // notifies user
	    if(type.equals("newmess")) {
	    	title = "Zalrilin: Message";
	    	String from = nBundle.getString("sender");
    		String subject = nBundle.getString("subject");
    		String text = nBundle.getString("message");
    		// The message details travel to TabHostManager as a nested bundle under mShow, flagged
    		// with showMessage, next to tab_index 3.
    		Bundle mManager = new Bundle();
    		mManager.putBoolean("showMessage", true);
    		mManager.putString("showFrom", from);
    		mManager.putString("showSubject", subject);
    		mManager.putString("showText", text);
			nIntent.putExtra("tab_index", 3);
			nIntent.putExtra("mShow", mManager);
			nInboxStyle.addLine(Html.fromHtml("<i>New Message:</i>"));
			// The sender and subject are spliced into HTML, so any markup inside them is rendered
			// rather than shown literally.
			nInboxStyle.addLine(Html.fromHtml("<b>From:</b> " + from));
			nInboxStyle.addLine(Html.fromHtml("<b>Subject:</b> " + subject));
			nInboxStyle.addLine(Html.fromHtml("<i><b>Click to view.</b></i> "));
     	} else if (type.equals("view")) {
	    	title = "Zalrilin: View";
    		String viewerName = nBundle.getString("name");
    		String sector = nBundle.getString("sector");
    		String id_target = nBundle.getString("id_target");
			nIntent = new Intent(context, TabHostManager.class);
			nIntent.putExtra("activity", Utility.Profile);
			nIntent.putExtra("tab_index", 2);
			nIntent.putExtra("target_id", id_target);
			nInboxStyle.addLine(Html.fromHtml("<i>A new user is viewing you:</i>"));
			nInboxStyle.addLine(Html.fromHtml("<b>Name:</b> " + viewerName));
			nInboxStyle.addLine(Html.fromHtml("<b>Sector:</b> " + sector));
			nInboxStyle.addLine(Html.fromHtml("<i><b>Click to view.</b></i> "));
     	} else if (type.equals("bcard")) {
	    	title = "Zalrilin: B-Card";
    		String from = nBundle.getString("sender");
    		String id_bcard = nBundle.getString("id_bcard");
			nIntent = new Intent(context, BCardViewer.class);
			nIntent.putExtra("item_id", id_bcard);
			nIntent.putExtra("request", true);
			nInboxStyle.addLine(Html.fromHtml("<i>You received a b-card:</i>"));
			nInboxStyle.addLine(Html.fromHtml("<b>From:</b> " + from));
			nInboxStyle.addLine(Html.fromHtml("<i><b>Click to view.</b></i> "));
     	} else if (type.equals("flyer")) {
	    	title = "Zalrilin: Flyer";
    		String from = nBundle.getString("sender");
    		String itemTitle = nBundle.getString("title");
    		String id_flyer = nBundle.getString("id_flyer");
			nIntent = new Intent(context, SinglePageViewer.class);
			nIntent.putExtra("item_id", id_flyer);
			// Flyers, coupons, catalogues and menus all pass their id as item_id and differ only
			// in viewer class and item_type code. Codes 7 and 10 go to SinglePageViewer, and 9 and
			// 8 go to MultiPageViewer.
			nIntent.putExtra("item_type", 7);
			nInboxStyle.addLine(Html.fromHtml("<i>You received a flyer:</i>"));
			nInboxStyle.addLine(Html.fromHtml("<b>From:</b> " + from));
			nInboxStyle.addLine(Html.fromHtml("<b>Title:</b> " + itemTitle));
			nInboxStyle.addLine(Html.fromHtml("<i><b>Click to view.</b></i> "));
    	} else if (type.equals("coupon")) {
	    	title = "Zalrilin: Coupon";
    		String from = nBundle.getString("sender");
    		String itemTitle = nBundle.getString("title");
    		String id_coupon = nBundle.getString("id_coupon");
			nIntent = new Intent(context, SinglePageViewer.class);
			nIntent.putExtra("item_id", id_coupon);
			nIntent.putExtra("item_type", 10);
			nInboxStyle.addLine(Html.fromHtml("<i>You received a coupon:</i>"));
			nInboxStyle.addLine(Html.fromHtml("<b>From:</b> " + from));
			nInboxStyle.addLine(Html.fromHtml("<b>Title:</b> " + itemTitle));
			nInboxStyle.addLine(Html.fromHtml("<i><b>Click to view.</b></i> "));
    	} else if (type.equals("catalogue")) {
	    	title = "Zalrilin: Catalogue";
    		String from = nBundle.getString("sender");
    		String itemTitle = nBundle.getString("title");
    		String id_cat = nBundle.getString("id_cat");
			nIntent = new Intent(context, MultiPageViewer.class);
			nIntent.putExtra("item_id", id_cat);
			nIntent.putExtra("item_type", 9);
			nInboxStyle.addLine(Html.fromHtml("<i>You received a catalogue:</i>"));
			nInboxStyle.addLine(Html.fromHtml("<b>From:</b> " + from));
			nInboxStyle.addLine(Html.fromHtml("<b>Title:</b> " + itemTitle));
			nInboxStyle.addLine(Html.fromHtml("<i><b>Click to view.</b></i> "));
     	}  else if (type.equals("menu")) {
	    	title = "Zalrilin: Menù";
     		String from = nBundle.getString("sender");
     		String itemTitle = nBundle.getString("title");
     		String id_menu = nBundle.getString("id_menu");
			nIntent = new Intent(context, MultiPageViewer.class);
			nIntent.putExtra("item_id", id_menu);
			nIntent.putExtra("item_type", 8);
			nInboxStyle.addLine(Html.fromHtml("<i>You received a menù:</i>"));
			nInboxStyle.addLine(Html.fromHtml("<b>From:</b> " + from));
			nInboxStyle.addLine(Html.fromHtml("<b>Title:</b> " + itemTitle));
			nInboxStyle.addLine(Html.fromHtml("<i><b>Click to view.</b></i> "));
    	}
		// Seconds since the epoch, truncated to int; for example 12,345,678 ms gives 12,345. Two
		// messages in the same second share an id, so the later notification replaces the earlier
		// one. When both target the same class, FLAG_UPDATE_CURRENT also rewrites the earlier tap
		// intent's extras.
		int n_id = (int) (System.currentTimeMillis()/1000);
		// The id is also the tap intent's request code, so each notification opens its own target.
		PendingIntent pIntent = PendingIntent.getActivity(context, n_id, nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setContentTitle(title)
		.setContentIntent(pIntent)
		.setSound(alarmSound)
		.setTicker(message)
		.setWhen(System.currentTimeMillis())
		.setSmallIcon(icon)
		.setAutoCancel(true);
		// The vibration pattern lists alternating off and on durations in milliseconds: no delay,
		// 100 on, 200 off, then 300 on.
		NotificationCompat.Builder mNotification = builder.setVibrate(new long[] { 0, 100, 200, 300 }).setStyle(nInboxStyle);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(n_id, mNotification.build());
    }

    /**
     * Deleted-message and error events are ignored; nothing is shown or logged for them.
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // Returns the base class's decision on whether to retry after a recoverable error.
        return super.onRecoverableError(context, errorId);
    }

}
