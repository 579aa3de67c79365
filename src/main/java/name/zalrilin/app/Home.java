/*
 * A home screen activity shows the signed-in user's profile summary above a ViewFlipper with three
 * pages: updates (child 0), viewers (child 1) and viewing (child 2). Tabs 0, 1, 3 and 4 of
 * TabHostManager.tabHost start disabled. They are enabled only once profile data is in hand,
 * either read from stored user data when a user name is saved or fetched in the background through
 * HttpRequest.UserInfo and then stored. The three lists are filled from TabHostManager's static
 * collections by the refresh methods. These run in onCreate when the matching loaded flag is set,
 * and later whenever a refresh broadcast arrives. Taps on update rows search TabHostManager's item
 * collections for a matching id to pick which activity to start.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import name.zalrilin.name.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends Activity implements View.OnClickListener{
	/**
	 * Held statically, so the static showProgressBars method can reach these views without an
	 * instance. Each onCreate overwrites them with the newest activity's views.
	 */
	static ListView updateList;
	static ListView viewingList;
	static ListView viewersList;
	static LinearLayout updatesContainer;
	LinearLayout viewersContainer;
	
	private TextView profileName;
	private TextView profileJob;
	private TextView profileCity;
	
	/**
	 * Each bar stays visible until its list gets an adapter in the matching refresh method.
	 * showProgressBars makes the updates bar visible again.
	 */
	public static ProgressBar updatesProgress;
	public static ProgressBar viewersProgress;
	public static ProgressBar viewingProgress;
	
	private LinearLayout profileImage;
	
	ImageLoader imageLoader;
	
	/**
	 * Set to this activity in onCreate. The refresh methods pass it to ItemAdapter.
	 */
	static Context context;
	
	ImageView viewingButton;
	ImageView updateButton;
	ImageView viewersButton;
	
	/**
	 * Swipe thresholds in MotionEvent pixel units. For example, a fling 40 px to the left at 60
	 * px/s with 100 px of vertical drift flips the page. A fling with 300 px of vertical drift is
	 * rejected outright.
	 */
	private static final int SWIPE_MIN_DISTANCE = 30;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 50;
	private ViewFlipper vf;
	
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	
	/**
	 * Created in onCreate and registered in onResume. One receiver instance serves all three
	 * refresh actions.
	 */
	private refreshListener listener = null;
	
	/**
	 * Guards against registering the receiver again each time onResume runs. onDestroy reads it to
	 * decide whether to unregister.
	 */
	private Boolean refreshListenerIsRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_layout);
		// Tabs 0, 1, 3 and 4 stay disabled until the profile is known, while index 2 is left as it
		// is. They are re-enabled in the cached branch below or after a successful fetch.
		TabHostManager.tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
		TabHostManager.tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
		TabHostManager.tabHost.getTabWidget().getChildTabViewAt(3).setEnabled(false);
		TabHostManager.tabHost.getTabWidget().getChildTabViewAt(4).setEnabled(false);
		imageLoader = ImageLoader.getInstance();
		context = this;
		listener = new refreshListener();
		
		// Every touch on the flipper, its container and the three page buttons is passed through
		// this detector. Flings therefore reach CustomGestureDetector wherever they start.
		gestureDetector = new GestureDetector(new CustomGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		// On API levels above 9, this replaces the thread policy for this thread with one that
		// permits everything, so no StrictMode thread checks are reported.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// The lists must be looked up before the refresh calls further down, because those calls
		// set their adapters.
		updateList = (ListView) findViewById(R.id.updatesList);
		viewingList = (ListView) findViewById(R.id.homeViewingList);
		viewersList= (ListView) findViewById(R.id.homeViewersList);
		
		Button editButton = (Button) findViewById(R.id.homeEditButton);
		profileImage = (LinearLayout) findViewById(R.id.homeProfileImage);
		
		profileName = (TextView) findViewById(R.id.homeProfileName);
		profileJob = (TextView) findViewById(R.id.homeProfileJob);
		profileCity = (TextView) findViewById(R.id.homeProfileCity);
		
		viewingProgress = (ProgressBar) findViewById(R.id.homeViewingProgress);
		updatesProgress = (ProgressBar) findViewById(R.id.homeUpdatesProgress);
		viewersProgress = (ProgressBar) findViewById(R.id.homeViewersProgress);
		
		LinearLayout flipperContainer = (LinearLayout) findViewById(R.id.homeFlipperC);
		
		viewingButton = (ImageView) findViewById(R.id.homeViewingButton);
		updateButton = (ImageView) findViewById(R.id.homeUpdateButton);
		viewersButton = (ImageView) findViewById(R.id.homeViewersButton);
		
		// Each button jumps straight to one page: viewing shows child 2, update child 0 and
		// viewers child 1. The pressed button's icon becomes the big variant and the other two
		// become small. The guard skips the fade when that page is already shown. vf is only
		// assigned later in onCreate, but clicks can only arrive after onCreate returns.
		viewingButton.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				if(vf.getDisplayedChild() != 2)
				{
					viewingButton.setImageResource(R.drawable.flipper_viewing_big);
					updateButton.setImageResource(R.drawable.flipper_update_small);
					viewersButton.setImageResource(R.drawable.flipper_viewers_small);
					vf.setInAnimation(Home.this, R.anim.fade_in);
					vf.setOutAnimation(Home.this, R.anim.fade_out);
					vf.setDisplayedChild(2);
				}
			}
		});
		updateButton.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				if(vf.getDisplayedChild() != 0)
				{
					viewingButton.setImageResource(R.drawable.flipper_viewing_small);
					updateButton.setImageResource(R.drawable.flipper_update_big);
					viewersButton.setImageResource(R.drawable.flipper_viewers_small);
					vf.setInAnimation(Home.this, R.anim.fade_in);
					vf.setOutAnimation(Home.this, R.anim.fade_out);
					vf.setDisplayedChild(0);
				}
			}
		});
		viewersButton.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				if(vf.getDisplayedChild() != 1)
				{
					viewingButton.setImageResource(R.drawable.flipper_viewing_small);
					updateButton.setImageResource(R.drawable.flipper_update_small);
					viewersButton.setImageResource(R.drawable.flipper_viewers_big);
					vf.setInAnimation(Home.this, R.anim.fade_in);
					vf.setOutAnimation(Home.this, R.anim.fade_out);
					vf.setDisplayedChild(1);
				}
			}
		});
		
		// The spinner inside the profile image layout is hidden once the image finishes loading or
		// the default drawable is set.
		final ImageView pImageThumb = (ImageView) profileImage.findViewById(R.id.image);
		final ProgressBar pImageProgress = (ProgressBar) profileImage.findViewById(R.id.progress);
		
		// A stored user name selects the cached path. Without one, the profile is fetched from the
		// server and stored.
		String username = Utility.getUserData(Home.this, "user_name");
		final boolean fb = Utility.getUserBool(Home.this, "fblogin");
		
		if(username!=null)
		{
			// With cached data present, the tabs can be enabled at once.
			TabHostManager.tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(true);
			TabHostManager.tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
			TabHostManager.tabHost.getTabWidget().getChildTabViewAt(3).setEnabled(true);
			TabHostManager.tabHost.getTabWidget().getChildTabViewAt(4).setEnabled(true);
			
			profileName.setText(username);
        	profileJob.setText(Utility.getUserData(Home.this, "user_sector"));
        	
        	// Utility.FormatCity joins the stored city and country into a single display line.
        	profileCity.setText(Utility.FormatCity(Utility.getUserData(Home.this, "user_city"), Utility.getUserData(Home.this, "user_country")));
        	
        	String user_image = Utility.getUserData(Home.this, "user_image");
        	
        	// For a Facebook login the picture always comes from the Graph picture endpoint for
        	// the stored fbid at 200x200. The stored image flag is not consulted.
        	if(fb)
        	{
        		String url = "https://graph.facebook.com/" + Utility.getUserData(Home.this, "fbid") + "/picture?type=square&width=200&height=200";
        		imageLoader.displayImage(url, pImageThumb, new SimpleImageLoadingListener() {
    				@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						pImageProgress.setVisibility(View.GONE);
					}
				});
        	}
        	else
        	{
            	// A stored image value of "0" means no uploaded picture, so the bundled default
            	// drawable is shown and the spinner is hidden at once.
            	if(user_image.equals("0"))
            	{
            		pImageThumb.setImageResource(R.drawable.edit_user_profileimage);
            		pImageProgress.setVisibility(View.GONE);
            	}
            	else
            	{
            		// The uploaded picture lives at a fixed path keyed by TabHostManager.user_id.
            		// Here the image loader may serve it from its caches.
            		String url = "http://www.cardshare.example/upload/" + TabHostManager.user_id +"/profile_small.jpg";
            		
        			imageLoader.displayImage(url, pImageThumb, new SimpleImageLoadingListener() {
        				@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							pImageProgress.setVisibility(View.GONE);
						}
					});
            	}
        	}
		}
		else
		{
			// The network call runs in doInBackground. onPostExecute runs on the main thread,
			// which is why it may touch views and tabs.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					return HttpRequest.UserInfo(TabHostManager.user_id);
				}
				@Override
				protected void onPostExecute(String result)
				{
		        	JSONObject users_info;
					try {
						// Any missing key throws JSONException, which jumps to the catch below.
						// The rest of the block is then skipped, including storing the data and
						// enabling the tabs.
						users_info = new JSONObject(result);
	                	if(fb)
	                	{
	                		String url = "https://graph.facebook.com/" + Utility.getUserData(Home.this, "fbid") + "/picture?type=square&width=200&height=200";
	                		imageLoader.displayImage(url, pImageThumb, new SimpleImageLoadingListener() {
	            				@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									super.onLoadingComplete(imageUri, view, loadedImage);
									pImageProgress.setVisibility(View.GONE);
								}
							});
	                	}
	                	else
	                	{
	                    	if(users_info.getString("image").equals("0"))
	                    	{
	                    		pImageThumb.setImageResource(R.drawable.edit_user_profileimage);
	                    		pImageProgress.setVisibility(View.GONE);
	                    	}
	                    	else
	                    	{
	                    		String url = "http://www.cardshare.example/upload/" + TabHostManager.user_id +"/profile_small.jpg";
	                    		// The URL is the same for every picture this user uploads, so the
	                    		// memory and disk cache entries are removed first. Otherwise
	                    		// displayImage could show an earlier copy instead of downloading
	                    		// the current one.
	                    		MemoryCacheUtil.removeFromCache(url, imageLoader.getMemoryCache());
	                    		DiscCacheUtil.removeFromCache(url, imageLoader.getDiscCache());
	                			imageLoader.displayImage(url, pImageThumb, new SimpleImageLoadingListener() {
	                				@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										super.onLoadingComplete(imageUri, view, loadedImage);
										pImageProgress.setVisibility(View.GONE);
									}
								});
	                    	}
	                	}
	                	
	                	profileName.setText(users_info.getString("name"));
	                	profileJob.setText(users_info.getString("sector"));
	                	
	                	profileCity.setText(Utility.FormatCity(users_info.getString("city"), users_info.getString("country")));
	                	
	                	// Storing the fetched fields, including user_name, means the next onCreate
	                	// takes the cached branch instead of fetching again.
	                	Utility.setUserData(Home.this, "user_image", users_info.getString("image"));
	                	Utility.setUserData(Home.this, "user_name", users_info.getString("name"));
	                	Utility.setUserData(Home.this, "user_sector", users_info.getString("sector"));
	                	Utility.setUserData(Home.this, "user_address", users_info.getString("address"));
	                	Utility.setUserData(Home.this, "user_city", users_info.getString("city"));
	                	Utility.setUserData(Home.this, "user_country", users_info.getString("country"));
	                	Utility.setUserData(Home.this, "user_bcard", users_info.getString("bcard"));
	                	Utility.setUserData(Home.this, "user_phone", users_info.getString("phone"));
	                	Utility.setUserData(Home.this, "user_web", users_info.getString("web"));
	                	Utility.setUserData(Home.this, "user_email", users_info.getString("email"));
	                	
	                	// Tabs are enabled only after every field above was read and stored
	                	// without error.
	                	TabHostManager.tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(true);
	        			TabHostManager.tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);
	        			TabHostManager.tabHost.getTabWidget().getChildTabViewAt(3).setEnabled(true);
	        			TabHostManager.tabHost.getTabWidget().getChildTabViewAt(4).setEnabled(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute();
		}
		
		// A list is filled here only if TabHostManager already has its data. Otherwise its spinner
		// stays until the matching broadcast triggers the refresh.
		if(TabHostManager.loadedUpdates)
			refreshUpdates();
		if(TabHostManager.loadedViewers)
			refreshViewers();
		if(TabHostManager.loadedViewing)
			refreshViewing();
		
        // Assigned after the button listeners are set up. Those listeners only read vf when
        // clicked, after onCreate has finished.
        vf = (ViewFlipper) findViewById(R.id.home_flipper);
        // The click listener is the empty onClick below. The touch listeners route flings on all
        // these views into the same gesture detector.
        vf.setOnClickListener(this);
        vf.setOnTouchListener(gestureListener);
        flipperContainer.setOnTouchListener(gestureListener);
        viewingButton.setOnTouchListener(gestureListener);
        updateButton.setOnTouchListener(gestureListener);
        viewersButton.setOnTouchListener(gestureListener);
		
		// A user_type of "0" opens the personal profile editor. Any other value opens the company
		// editor.
		editButton.setOnClickListener(new View.OnClickListener() {
        	private Intent edit;
		@Override
			public void onClick(View v) {
        		if(TabHostManager.user_type.equals("0"))
        			edit = new Intent(Home.this, UserProfileEdit.class);
        		else edit = new Intent(Home.this, CompanyProfileEdit.class);
        		startActivity(edit);
        	}
        });
		
		// A tap reads the Item at that adapter position and opens TabHostManager with the Profile
		// activity marker and that item's id as target_id.
		viewingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        		Intent profile = new Intent(Home.this, TabHostManager.class);
        		String target_id = ((Item)(viewingList.getAdapter().getItem(position))).getID();
				profile.putExtra("activity", Utility.Profile);
        		profile.putExtra("target_id", target_id);
        		startActivity(profile);
        	}
        });
		
		// Mirrors the viewing list handler, but reads from the viewers adapter.
		viewersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        		Intent profile = new Intent(Home.this, TabHostManager.class);
        		String target_id = ((Item)(viewersList.getAdapter().getItem(position))).getID();
				profile.putExtra("activity", Utility.Profile);
        		profile.putExtra("target_id", target_id);
        		startActivity(profile);
        	}
        });
		
		//UPDATES
		updateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// The tapped position indexes TabHostManager.updates, not the adapter, so both lists
			// must be in the same order. u_type is parsed with Integer.valueOf, and a non-numeric
			// value throws NumberFormatException.
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				Log.v("POSITION", "INDEX: "+position);
				Log.v("POSITION", "LENGTH: "+TabHostManager.updates.size());
				int update_type = Integer.valueOf(TabHostManager.updates.get(position).get("u_type"));
				String target_id = (TabHostManager.updates.get(position).get("u_t_id"));
				Log.v("POSITION", "TYPE: "+update_type);
				switch(update_type)
				{
				// Types 1 and 2 both open the target's profile in TabHostManager, passing
				// tab_index 2.
				case 1: //profile related
					Intent profile = new Intent(Home.this, TabHostManager.class);
	        		profile.putExtra("activity", Utility.Profile);
	        		profile.putExtra("target_id", target_id);
	        		profile.putExtra("tab_index", 2);
	        		startActivity(profile);
					break;
				case 2: //profile related
					Intent v_profile = new Intent(Home.this, TabHostManager.class);
					v_profile.putExtra("activity", Utility.Profile);
					v_profile.putExtra("target_id", target_id);
					v_profile.putExtra("tab_index", 2);
					startActivity(v_profile);
					break;
				// Types 3 and 4 match target_id against each bcard's id_user and pass the matching
				// list index as item_pos. The loop does not stop at a match, so every matching
				// entry starts a viewer. A toast appears only when none match.
				case 3: //bcard - open in app
					boolean found = false;
					for(int i = 0; i<TabHostManager.bcards.size(); i++)
					{
						if(TabHostManager.bcards.get(i).get("id_user").equals(target_id))
						{
							Intent bcard_viewer = new Intent(Home.this, BCardViewer.class);
			        		bcard_viewer.putExtra("item_pos", i);
							startActivity(bcard_viewer);
							found = true;
						}
					}
					if(!found)
						Toast.makeText(Home.this, "You don't have this bcard anymore!", Toast.LENGTH_SHORT).show();
					break;
				case 4: //bcard - open in app
					boolean found_2 = false;
					for(int i = 0; i<TabHostManager.bcards.size(); i++)
					{
						if(TabHostManager.bcards.get(i).get("id_user").equals(target_id))
						{
							Intent bcard_viewer = new Intent(Home.this, BCardViewer.class);
			        		bcard_viewer.putExtra("item_pos", i);
							startActivity(bcard_viewer);
							found_2 = true;
						}
					}
					if(!found_2)
						Toast.makeText(Home.this, "You don't have this bcard anymore!", Toast.LENGTH_SHORT).show();
					break;
				// Flyers are matched on id_flyer and opened in SinglePageViewer with item_type 7.
				case 5: //flyer - open in app
					boolean found_3 = false;
					for(int i = 0; i<TabHostManager.flyers.size(); i++)
					{
						if(TabHostManager.flyers.get(i).get("id_flyer").equals(target_id))
						{
							Intent flyer_viewer = new Intent(Home.this, SinglePageViewer.class);
			        		flyer_viewer.putExtra("item_pos", i);
							flyer_viewer.putExtra("item_type", 7);
							startActivity(flyer_viewer);
							found_3 = true;
						}
					}
					if(!found_3)
						Toast.makeText(Home.this, "You don't have this flyer anymore!", Toast.LENGTH_SHORT).show();
					break;
				// Catalogues are matched on id_catalogue and opened in MultiPageViewer with
				// item_type 9.
				case 6: //catalogue - open in app
					boolean found_4 = false;
					for(int i = 0; i<TabHostManager.catalogues.size(); i++)
					{
						if(TabHostManager.catalogues.get(i).get("id_catalogue").equals(target_id))
						{
							Intent cat_viewer = new Intent(Home.this, MultiPageViewer.class);
			        		cat_viewer.putExtra("item_pos", i);
			        		cat_viewer.putExtra("item_type", 9);
							startActivity(cat_viewer);
							found_4 = true;
						}
					}
					if(!found_4)
						Toast.makeText(Home.this, "You don't have this catalogue anymore!", Toast.LENGTH_SHORT).show();
					break;
				// Coupons are matched on id_coupon and opened in SinglePageViewer with item_type
				// 10.
				case 7: //coupon - open in app
					boolean found_5 = false;
					for(int i = 0; i<TabHostManager.coupons.size(); i++)
					{
						if(TabHostManager.coupons.get(i).get("id_coupon").equals(target_id))
						{
							Intent coupon_viewer = new Intent(Home.this, SinglePageViewer.class);
			        		coupon_viewer.putExtra("item_pos", i);
			        		coupon_viewer.putExtra("item_type", 10);
							startActivity(coupon_viewer);
							found_5 = true;
						}
					}
					if(!found_5)
						Toast.makeText(Home.this, "You don't have this coupon anymore!", Toast.LENGTH_SHORT).show();
					break;
				// Menus are matched on id_menu and opened in MultiPageViewer with item_type 8.
				case 8: //menu - open in app
					boolean found_6 = false;
					for(int i = 0; i<TabHostManager.menus.size(); i++)
					{
						if(TabHostManager.menus.get(i).get("id_menu").equals(target_id))
						{
							Intent menu_viewer = new Intent(Home.this, MultiPageViewer.class);
			        		menu_viewer.putExtra("item_pos", i);
			        		menu_viewer.putExtra("item_type", 8);
							startActivity(menu_viewer);
							found_6 = true;
						}
					}
					if(!found_6)
						Toast.makeText(Home.this, "You don't have this menu anymore!", Toast.LENGTH_SHORT).show();
					break;
				// Any other update type is ignored and the tap does nothing.
				default:
					break;
				}
			}
		});
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// One receiver instance is registered under three filters, one per refresh action. The
		// flag keeps this from repeating on later resumes.
		if(refreshListenerIsRegistered == false)
		{
			 registerReceiver(listener, new IntentFilter("com.zalrilin.name.REFRESH_UPDATES"));
			 registerReceiver(listener, new IntentFilter("com.zalrilin.name.REFRESH_VIEWING"));
			 registerReceiver(listener, new IntentFilter("com.zalrilin.name.REFRESH_VIEWERS"));
			 refreshListenerIsRegistered = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A single unregisterReceiver call removes the receiver from every filter it was
		// registered with.
		if (refreshListenerIsRegistered) unregisterReceiver(listener);
	}
	
	/**
	 * Builds a fresh adapter over the current TabHostManager.viewers_items on every call, so rows
	 * added to that list since the last call appear. The spinner is then hidden.
	 */
	public void refreshViewers()
	{
		final ItemAdapter adapter = new ItemAdapter(context, R.layout.list_item_default, TabHostManager.viewers_items);
		viewersList.setAdapter(adapter);
		viewersProgress.setVisibility(View.GONE);
	}
	/**
	 * Same as refreshViewers, but for TabHostManager.viewing_items and the viewing list.
	 */
	public void refreshViewing()
	{
		final ItemAdapter adapter = new ItemAdapter(context, R.layout.list_item_default, TabHostManager.viewing_items);
		viewingList.setAdapter(adapter);
		viewingProgress.setVisibility(View.GONE);
	}
	/**
	 * Same as refreshViewers, but for TabHostManager.update_items. The update tap handler indexes
	 * TabHostManager.updates by the same positions.
	 */
	public void refreshUpdates()
	{
		final ItemAdapter adapter = new ItemAdapter(context, R.layout.list_item_default, TabHostManager.update_items);
		updateList.setAdapter(adapter);
		updatesProgress.setVisibility(View.GONE);
	}
	/**
	 * Only the updates spinner is made visible again. The viewers and viewing bars are left as
	 * they are.
	 */
	static void showProgressBars()
	{
		updatesProgress.setVisibility(View.VISIBLE);
	}
	/**
	 * Required by View.OnClickListener. The flipper is registered with it in onCreate, but a click
	 * does nothing.
	 */
	@Override
	public void onClick(View arg0) {
	}
	/**
	 * Turns horizontal flings into page changes and keeps the three button icons in step with the
	 * page shown.
	 */
	class CustomGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A fling that drifts more than 250 px vertically is ignored, even if it also
                // moves far enough horizontally.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	// A leftward fling of more than 30 px at over 50 px/s moves to the next page.
                	// ViewFlipper.showNext wraps, so from child 2 it goes to child 0.
                	vf.setInAnimation(Home.this, R.anim.slide_in_right);
        			vf.setOutAnimation(Home.this, R.anim.slide_out_left);
                    vf.showNext();
                    // Reads the child actually shown after the flip and enlarges the matching
                    // icon, the same mapping the buttons use.
                    switch(vf.getDisplayedChild())
                    {
                    case 0:
                    	viewingButton.setImageResource(R.drawable.flipper_viewing_small);
						updateButton.setImageResource(R.drawable.flipper_update_big);
						viewersButton.setImageResource(R.drawable.flipper_viewers_small);
                    	break;
                    case 1:
                    	viewingButton.setImageResource(R.drawable.flipper_viewing_small);
						updateButton.setImageResource(R.drawable.flipper_update_small);
						viewersButton.setImageResource(R.drawable.flipper_viewers_big);
                    	break;
                    case 2:
                    	viewingButton.setImageResource(R.drawable.flipper_viewing_big);
						updateButton.setImageResource(R.drawable.flipper_update_small);
						viewersButton.setImageResource(R.drawable.flipper_viewers_small);
                    	break;
                    }
                }  
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	// A rightward fling moves to the previous page. showPrevious wraps too, so
                	// from child 0 it goes to child 2.
                	vf.setInAnimation(Home.this, R.anim.slide_in_left);
                	vf.setOutAnimation(Home.this, R.anim.slide_out_right);
                    vf.showPrevious();
                    // Same icon mapping as for the leftward fling, applied after the move back.
                    switch(vf.getDisplayedChild())
                    {
                    case 0:
                    	viewingButton.setImageResource(R.drawable.flipper_viewing_small);
						updateButton.setImageResource(R.drawable.flipper_update_big);
						viewersButton.setImageResource(R.drawable.flipper_viewers_small);
                    	break;
                    case 1:
                    	viewingButton.setImageResource(R.drawable.flipper_viewing_small);
						updateButton.setImageResource(R.drawable.flipper_update_small);
						viewersButton.setImageResource(R.drawable.flipper_viewers_big);
                    	break;
                    case 2:
                    	viewingButton.setImageResource(R.drawable.flipper_viewing_big);
						updateButton.setImageResource(R.drawable.flipper_update_small);
						viewersButton.setImageResource(R.drawable.flipper_viewers_small);
                    	break;
                    }
                }  
                
            } catch (Exception e) {
            }
            // The fling is always reported as not handled, whether or not a page changed.
            return false;
        }
    }
	
	
	
	
	
	
	  /**
	   * Maps each refresh action to its refresh method. It is registered without a handler, so
	   * onReceive runs on the main thread and can safely reset the list adapters.
	   */
	  protected class refreshListener extends BroadcastReceiver 
	  {  
	        @Override  
	        public void onReceive(Context context, Intent intent) 
	        {  
	                
	            // Actions are compared exactly, and an action other than these three is ignored.
	            if (intent.getAction().equals("com.zalrilin.name.REFRESH_UPDATES"))
	            {
	            	refreshUpdates();
	            }
	            else if(intent.getAction().equals("com.zalrilin.name.REFRESH_VIEWING"))
	            {
	            	refreshViewing();
	            }
	            else if (intent.getAction().equals("com.zalrilin.name.REFRESH_VIEWERS"))
	            {
	            	refreshViewers();
	            }
	        }
	  }
}
