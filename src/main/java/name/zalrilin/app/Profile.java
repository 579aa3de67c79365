/*
 * Shows one user's profile, chosen by the "target_id" intent extra, in a three-page ViewFlipper.
 * Three image buttons and horizontal flings switch pages, and each switch swaps big and small
 * button images to mark the current page. Loading runs as a chain of AsyncTasks. The first fetches
 * the user info and view status and fills the views. Its onPostExecute starts a task that builds
 * the viewing/viewers list, and that task's onPostExecute starts four independent tasks for
 * flyers, coupons, catalogues and menus. Each task makes its network calls in doInBackground and
 * touches views only in onPostExecute.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import name.zalrilin.name.utils.GPSTracker;
import name.zalrilin.name.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OnClickListener interface is used only for the flipper's click listener, registered in
 * onCreate. Its onClick does nothing.
 */
public class Profile extends Activity implements OnClickListener{

	/**
	 * Set to this activity in onCreate. The view/unview reply handlers use it to send the
	 * broadcast and to show toasts.
	 */
	Context context;

	/**
	 * When the profile has an uploaded business card, its child at index 1 is replaced with an
	 * image of that card.
	 */
	private LinearLayout advertisingC;
	private LinearLayout pMobileC;
	private LinearLayout pPhoneC;
	private LinearLayout pWebC;
	private LinearLayout pMapC;
	private LinearLayout pSkypeC;
	private LinearLayout pWifiC;

	/**
	 * These containers receive one 120x170 thumbnail per item, appended in the order the server
	 * returned them.
	 */
	private LinearLayout pFlyersC;
	private LinearLayout pCouponsC;
	private LinearLayout pCataloguesC;
	private LinearLayout pMenusC;


	/**
	 * Hidden once the network list has its adapter.
	 */
	ProgressBar networkProgress;

	private TextView userName;
	private TextView userJob;
	private TextView userCity;
	private TextView userPhone;
	private TextView userMobile;
	private TextView userWeb;
	private TextView userMap;
	private TextView userSkype;
	private TextView userWifi;

	/**
	 * Each header is hidden when its list comes back empty.
	 */
	private TextView flyersHeader, couponsHeader, cataloguesHeader, menusHeader;

	private Button view_button;
	private ImageView userImage;
	/**
	 * Children 0, 1 and 2 are selected by the profile, advertising and network buttons
	 * respectively.
	 */
	private ViewFlipper vf;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	ImageLoader imageLoader;
	ImageView advertisingButton, profileButton, networkButton;
	ListView networkList;

    /**
     * Thresholds are compared with raw MotionEvent pixel distances and the fling velocity. For
     * example, a fling from x=300 to x=200 with 40 of vertical drift and velocityX -800 passes:
     * 100 > 30, 40 <= 250 and 800 > 50.
     */
    private static final int SWIPE_MIN_DISTANCE = 30;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;

	// Horizontal swipes page the flipper and update the tab button images
	class CustomGestureDetector extends SimpleOnGestureListener 
	{
		/**
		 * Rejects flings with too much vertical drift, then picks a direction from the sign of the
		 * horizontal movement. Motion shorter or slower than the thresholds does nothing.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{
			// Any exception raised while handling the fling is swallowed, and the method falls
			// through to return false.
			try 
			{
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

				// Finger moving toward smaller x shows the previous child. ViewFlipper wraps
				// around, so the page before child 0 is the last child.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				{
					vf.setInAnimation(Profile.this, R.anim.slide_in_left);
		            vf.setOutAnimation(Profile.this, R.anim.slide_out_right);
		            vf.showPrevious();
		            
		            // Syncs the button images to the page now shown. The mapping matches the click
		            // handlers: 0 profile, 1 advertising, 2 network.
		            switch (vf.getDisplayedChild()){
			            case 0:
			            	advertisingButton.setImageResource(R.drawable.profile_advertising_small);
			            	profileButton.setImageResource(R.drawable.profile_profile_big);
			            	networkButton.setImageResource(R.drawable.profile_network_small);
			            	break;
			            case 2:
			            	advertisingButton.setImageResource(R.drawable.profile_advertising_small);
			            	profileButton.setImageResource(R.drawable.profile_profile_small);
			            	networkButton.setImageResource(R.drawable.profile_network_big);
			            	break;
			            case 1:
			            	advertisingButton.setImageResource(R.drawable.profile_advertising_big);
			            	profileButton.setImageResource(R.drawable.profile_profile_small);
			            	networkButton.setImageResource(R.drawable.profile_network_small);
			            	break;
		            }
				}  

				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				{
					// Finger moving toward larger x shows the next child with the mirrored slide
					// animations. From the last child this wraps to child 0.
					vf.setInAnimation(Profile.this, R.anim.slide_in_right);
		            vf.setOutAnimation(Profile.this, R.anim.slide_out_left);
		            vf.showNext();
		            
		            switch (vf.getDisplayedChild()){
			            case 0:
			            	advertisingButton.setImageResource(R.drawable.profile_advertising_small);
			            	profileButton.setImageResource(R.drawable.profile_profile_big);
			            	networkButton.setImageResource(R.drawable.profile_network_small);
			            	break;
			            case 2:
			            	advertisingButton.setImageResource(R.drawable.profile_advertising_small);
			            	profileButton.setImageResource(R.drawable.profile_profile_small);
			            	networkButton.setImageResource(R.drawable.profile_network_big);
			            	break;
			            case 1:
			            	advertisingButton.setImageResource(R.drawable.profile_advertising_big);
			            	profileButton.setImageResource(R.drawable.profile_profile_small);
			            	networkButton.setImageResource(R.drawable.profile_network_small);
			            	break;
			        }
				}
			} 
			catch (Exception e) 
			{
			}
			// Returns false so the fling is not reported as consumed.
			return false;
		}
	}
	/**
	 * Id of the profile being shown. Every request below and the business-card viewer intents use
	 * it.
	 */
	String target_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before every findViewById call below, which would otherwise find nothing.
		setContentView(R.layout.profile_layout);
		
		imageLoader = ImageLoader.getInstance();
		context = this;

		// Compared with target_id to hide the view button. Passed as the first argument of the
		// view, unview and check requests.
		final String uid = TabHostManager.user_id;

		target_id = this.getIntent().getStringExtra("target_id");
		gestureDetector = new GestureDetector(new CustomGestureDetector());
		// One touch listener is shared by the flipper, its container and the three buttons, so a
		// fling that starts on any of them pages the flipper.
		gestureListener = new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				return gestureDetector.onTouchEvent(event);
			}
		};

		view_button = (Button) findViewById(R.id.profileUserView);  
		userImage = (ImageView)findViewById(R.id.profileUserImage);
		this.userName = (TextView) findViewById(R.id.profileUserName);
		this.userJob = (TextView) findViewById(R.id.profileUserJob);
		this.userCity = (TextView) findViewById(R.id.profileUserCity);
		this.userPhone = (TextView) findViewById(R.id.profile_phone);
		this.userMobile = (TextView) findViewById(R.id.profile_mobile);
		this.userWeb = (TextView) findViewById(R.id.profile_web);
		this.userMap = (TextView) findViewById(R.id.profile_map);
		this.userSkype = (TextView) findViewById(R.id.profile_skype);
		this.userWifi = (TextView) findViewById(R.id.profile_wifi);

		this.flyersHeader = (TextView) findViewById(R.id.profileFlyersH);
		this.couponsHeader = (TextView) findViewById(R.id.profileCouponsH);
		this.cataloguesHeader = (TextView) findViewById(R.id.profileCataloguesH);
		this.menusHeader = (TextView) findViewById(R.id.profileMenusH);

		this.pPhoneC = (LinearLayout) findViewById(R.id.profilePhoneContainer);
		this.pMobileC = (LinearLayout) findViewById(R.id.profileMobileContainer);
		this.pWebC = (LinearLayout) findViewById(R.id.profileWebContainer);
		this.pSkypeC = (LinearLayout) findViewById(R.id.profileSkypeContainer);
		this.pMapC = (LinearLayout) findViewById(R.id.profileMapContainer);
		this.pWifiC = (LinearLayout) findViewById(R.id.profileWifiContainer);


		this.advertisingC = (LinearLayout) findViewById(R.id.profileAdvertisingC);
		
		this.pFlyersC = (LinearLayout) findViewById(R.id.profileFlyersC);
		this.pCouponsC = (LinearLayout) findViewById(R.id.profileCouponsC);
		this.pCataloguesC = (LinearLayout) findViewById(R.id.profileCataloguesC);
		this.pMenusC = (LinearLayout) findViewById(R.id.profileMenusC);

		networkProgress = (ProgressBar) findViewById(R.id.profileNetworkProgress);


		LinearLayout pFlipperC = (LinearLayout) findViewById(R.id.profileFlipperC);

		this.advertisingButton = (ImageView) findViewById(R.id.profileAdvertisingButton);
		this.profileButton = (ImageView) findViewById(R.id.profileProfileButton);
		this.networkButton = (ImageView) findViewById(R.id.profileNetworkButton);
		networkList = (ListView) findViewById(R.id.profileNetworkList);			   

		// On one's own profile the view/unview button is removed from the layout.
		if (uid.equals(target_id)){
			view_button.setVisibility(View.GONE);
		}

		// Each button does nothing if its page is already shown. Fade animations are set again on
		// every click because a fling replaces them with slide animations.
		advertisingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (vf.getDisplayedChild() != 1){
					advertisingButton.setImageResource(R.drawable.profile_advertising_big);
					profileButton.setImageResource(R.drawable.profile_profile_small);
					networkButton.setImageResource(R.drawable.profile_network_small);

					vf.setInAnimation(Profile.this, R.anim.fade_in);
					vf.setOutAnimation(Profile.this, R.anim.fade_out);
					vf.setDisplayedChild(1);
				}
			}
		});

		profileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (vf.getDisplayedChild() != 0){
					advertisingButton.setImageResource(R.drawable.profile_advertising_small);
					profileButton.setImageResource(R.drawable.profile_profile_big);
					networkButton.setImageResource(R.drawable.profile_network_small);

					vf.setInAnimation(Profile.this, R.anim.fade_in);
					vf.setOutAnimation(Profile.this, R.anim.fade_out);
					vf.setDisplayedChild(0);
				}
			}
		});

		networkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (vf.getDisplayedChild() != 2){
					advertisingButton.setImageResource(R.drawable.profile_advertising_small);
					profileButton.setImageResource(R.drawable.profile_profile_small);
					networkButton.setImageResource(R.drawable.profile_network_big);

					vf.setInAnimation(Profile.this, R.anim.fade_in);
					vf.setOutAnimation(Profile.this, R.anim.fade_out);
					vf.setDisplayedChild(2);
				}
			}
		});

		// vf is assigned only here, after the button listeners were created. Those listeners read
		// the field when clicked, not when built, so this order works.
		this.vf = (ViewFlipper) findViewById(R.id.profile_flipper);
		this.vf.setOnClickListener(this);
		// Registering the shared touch listener needs both gestureListener and vf to be set.
		vf.setOnTouchListener(gestureListener);
		advertisingButton.setOnTouchListener(gestureListener);
		profileButton.setOnTouchListener(gestureListener);
		networkButton.setOnTouchListener(gestureListener);
		pFlipperC.setOnTouchListener(gestureListener);

		// First task: loads the profile and the view status, then fills every profile view.
		new AsyncTask<Void, Void, Void>(){
			private String data, check_query;
			private ProgressDialog loadingProfile;
			@Override
			protected Void doInBackground(Void... params) {

				// Both calls run one after the other on the background thread. Their raw string
				// replies are parsed only in onPostExecute.
				data = HttpRequest.UserInfo(target_id);
				check_query = HttpRequest.CheckView(uid, target_id);

				return null;
			}

			@Override
			protected void onPreExecute() {
				// The non-cancelable dialog uses getParent() as its context, so it is attached to
				// the parent activity's window.
				loadingProfile = ProgressDialog.show(getParent(),"", "Loading profile...", false);
			}

			@Override
			protected void onPostExecute(Void result) {
				// Dismissed before parsing, so a JSON failure still clears the dialog.
				loadingProfile.dismiss();
				try {
					// A missing key or unparsable reply throws JSONException and jumps to the
					// catch at the end. Views set before the failure keep their new values; later
					// ones keep their layout defaults.
					final JSONObject users_info = new JSONObject(data);
					JSONObject check_info = new JSONObject(check_query);

					// Picture source: if "fb" is the literal string "null" and "image" is "0", a
					// bundled drawable is used. If "fb" is "null" otherwise, the upload server's
					// profile_small.jpg under the user id is loaded. Any other "fb" value loads
					// the 200x200 square picture from graph.facebook.com for that id.
					if (users_info.getString("fb").equals("null")){
						if (users_info.getString("image").equals("0")){
							userImage.setImageResource(R.drawable.edit_user_profileimage);
						}else{
							String url = "http://www.uploads.example/upload/"+users_info.getString("id_user")+"/profile_small.jpg";
							imageLoader.displayImage(url, userImage);
						}
					}else{
						String url = "https://graph.facebook.com/"+users_info.getString("fb")+"/picture?type=square&width=200&height=200";
						imageLoader.displayImage(url, userImage);

					}

					// Without an uploaded business card, a card is built from the profile data
					if (users_info.getString("bcard").equals("0")){
						// With no uploaded card, the card's own image view uses the same picture
						// selection.
						ImageView userProfile = (ImageView)findViewById(R.id.bcardProfileImage);

						if (users_info.getString("fb").equals("null")){
							if (users_info.getString("image").equals("0")){
								userProfile.setImageResource(R.drawable.edit_user_profileimage);
							}else{
								String bu_url = "http://www.uploads.example/upload/"+users_info.getString("id_user")+"/profile_small.jpg";
								imageLoader.displayImage(bu_url, userProfile);
							}
						}else{
							String bu_url = "https://graph.facebook.com/"+users_info.getString("fb")+"/picture?type=square&width=200&height=200";
							imageLoader.displayImage(bu_url, userProfile);
						}

						RelativeLayout b_image = (RelativeLayout) findViewById(R.id.bcardLayout);
						TextView b_name = (TextView)findViewById(R.id.bcardProfileUsername);
						TextView b_sector = (TextView)findViewById(R.id.bcardProfileSector);
						TextView b_email = (TextView)findViewById(R.id.bcardProfileEmail);

						// The built card shows name and sector, and its email line is cleared.
						b_name.setText(users_info.getString("name"));
						b_sector.setText(users_info.getString("sector"));
						b_email.setText("");

						// Tapping the card opens BCardViewer with item_id set to target_id and
						// request set to false.
						b_image.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent bcard_viewer = new Intent(Profile.this, BCardViewer.class);
								bcard_viewer.putExtra("item_id", target_id);
								bcard_viewer.putExtra("request", false);
								startActivity(bcard_viewer);
							}
						});

					}else{
						// Removes the layout's placeholder at index 1 and inserts the card image
						// at the same index, so the order of the other children is kept. This
						// requires at least two children in advertisingC.
						advertisingC.removeViewAt(1);
						ImageView new_bcard = new ImageView(Profile.this);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
						// Padding is 50 px on the left and right only.
						new_bcard.setPadding(50, 0, 50, 0);
						new_bcard.setLayoutParams(params);
						String url_b = "http://www.uploads.example/upload/"+users_info.getString("id_user")+"/bcard.jpg";
						imageLoader.displayImage(url_b, new_bcard);
						new_bcard.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent bcard_viewer = new Intent(Profile.this, BCardViewer.class);
								bcard_viewer.putExtra("item_id", target_id);
								bcard_viewer.putExtra("request", false);
								startActivity(bcard_viewer);
							}
						});

						advertisingC.addView(new_bcard, 1);
					}


					// The label is picked from the check reply: "Unview" when "code" is "3101",
					// "View" for any other code. The label is the only record of this state, since
					// the click handler reads it to choose the request.
					if (check_info.getString("code").equals("3101")){
						view_button.setText("Unview");
					} else {
						view_button.setText("View");
					}

					view_button.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The request runs off the UI thread; its reply is read on it.
							final boolean unview = view_button.getText().toString().equals("Unview");
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									// Both requests take the current user id first and the shown
									// profile second.
									return unview ? HttpRequest.UnviewRequest(uid, target_id) : HttpRequest.ViewRequest(uid, target_id);
								}

								@Override
								protected void onPostExecute(String request) {
									if (unview){
										JSONObject data = null;
										try {
											data = new JSONObject(request);
											// Only the code "4609" counts as success. Success
											// sends the ASYNC_VIEWING broadcast and flips the
											// label. Any other code, or an unparsable reply, shows
											// a toast and leaves the label as it was, so the user
											// can tap again.
											if (data.getString("code").equals("4609")){
												Intent i = new Intent();    
												i.setAction("com.zalrilin.name.ASYNC_VIEWING");    
												context.sendBroadcast(i);

												view_button.setText("View");
											}else{
												Toast.makeText(context, "Unview Request Error. Try Again.", Toast.LENGTH_LONG).show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(context, "Unview Request Error. Try Again.", Toast.LENGTH_LONG).show();
										}	
									} else {
										JSONObject data = null;
										try {
											data = new JSONObject(request);
											// Same handling as the unview branch, with the label
											// flipping to "Unview" on success.
											if (data.getString("code").equals("4609")){
												Intent i = new Intent();    
												i.setAction("com.zalrilin.name.ASYNC_VIEWING");    
												context.sendBroadcast(i);

												view_button.setText("Unview");
											}else{
												Toast.makeText(context, "View Request Error. Try Again.", Toast.LENGTH_LONG).show();
											}
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(context, "View Request Error. Try Again.", Toast.LENGTH_LONG).show();
										}	
									}							
								}
							}.execute();
						}
					});

					userName.setText(users_info.getString("name"));
					userJob.setText(users_info.getString("sector"));

					// Builds "city, country" when both are set, or just the city. A country
					// without a city shows nothing. For example, "Lyon" and "France" give "Lyon,
					// France"; "" and "France" give "".
					String city = "";
					if (!users_info.getString("city").equals("")){
						city+=users_info.getString("city");
						if (!users_info.getString("country").equals("")){
							city+=", "+users_info.getString("country");
						}
					}
					userCity.setText(city);

					final String phone = users_info.getString("phone");
					final String mobile = users_info.getString("mobile");

					// An empty number hides its row. Otherwise tapping the row starts ACTION_CALL
					// with a tel: URI, which places the call directly rather than opening the
					// dialer.
					if (phone.equals("")){
						pPhoneC.setVisibility(View.GONE);
					} else {
						userPhone.setText(phone);
						pPhoneC.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"+phone));
								startActivity(callIntent);
							}
						});	
					}

					if (mobile.equals("")){
						pMobileC.setVisibility(View.GONE);
					} else {
						userMobile.setText(mobile);
						pMobileC.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent callIntent = new Intent(Intent.ACTION_CALL);
								callIntent.setData(Uri.parse("tel:"+mobile));
								startActivity(callIntent);
							}
						});	
					}

					// The address row is hidden when the address is empty. Otherwise tapping it
					// opens a maps route to that address.
					if (users_info.getString("address").isEmpty() || users_info.getString("address").equals("")){
						pMapC.setVisibility(View.GONE);
					}else{
						userMap.setText(users_info.getString("address"));
						pMapC.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								try {

									// The target's address and city are re-read from the captured
									// users_info at click time.
									String address = users_info.getString("address");
									String city = users_info.getString("city");
									// The start point comes from the user's own stored address and
									// city, read through Utility.getUserData.
									String myAddress = Utility.getUserData(Profile.this, "user_address");
									String myCity = Utility.getUserData(Profile.this, "user_city");

									// Route starts at the saved address, or at the GPS position when none is saved
									if (myAddress.isEmpty()){
										// If the tracker cannot provide a location, only a toast
										// is shown and no intent is started.
										GPSTracker gpsTracker = new GPSTracker(Profile.this);
										if (gpsTracker.canGetLocation()){
											double myLat = gpsTracker.getLatitude();
											double myLong = gpsTracker.getLongitude();

											// The start is the raw latitude and longitude; the
											// destination is the address and city, each
											// Uri.encode'd. For example, "Main St 1" and "Rome"
											// become daddr=Main%20St%201,Rome, with the separating
											// comma left literal.
											Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
													Uri.parse("http://maps.google.com/maps?saddr="+myLat+","+myLong+"&daddr="+Uri.encode(address)+","+Uri.encode(city)));
											startActivity(intent);
										} else {
											Toast.makeText(Profile.this, "Error: GPS", Toast.LENGTH_LONG).show();
										}
									}else {
										// Both the start and destination parts are encoded
										// separately and joined with a literal comma.
										Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
												Uri.parse("http://maps.google.com/maps?saddr="+Uri.encode(myAddress)+","+Uri.encode(myCity)+"&daddr="+Uri.encode(address)+","+Uri.encode(city)));
										startActivity(intent);
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}

					final String web = users_info.getString("web");
					if (web.equals("")){
						pWebC.setVisibility(View.GONE);
					} else {
						userWeb.setText(web);
						// Opens the web address inside the app by starting TabHostManager with the
						// browser activity and the address as request_id.
						pWebC.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Intent profile = new Intent(Profile.this, TabHostManager.class);
								profile.putExtra("activity", Utility.WebBrowser);
								profile.putExtra("request", Utility.Web);
								profile.putExtra("request_id", web);
								startActivity(profile);	
							}
						});
					}

					final String sykpe = users_info.getString("skype");
					if (sykpe.equals("")){
						pSkypeC.setVisibility(View.GONE);
					} else {
						userSkype.setText(sykpe);
						pSkypeC.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Builds a VIEW intent with the skype:<name>?call URI. When no
									// installed app handles it, startActivity throws
									// ActivityNotFoundException and a toast is shown instead.
									Intent skype_call = new Intent( "android.intent.action.VIEW" );  
									skype_call.setData(Uri.parse("skype:"+sykpe+"?call"));
									startActivity( skype_call ); 
								}  
								catch( ActivityNotFoundException e )  
								{  
									Toast.makeText(Profile.this, "You need Skype installed to make a call.", Toast.LENGTH_LONG).show();
								}  
							}
						});	
					}

					final String wifi = users_info.getString("wifipass");
					// The row is hidden for an empty value or for the literal string "null".
					if (wifi.equals("") || wifi.equals("null")){
						pWifiC.setVisibility(View.GONE);
					} else {
						userWifi.setText(wifi);
						pWifiC.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								// Copies the wifi password to the clipboard
								if(Build.VERSION.SDK_INT < 11){
									android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									clipboard.setText(wifi);
								}
								else { 
									android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("Wifi Pass",wifi);
									clipboard.setPrimaryClip(clip);
								}
								Toast.makeText(Profile.this, "Password saved in memory.", Toast.LENGTH_LONG).show();
							}
						});
					}



				} catch (JSONException e1) {
					// One toast covers the whole parse failure. The network task below still
					// starts, because it comes after this catch.
					e1.printStackTrace();
					Toast.makeText(Profile.this, "Error: Try again.", Toast.LENGTH_LONG).show();
				}

				// Second task: builds the network list as a flat list of Items, with a header Item
				// before each section.
				new AsyncTask<Void, Void, Void>(){
					private ArrayList<Map<String, String>> viewing;
					private ArrayList<Map<String, String>> viewers;
					private ArrayList<Item> items;

					@Override
					protected Void doInBackground(Void... params) {
						viewing = HttpRequest.ViewingRequest(target_id, false);
						viewers = HttpRequest.ViewersRequest(target_id, false);
						items = new ArrayList<Item>();

						Item item = new Item("Viewing");
						items.add(item);

						// If the first map has a "code" key, the section is a status rather than a
						// list of entries. Code "4103" adds the disabled message; any other code
						// adds the empty message. Reading get(0) requires the reply list to have
						// at least one map.
						if (viewing.get(0).containsKey("code")){
							if (viewing.get(0).get("code").equals("4103")){
								items.add(new Item(Item.NO, "This user disabled viewing."));			
							}else{
								items.add(new Item(Item.NO, "This user is viewing no one."));
							}
						}else {
							for (int i = 0; i < viewing.size(); i++){

								// The upload URL is built for every entry but is used only when
								// "fb" is "null" and "image" is not "0".
								String url = "http://www.uploads.example/upload/"+viewing.get(i).get("id")+"/profile_small.jpg";

								String city = "";
								if (!viewing.get(i).get("city").isEmpty()){
									if (!viewing.get(i).get("country").isEmpty()){
										city = viewing.get(i).get("city") + ", " + viewing.get(i).get("country");
									}else{
										city = viewing.get(i).get("city");
									}							
								}

								// Uses the same picture selection as the profile header, applied
								// per entry.
								if (viewing.get(i).get("fb").equals("null")){
									if(viewing.get(i).get("image").equals("0")){
										item = new Item(Item.PROFILE, R.drawable.edit_user_profileimage, viewing.get(i).get("name"), viewing.get(i).get("sector"), city, "");
									}else {
										item = new Item(Item.PROFILE, url, viewing.get(i).get("name"), viewing.get(i).get("sector"), city, "");
									}
								} else {
									String url1 = "https://graph.facebook.com/"+viewing.get(i).get("fb")+"/picture?type=square&width=200&height=200";
									item = new Item(Item.PROFILE, url1, viewing.get(i).get("name"), viewing.get(i).get("sector"), city, "");
								}

								// Entries whose firstLine, with spaces removed, is empty or equals
								// "null" are dropped. For example, " null " becomes "null" and is
								// skipped.
								String lineCheck = item.firstLine.replace(" ", "");
								item.setID(viewing.get(i).get("id"));
								if (!lineCheck.isEmpty() && !lineCheck.equals("null")){
									items.add(item);
								}
							}
						}

						item = new Item("Viewers");
						items.add(item);

						// Same status check and messages as the viewing section, with the viewers
						// wording.
						if (viewers.get(0).containsKey("code")){
							if (viewers.get(0).get("code").equals("4103")){
								items.add(new Item(Item.NO, "This user disabled viewers."));			
							}else{
								items.add(new Item(Item.NO, "This user has no viewers."));
							}
						}else {
							for (int i = 0; i < viewers.size(); i++){
								String url = "http://www.uploads.example/upload/"+viewers.get(i).get("id")+"/profile_small.jpg";
								String city = "";
								if (!viewers.get(i).get("city").isEmpty()){
									if (!viewers.get(i).get("country").isEmpty()){
										city = viewers.get(i).get("city") + ", " + viewers.get(i).get("country");
									}else{
										city = viewers.get(i).get("city");
									}							
								}								

								if (viewers.get(i).get("fb").equals("null")){
									if(viewers.get(i).get("image").equals("0")){
										item = new Item(Item.PROFILE, R.drawable.edit_user_profileimage, viewers.get(i).get("name"), viewers.get(i).get("sector"), city, "");
									}else {
										item = new Item(Item.PROFILE, url, viewers.get(i).get("name"), viewers.get(i).get("sector"), city, "");
									}
								} else {
									// Reuses url for the graph.facebook.com picture, overwriting
									// the unused upload URL.
									url = "https://graph.facebook.com/"+viewers.get(i).get("fb")+"/picture?type=square&width=200&height=200";
									item = new Item(Item.PROFILE, url, viewers.get(i).get("name"), viewers.get(i).get("sector"), city, "");
								}
								item.setID(viewers.get(i).get("id"));
								String lineCheck = item.firstLine.replace(" ", "");

								if (!lineCheck.isEmpty() && !lineCheck.equals("null")){
									items.add(item);
								}
							}

						}

						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						// Builds the adapter on the UI thread from the list that doInBackground
						// finished.
						ItemAdapter adapter = new ItemAdapter(Profile.this, R.layout.list_item_default, items);

						networkList.setAdapter(adapter);
						networkProgress.setVisibility(View.GONE);
						networkList.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int position, long arg3) {
								Intent profile = new Intent(Profile.this, TabHostManager.class);
								// This local target_id shadows the field; it holds the clicked
								// Item's id. The profile opens through TabHostManager with
								// Utility.Profile as the activity.
								String target_id = ((Item) networkList.getAdapter().getItem(position)).getID();
								profile.putExtra("activity", Utility.Profile);
								profile.putExtra("target_id", target_id);
								startActivity(profile);
							}
						});
						// The four content tasks start together from here. Each writes only to its
						// own header and container, so the order in which they finish does not
						// matter.
						new AsyncTask<Void, Void, Void>() {

							private ArrayList<Map<String, String>> flyers;

							@Override
							protected Void doInBackground(Void... params) {

								flyers = HttpRequest.GetPersonalFlyers(target_id);

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								// An empty reply hides the header and leaves the container empty.
								if (flyers.size() == 0){
									flyersHeader.setVisibility(View.GONE);
								} else {
									for (int i = 0 ; i < flyers.size(); i++){

										ImageView flyer_view = new ImageView(Profile.this);
										// Thumbnail size and margins are in pixels: 5 on the left,
										// right and bottom, 0 on top.
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(120, 170);
										params.setMargins(5, 0, 5, 5);
										flyer_view.setLayoutParams(params);

										String url = "http://www.uploads.example/upload/"+flyers.get(i).get("from")+"/flyers/"+flyers.get(i).get("id_flyer")+"/image.jpg";
										imageLoader.displayImage(url, flyer_view);

										// Copies the loop index into a final variable for the
										// listener. The listener reads flyers at click time, which
										// does not change after this task ends.
										final int j = i;
										flyer_view.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent flyer_viewer = new Intent(Profile.this, SinglePageViewer.class);
												flyer_viewer.putExtra("item_id", flyers.get(j).get("id_flyer"));
												// Flyers open in SinglePageViewer with item_type 7.
												flyer_viewer.putExtra("item_type", 7);
												startActivity(flyer_viewer);
											}
										});

										pFlyersC.addView(flyer_view);
									}
								}
							}
						}.execute();

						new AsyncTask<Void, Void, Void>() {

							private ArrayList<Map<String, String>> coupons;

							@Override
							protected Void doInBackground(Void... params) {

								coupons = HttpRequest.GetCoupons(target_id);

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {

								if (coupons.size() == 0){
									couponsHeader.setVisibility(View.GONE);
								} else {
									for (int i = 0 ; i < coupons.size(); i++){

										ImageView flyer_view = new ImageView(Profile.this);
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(120, 170);
										params.setMargins(5, 0, 5, 5);
										flyer_view.setLayoutParams(params);

										// Coupon images come from the coupons folder under the
										// sender's "from" id. They open in SinglePageViewer with
										// item_type 10.
										String url = "http://www.uploads.example/upload/"+coupons.get(i).get("from")+"/coupons/"+coupons.get(i).get("id_coupon")+"/image.jpg";
										imageLoader.displayImage(url, flyer_view);

										final int j = i;
										flyer_view.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent flyer_viewer = new Intent(Profile.this, SinglePageViewer.class);
												flyer_viewer.putExtra("item_id", coupons.get(j).get("id_coupon"));
												flyer_viewer.putExtra("item_type", 10);
												startActivity(flyer_viewer);
											}
										});

										pCouponsC.addView(flyer_view);
									}
								}
							}
						}.execute();

						new AsyncTask<Void, Void, Void>() {

							private ArrayList<Map<String, String>> catalogues;

							@Override
							protected Void doInBackground(Void... params) {

								catalogues = HttpRequest.GetCatalogues(target_id);

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {

								if (catalogues.size() == 0){
									cataloguesHeader.setVisibility(View.GONE);
								} else {
									for (int i = 0 ; i < catalogues.size(); i++){

										ImageView flyer_view = new ImageView(Profile.this);
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(120, 170);
										params.setMargins(5, 0, 5, 5);
										flyer_view.setLayoutParams(params);

										// For catalogues, the first page image (image0.jpg) is the
										// thumbnail. Catalogues open in MultiPageViewer with
										// item_type 9.
										String url = "http://www.uploads.example/upload/"+catalogues.get(i).get("from")+"/catalogues/"+catalogues.get(i).get("id_catalogue")+"/image0.jpg";
										imageLoader.displayImage(url, flyer_view);

										final int j = i;
										flyer_view.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent flyer_viewer = new Intent(Profile.this, MultiPageViewer.class);
												flyer_viewer.putExtra("item_id", catalogues.get(j).get("id_catalogue"));
												flyer_viewer.putExtra("item_type", 9);
												startActivity(flyer_viewer);
											}
										});

										pCataloguesC.addView(flyer_view);
									}
								}
							}
						}.execute();

						new AsyncTask<Void, Void, Void>() {

							private ArrayList<Map<String, String>> menus;

							@Override
							protected Void doInBackground(Void... params) {

								menus = HttpRequest.GetMenus(target_id);

								return null;
							}

							@Override
							protected void onPostExecute(Void result) {

								if (menus.size() == 0){
									menusHeader.setVisibility(View.GONE);
								} else {
									for (int i = 0 ; i < menus.size(); i++){

										ImageView flyer_view = new ImageView(Profile.this);
										LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(120, 170);
										params.setMargins(5, 0, 5, 5);
										flyer_view.setLayoutParams(params);

										// Menus use the same first-page thumbnail as catalogues
										// and open in MultiPageViewer with item_type 8.
										String url = "http://www.uploads.example/upload/"+menus.get(i).get("from")+"/menus/"+menus.get(i).get("id_menu")+"/image0.jpg";
										imageLoader.displayImage(url, flyer_view);

										final int j = i;
										flyer_view.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent flyer_viewer = new Intent(Profile.this, MultiPageViewer.class);
												flyer_viewer.putExtra("item_id", menus.get(j).get("id_menu"));
												flyer_viewer.putExtra("item_type", 8);
												startActivity(flyer_viewer);
											}
										});

										pMenusC.addView(flyer_view);
									}

								}

							}
						}.execute();
					}

					@Override
					protected void onPreExecute() {
						// Adds nothing to the base behaviour.
						super.onPreExecute();
					}

				}.execute();


			}

		}.execute();

	}
	/**
	 * Target of the flipper's click listener. Taps on the flipper have no effect here.
	 */
	@Override
	public void onClick(View arg0) {

	}
	public static Intent getOpenFacebookIntent(Context context,String fb_id) {
		Intent intent;
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/"+fb_id));
		} catch (Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage"));
		}

		return intent;
	}

}
