/*
 * Hosts five tabs (search, bcard, home, mail and more) and keeps the lists they show in static
 * fields. On creation it reads the stored user, builds the tabs and starts one background task for
 * each list whose static loaded flag is false. Each task fetches one list through HttpRequest into
 * a static field, may turn it into display Items, sets its loaded flag and may broadcast a REFRESH
 * action so listeners can redraw. Later reloads come from refresh flags read in onResume, from
 * ASYNC broadcasts while the activity is resumed, from push-message broadcasts and from the
 * refresh menu item. Incoming intents pick the tab and, for the home tab, which screen its group
 * shows; logout clears the flags, the stored login and the push registration before returning to
 * Login.
 */
package name.zalrilin.app;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Map;

import name.zalrilin.name.utils.GPSTracker;
import name.zalrilin.name.utils.ServerUtilities;
import name.zalrilin.name.utils.Utility;
import name.zalrilin.name.utils.WakeLocker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state is static, so lists, loaded flags and refresh flags outlive one instance of the
 * activity for the life of the process. That is why onCreate skips any load whose flag is still
 * true from an earlier instance, and why resetLoaded is needed to force a full reload after
 * logout.
 */
public class TabHostManager extends TabActivity {
	
	/**
	 * Read from shared preferences in onCreate and null when nothing is stored there; every list
	 * request passes user_id.
	 */
	public static String user_id;
	/**
	 * Compared with "0" on first login to choose between the user and the company profile editor.
	 */
	public static String user_type;
	/**
	 * Set to this activity in onCreate; the GCM tasks use it from their background threads.
	 */
	static Context context = null;
	/**
	 * Tab indexes follow the addTab calls in onCreate: 0 Search, 1 BCard, 2 Home, 3 Mail, 4 More.
	 */
	static TabHost tabHost = null;
	/**
	 * Tab index taken from the last intent, defaulting to 2 (Home).
	 */
	private int tab;
	
	/**
	 * Each loaded flag is false while its list is being fetched or was never fetched, and true
	 * once that task's onPostExecute has run.
	 */
	static boolean loadedUpdates = false;
	static boolean loadedInbox = false;
	static boolean loadedOutbox = false;
	
	/**
	 * Both must be true before contacts can be derived; asyncContacts and the users lookup in
	 * AsyncUpdates check them together.
	 */
	static boolean loadedViewing = false;
	static boolean loadedViewers = false;
	
	static boolean loadedBCards = false;
	static boolean loadedFlyers = false;
	static boolean loadedCoupons = false;
	static boolean loadedCatalogues = false;
	static boolean loadedMenus = false;
	
	public static boolean refreshOnResume = false;
	
	/**
	 * onResume reads these public switches, and each is reset to false before its task starts, so
	 * one request gives one reload.
	 */
	public static boolean refreshViewingOnResume = false;
	public static boolean refreshViewersOnResume = false;
	
	public static boolean refreshFlyersOnResume = false;
	public static boolean refreshMenusOnResume = false;
	public static boolean refreshCataloguesOnResume = false;
	
	public static boolean refreshUpdatesOnResume = false;
	
	/**
	 * Set to true when the server answers the viewers or viewing request with a code entry instead
	 * of users; no shown code sets them back.
	 */
	static boolean disabledViewers = false;
	static boolean disabledViewing = false;
	
	/**
	 * Spinner shown while updates load, kept as a field so that onPause, onDestroy and the next
	 * AsyncUpdates can close it.
	 */
	public ProgressDialog updateProgress;

	/**
	 * One receiver instance serves all six ASYNC actions; the Boolean guard stops onResume from
	 * registering it again without an onPause in between.
	 */
	private refreshListener listener = null;
	private Boolean refreshListenerIsRegistered = false;
	
	//LOCATION
	public static GPSTracker mGPS;
	/**
	 * Taken once in onCreate from the GPS tracker and not refreshed anywhere in this class.
	 */
	static double LATITUDE;
	static double LONGITUDE;
	
	//IMAGELOADER
	public static ImageLoader imageLoader;
	
	/**
	 * Users fetched one by one while updates are built, kept as maps whose id sits under
	 * "id_user". It is replaced by an empty list on each onCreate, so it only saves repeat
	 * requests within one run.
	 */
	static ArrayList<Map<String, String>> cache_users;
	
	/**
	 * Raw server rows; the lists of Item below hold what is built from them for display.
	 */
	static ArrayList<Map<String, String>> updates;
	static ArrayList<Integer> users_temp_id = new ArrayList<Integer>();
	
	static ArrayList<Map<String, String>> inbox;
	static ArrayList<Map<String, String>> outbox;
	
	static ArrayList<Map<String, String>> viewing;
	static ArrayList<Map<String, String>> viewers;
	
	static ArrayList<Map<String, String>> bcards;
	static ArrayList<Map<String, String>> flyers;
	static ArrayList<Map<String, String>> coupons;
	static ArrayList<Map<String, String>> catalogues;
	static ArrayList<Map<String, String>> menus;
	
	/**
	 * Built in each task's background step and published in onPostExecute on the main thread.
	 */
	static ArrayList<Item> viewing_items;
	static ArrayList<Item> viewers_items;
	
	static ArrayList<Item> update_items;
	static ArrayList<Item> updates_items;
	
	static ArrayList<Item> outbox_items;
	static ArrayList<Item> inbox_items;
	
	/**
	 * Obtained lazily on the registration thread.
	 */
	GoogleCloudMessaging gcm;
	/**
	 * Empty means there is no GCM registration id yet; server registration is only attempted with
	 * a non-empty id.
	 */
	String regId = ""; 
	
	/**
	 * Non-null only while a server registration is pending or running, so onDestroy can cancel it.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	/**
	 * Index of the tab shown before the latest change; the change listener compares the new index
	 * with it to pick the slide direction.
	 */
	int currentTab = 2;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Same default as onCreate: an intent that names no tab opens Home.
		tab = intent.getIntExtra("tab_index", 2);
		tabHost.setCurrentTab(tab);
		
		// Only Mail (3) and Home (2) need extra work; for any other index switching the tab is all
		// that happens.
		switch (tab) {
			case 3:
				// A new-message notification hands its message to the Mail tab.
				Bundle mShow = intent.getBundleExtra("mShow");
				// The Mail activity is found by the tag it was added with; the cast holds because
				// addTab binds the tag "Mail" to MessageManager.
				if (mShow != null) ((MessageManager) getLocalActivityManager().getActivity("Mail")).showMessage(mShow.getString("showText"), mShow.getString("showSubject"), mShow.getString("showFrom"));
				break;
			case 2:
				
				// Chooses the screen shown in the home tab's group: 1 Home, 2 Profile, 3
				// InAppBrowser, 4 MapBrowser; any other value leaves the group as it is.
				int hg_index = intent.getIntExtra("activity", Utility.Home);
				switch (hg_index) {
				
					case 1:
						// With CLEAR_TOP and a fixed id, the local activity manager reuses or
						// restarts the screen under that id instead of stacking another copy; the
						// decor view of its window then becomes the group's content.
						Intent group_intent = new Intent(getApplicationContext(), Home.class);
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						View view = HomeGroup.group.getLocalActivityManager().startActivity("Home", group_intent).getDecorView();
						HomeGroup.group.setContentView(view);
						break;
						
					case 2:
						group_intent = new Intent(getApplicationContext(), Profile.class);
						// Profile needs the target user and its type, both copied from the
						// incoming intent.
						group_intent.putExtra("target_id",intent.getStringExtra("target_id"));
						group_intent.putExtra("type", intent.getStringExtra("type"));
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						view = HomeGroup.group.getLocalActivityManager().startActivity("Profile", group_intent).getDecorView();
						HomeGroup.group.setContentView(view);
						break;
						
					case 3:
						group_intent = new Intent(getApplicationContext(), InAppBrowser.class);
						// request falls back to Utility.Web when the intent carries none.
						group_intent.putExtra("request",intent.getIntExtra("request", Utility.Web));
						group_intent.putExtra("request_id", intent.getStringExtra("request_id"));
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						view = HomeGroup.group.getLocalActivityManager().startActivity("InAppBrowser", group_intent).getDecorView();
						HomeGroup.group.setContentView(view);
						break;
						
					case 4:
						group_intent = new Intent(getApplicationContext(), MapBrowser.class);
						// The user data is passed on as the same string the intent carried.
						group_intent.putExtra("user_info", intent.getStringExtra("user_info"));
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						view = HomeGroup.group.getLocalActivityManager().startActivity("MapBrowser", group_intent).getDecorView();
						HomeGroup.group.setContentView(view);
						break;
						
				}
		}	
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabhost_layout);
        
        // Stored before any task starts, because the GCM tasks read context.
        context = this;
        
        // Created here but only registered in onResume.
        listener = new refreshListener();
        
        /* IMAGELOADER INITIALIZATION */
        DisplayImageOptions iDefaultOptions = new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .showImageOnFail(R.drawable.ic_error)
        .imageScaleType(ImageScaleType.EXACTLY)
        .build();
        
		// A single download thread, images cached in memory and on disk, decoded as RGB_565 (2
		// bytes per pixel instead of 4) and scaled exactly to the target view; failed loads show
		// the error drawable.
		ImageLoaderConfiguration iConfig = new ImageLoaderConfiguration.Builder(this)
		.defaultDisplayImageOptions(iDefaultOptions)
		.threadPoolSize(1)
		.build();
		
		// The loader is a singleton, so it must be initialised here before any tab shows images
		// through it.
		ImageLoader.getInstance().init(iConfig);
		
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = getApplicationContext().getSharedPreferences("zalrilin_prefs", 0);
		
		// Both can be null if login never stored them; the first-login branch below calls equals
		// on user_type, so it expects u_type to be stored.
		user_type = prefs.getString("u_type", null);
		user_id = prefs.getString("user_id", null);
		// A fresh cache each time the activity is created.
		cache_users = new ArrayList<Map<String, String>>();
		
		// The coordinates are read once, right after the tracker is built.
		mGPS = new GPSTracker(this);
		
		boolean isGPSEnabled = mGPS.isGPSEnabled;
		LATITUDE = mGPS.getLatitude();
		LONGITUDE = mGPS.getLongitude();
		
		// Only lists that are not loaded yet are fetched, since the static flags may be true from
		// an earlier instance; the ten tasks run in the background and can finish in any order.
		if (!TabHostManager.loadedViewing) { new AsyncViewing().execute(); }
		if (!TabHostManager.loadedViewers) { new AsyncViewers().execute(); }
		if (!TabHostManager.loadedBCards) { new AsyncBCards().execute(); }
		if (!TabHostManager.loadedFlyers) { new AsyncFlyers().execute(); }
		if (!TabHostManager.loadedCatalogues) { new AsyncCatalogues().execute(); }
		if (!TabHostManager.loadedCoupons) { new AsyncCoupons().execute(); }
		if (!TabHostManager.loadedMenus) { new AsyncMenus().execute(); }
		if (!TabHostManager.loadedInbox) { new AsyncInbox().execute(); }
		if (!TabHostManager.loadedOutbox) { new AsyncOutbox().execute(); }
		if (!TabHostManager.loadedUpdates) { new AsyncUpdates().execute(); }
		
        // Must be set before addTab, which adds to this field.
        tabHost = getTabHost();
        tabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
        
        // Same default as onNewIntent: Home.
        tab = getIntent().getIntExtra("tab_index", 2);
        
        // The call order fixes each tab's index, and the rest of the class refers to tabs by
        // number (2 Home, 3 Mail).
        addTab(R.drawable.tab_search,"Search", Search.class);
        addTab(R.drawable.tab_bcard,"BCard", BCard.class);
        addTab(R.drawable.tab_home,"Home", HomeGroup.class);
        addTab(R.drawable.tab_mail,"Mail", MessageManager.class);
        addTab(R.drawable.tab_other,"More", OtherGroup.class);
        
        // Example: going from Home (2) to Mail (3) slides the new view in from the right, and
        // going to Search (0) slides it in from the left.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            	View currentView = tabHost.getCurrentView();
                if (tabHost.getCurrentTab() > currentTab)
                    currentView.setAnimation( inFromRightAnimation() );
                else
                    currentView.setAnimation( outToRightAnimation() );

                // Stored after the direction is chosen; storing it first would always compare the
                // tab with itself.
                currentTab = getTabHost().getCurrentTab();
            }
        });
        
        
		
		//load the tab widget
		tabHost.setCurrentTab(tab);
		
		// On first login a profile editor opens on top of the tabs: user_type "0" gets the user
		// editor and any other value gets the company editor.
		if (getIntent().getIntExtra("first_login", 0) == 1) { //SHOW EDIT PROFILE ALSO
			Intent edit;
			if (user_type.equals("0")) {
				edit = new Intent(this, UserProfileEdit.class);
			} else {
				edit = new Intent(this, CompanyProfileEdit.class);
			}
			startActivity(edit);//start next view when done or skiped
		}
		
		// Unlike onNewIntent, this switch only builds the view inside the inner switch and
		// installs it once afterwards.
		switch(tab) {
	        case 2:
	    		int hg_index = getIntent().getIntExtra("activity", Utility.Home);
	    		View view = null;
	    		switch (hg_index) {
				
					case 1:
						Intent group_intent = new Intent(getApplicationContext(), Home.class);
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						view = HomeGroup.group.getLocalActivityManager().startActivity("Home", group_intent).getDecorView();
						break;
						
					case 2:
						group_intent = new Intent(getApplicationContext(), Profile.class);
						group_intent.putExtra("target_id",getIntent().getStringExtra("target_id"));
						group_intent.putExtra("type",getIntent().getStringExtra("type"));
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						view = HomeGroup.group.getLocalActivityManager().startActivity("Profile", group_intent).getDecorView();
						break;
						
					case 3:
						group_intent = new Intent(getApplicationContext(), InAppBrowser.class);
						group_intent.putExtra("request",getIntent().getIntExtra("request", Utility.Web));
						group_intent.putExtra("request_id", getIntent().getStringExtra("request_id"));
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						view = HomeGroup.group.getLocalActivityManager().startActivity("InAppBrowser", group_intent).getDecorView();
						break;
						
					case 4:
						group_intent = new Intent(getApplicationContext(), MapBrowser.class);
						group_intent.putExtra("user_info",getIntent().getStringExtra("user_info"));
						group_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						view = HomeGroup.group.getLocalActivityManager().startActivity("MapBrowser", group_intent).getDecorView();
						break;
	    		}
	    		HomeGroup.group.setContentView(view);
	            break;
        }
		
		// GCM
		GCMRegistrar.checkDevice(this);
        // The device and manifest checks come before any registration call.
        GCMRegistrar.checkManifest(this);
        // Push messages arrive as this local broadcast; the receiver stays registered until
        // onDestroy.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("name.zalrilin.app.DISPLAY_MESSAGE"));
        // An empty string means the device has no GCM registration id yet.
        regId = GCMRegistrar.getRegistrationId(context);
        // Clearing the on-server flag here means the check below always finds it false, so with a
        // stored id the server registration runs on every creation.
        GCMRegistrar.setRegisteredOnServer(this, false);
        // With no id, GCM registration runs in the background and that task chains the server
        // registration itself; with a stored id, it is registered with the app server directly.
        if (regId.equals("")) {
        	new GMCBackgroundRegistering().execute();
        } else {
        	if (!GCMRegistrar.isRegisteredOnServer(this)) {
    	
	            // onPostExecute clears the field, so onDestroy only cancels a task that is still
	            // running.
	            mRegisterTask = new AsyncTask<Void, Void, Void>() {
	
	                @Override
	                protected Void doInBackground(Void... params) {
	                    ServerUtilities.register(context, regId);
	                    return null;
	                }
	
	                @Override
	                protected void onPostExecute(Void result) {
	                    mRegisterTask = null;
	                }
	
	            };
	
	            mRegisterTask.execute(null, null, null);
	        }
        }
        
    }

    @Override
	protected void onResume() {
		super.onResume();
		
		// Each flag is cleared before its task starts, so a flag set again while that task runs
		// still triggers another reload on a later resume.
		if (TabHostManager.refreshMenusOnResume) {
			TabHostManager.refreshMenusOnResume = false;
			new AsyncMenus().execute();
		}
		
		if (TabHostManager.refreshCataloguesOnResume) {
			TabHostManager.refreshCataloguesOnResume = false;
			new AsyncCatalogues().execute();
		}
		
		if (TabHostManager.refreshFlyersOnResume) {
			TabHostManager.refreshFlyersOnResume = false;
			new AsyncFlyers().execute();
		}
		
		if (TabHostManager.refreshViewingOnResume) {
			TabHostManager.refreshViewingOnResume = false;
			new AsyncViewing().execute();
		}
		
		if (TabHostManager.refreshViewersOnResume) {
			TabHostManager.refreshViewersOnResume = false;
			new AsyncViewers().execute();
		}
		
		if (TabHostManager.refreshUpdatesOnResume) {
			TabHostManager.refreshUpdatesOnResume = false;
			new AsyncUpdates().execute();
		}
		
		// The same receiver is registered once per action, and all six filters apply to that one
		// instance.
		if (!refreshListenerIsRegistered) {
			this.registerReceiver(listener, new IntentFilter("com.zalrilin.name.ASYNC_UPDATES"));
			this.registerReceiver(listener, new IntentFilter("com.zalrilin.name.ASYNC_VIEWING"));
			this.registerReceiver(listener, new IntentFilter("com.zalrilin.name.ASYNC_VIEWERS"));
			this.registerReceiver(listener, new IntentFilter("com.zalrilin.name.ASYNC_CONTACTS"));
			this.registerReceiver(listener, new IntentFilter("com.zalrilin.name.ASYNC_INBOX"));
			this.registerReceiver(listener, new IntentFilter("com.zalrilin.name.ASYNC_OUTBOX"));
			refreshListenerIsRegistered = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Closed here so it is not left showing over a paused window.
		if (updateProgress != null && updateProgress.isShowing()) {
	    	updateProgress.cancel();
	    }
		
		if (refreshListenerIsRegistered) {
			// One unregister call removes the receiver for all six actions registered in onResume,
			// so ASYNC broadcasts sent while paused are not received.
			unregisterReceiver(listener);
			refreshListenerIsRegistered = false;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (updateProgress != null && updateProgress.isShowing()) {
	    	updateProgress.cancel();
	    }
	    // Cancelling with interruption stops a pending server registration from running after the
	    // activity is gone.
	    if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        // Errors here, such as the receiver already being unregistered, are ignored so that
        // destruction completes.
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
        }
	}
	
	@Override
	public boolean isFinishing() {
		return super.isFinishing();
	}
	
	/**
	 * Slides the view from one parent width to the right of its place (x = +1.0) to its place (x =
	 * 0) over 240 ms, speeding up as it goes.
	 */
	public Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(240);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }
    /**
     * Same motion mirrored: the view starts one parent width to the left (x = -1.0) and ends in
     * place, so it enters from the left.
     */
    public Animation outToRightAnimation() {
        Animation outtoLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(240);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }
    
    /**
     * Called when either the viewing or the viewers task finishes and on ASYNC_CONTACTS.
     * REFRESH_CONTACTS is sent only when both lists are loaded, so after a fresh load of both only
     * the later task sends it.
     */
    public void asyncContacts() {
    	if (TabHostManager.loadedViewing && TabHostManager.loadedViewers) {
			Intent i = new Intent();
			i.setAction("com.zalrilin.name.REFRESH_CONTACTS");
			sendBroadcast(i);
		}
    }
    
    /**
     * Linear search for the index of the first map whose value under key equals item. Returns -1
     * when the list, key or item is null or nothing matches, and maps without the key are skipped.
     * Example: looking up "7" under "id" in [{id=3},{id=7}] returns 1.
     */
    public int getPositionFromList(ArrayList<Map<String,String>> list, String key, String item) {
    	if (list == null || key == null || item == null) { return -1; }
    	for (int i = 0; i < list.size(); i++) {
    		if (list.get(i).get(key) != null && list.get(i).get(key).equals(item)) { return i; }
    	}
    	
    	return -1;
    }
    
    /**
     * Builds one tab from an icon, a label and the activity class to host; the indicator is
     * inflated from tab_indicator and filled with the icon and the label.
     */
    private void addTab(int drawable, String _text, Class<?> _class){
        Intent intent = new Intent(this, _class);
        intent.putExtra("mShow", getIntent().getBundleExtra("mShow")); // a notified message, for the Mail tab
        // Tabs carry their text as tag (the platform refuses a null one) and are addressed by index only.
        TabHost.TabSpec spec = tabHost.newTabSpec(_text);
        
        // Passing the widget as parent with attach false gives the view the tab widget's layout
        // params without adding it to the widget here.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
        ImageView icon = (ImageView)tabIndicator.findViewById(R.id.tab_icon);
        icon.setImageResource(drawable);
        TextView tab_text = (TextView) tabIndicator.findViewById(R.id.tab_text);
        tab_text.setText(_text);
        spec.setIndicator(tabIndicator);
        
        spec.setContent(intent);                                
        // Each tab gets its index in the order of the addTab calls.
        tabHost.addTab(spec); 
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
        // The menu depends on the current tab index: BCard (1) and Home (2) have their own, while
        // Mail (3) and the other tabs get none.
        switch(getTabHost().getCurrentTab()) {
        case 1:
        	menuInflater.inflate(R.layout.bcard_menu, menu);
                break;
        case 2:
        	menuInflater.inflate(R.layout.home_menu, menu);
        		break;
        case 3:
        		break;
        }
        return true;
    }
    
    /**
     * Clears every loaded flag so that the next onCreate, for instance after logging back in,
     * refetches all ten lists.
     */
    void resetLoaded() {
		loadedViewing = false;
		loadedViewers = false;
		
		loadedUpdates = false;
		
		loadedInbox = false;
		loadedOutbox = false;

		loadedBCards = false;
		loadedFlyers = false;
		loadedCatalogues = false;
		loadedMenus = false;
		loadedCoupons = false;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
 
        switch (item.getItemId()) {
        // Logout order: close the Facebook session and clear its token, unregister push on the
        // server, clear the loaded flags, mark the stored login as logged out, clear user data,
        // then open Login and finish this activity.
        case R.id.homeMenuLogout:
    		if (Session.getActiveSession() != null) {
    		    Session.getActiveSession().closeAndClearTokenInformation();
    		}
        	
        	ServerUtilities.unregister(this, regId);
        	
    		resetLoaded();
    		
    		SharedPreferences sharedPrefs = getSharedPreferences("zalrilin_prefs", 0);
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    		prefsEditor.putBoolean("logged", false);
    		// putBoolean returns the same editor, so this one commit saves both values.
    		prefsEditor.putBoolean("fblogin", false).commit();
    		
    		Utility.resetUserData(this);
    		Intent login_int = new Intent(this, Login.class);
    		startActivity(login_int); //start main activity
    		this.finish();
    		break;
        case R.id.homeMenuRefresh:
        	// A manual refresh reloads only the updates list.
        	new AsyncUpdates().execute();
        	break;
        default:
        		// Other items (the bcard menu's) belong to the tab's own activity.
        		return getCurrentActivity().onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
       
        }
        return true;
    }

    @Override
    public void onBackPressed() {return;}
    
	/**
	 * Fetches the user's updates and turns each row into a display Item. Each row is matched to
	 * the thing it refers to in lists already loaded, and one server request is made for that row
	 * when no match is found. All of this runs in doInBackground, so those requests block only the
	 * background thread.
	 */
	public class AsyncUpdates extends AsyncTask<Void, Void, ArrayList<Item>>{

		@Override
		protected ArrayList<Item> doInBackground(Void... params) {
			updates = HttpRequest.GetUserUpdates(user_id);
			
			Log.v("UPDATES", updates.toString());
			
			// Contacts derived from the viewing and viewers lists; it stays empty until both are
			// loaded.
			ArrayList<Map<String, String>> users = new ArrayList<Map<String, String>>();
			
			ArrayList<Item> items = new ArrayList<Item>();
			
			// An empty answer gives a single Item.NO row with a message instead of an empty list.
			if (updates.size() == 0) {
				items.add(new Item(Item.NO, "You don't have updates."));
			} else {
			
				for (int i = 0; i < updates.size(); i++) {
					
					// The intersection is taken once both lists are loaded and is tried again on
					// later rows while it is still empty, for example when a list finishes loading
					// during the loop.
					if (TabHostManager.loadedViewing && TabHostManager.loadedViewers && users.isEmpty()) {
						users = (ArrayList<Map<String, String>>) Utility.intersection(viewers, viewing); //Contacts
					}
					
					// Integer.valueOf throws on a non-numeric u_type. Types outside 1..8, and updates
					// whose lookup failed, keep the placeholder item built below, which is not listed.
					int update_type = Integer.valueOf(updates.get(i).get("u_type"));
					// Depending on the type, the target id names a user, a flyer, a catalogue, a
					// coupon or a menu.
					String update_target = updates.get(i).get("u_t_id");
					
					//Temp Item initialized
					Item item = new Item(R.drawable.ic_launcher,"[Type]","[Username]","[Sector]","[Date]",null);
					
					// Only the text before the first space of the date is shown; a value with no
					// space is kept whole.
					String day = updates.get(i).get("u_date").split(" ")[0];
										
					// Types 1 and 2 describe users, 3 and 4 bcards, and 5 to 8 flyers, catalogues,
					// coupons and menus.
					switch(update_type) {
						case 1:
							// A user is looked up first in contacts by "id", then in the cache by
							// "id_user", and only then through a UserInfo request whose result is
							// added to the cache. A user who appears in several rows is therefore
							// requested once per run.
							int pos = getPositionFromList(users, "id", update_target);
							int cache_pos = getPositionFromList(cache_users, "id_user", update_target);
							if (pos == -1) {
								if (cache_pos == -1) {
									String user_data_request = HttpRequest.UserInfo(update_target);
									try {
										JSONObject jsobj = new JSONObject(user_data_request);
										cache_users.add(Utility.convertJSONUser(jsobj));
										// The same picture choice appears in every user branch. If
										// fb equals the text "null", image "0" gives the default
										// drawable and any other value gives the uploaded small
										// picture under the user's id; otherwise the Facebook
										// Graph square picture at 200 by 200 is used.
										if (jsobj.getString("fb").equals("null")) {
											if (jsobj.getString("image").equals("0")) {
												item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,"You are now viewing: ",jsobj.getString("name"),
														jsobj.getString("sector"),day);
											} else {
												String url = "http://www.cardnet.example/upload/" + jsobj.getString("id_user") + "/profile_small.jpg";
												item = new Item(Item.PROFILE,url,"You are now viewing: ",jsobj.getString("name"),
														jsobj.getString("sector"),day);
											}
										} else {
											String url = "https://graph.facebook.com/" + jsobj.getString("fb") + "/picture?type=square&width=200&height=200";
											item = new Item(Item.PROFILE,url,"You are now viewing: ",jsobj.getString("name"),
													jsobj.getString("sector"),day);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									if (cache_users.get(cache_pos).get("fb").equals("null")) {
										if (cache_users.get(cache_pos).get("image").equals("0")) {
											item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,"You are now viewing: ",cache_users.get(cache_pos).get("name"),
													cache_users.get(cache_pos).get("sector"),day);
										} else {
											String url = "http://www.cardnet.example/upload/" + cache_users.get(cache_pos).get("id_user") + "/profile_small.jpg";
											item = new Item(Item.PROFILE,url,"You are now viewing: ",cache_users.get(cache_pos).get("name"),
													cache_users.get(cache_pos).get("sector"),day);
										}
									} else {
										String url = "https://graph.facebook.com/" + cache_users.get(cache_pos).get("fb") + "/picture?type=square&width=200&height=200";
										item = new Item(Item.PROFILE,url,"You are now viewing: ",cache_users.get(cache_pos).get("name"),
												cache_users.get(cache_pos).get("sector"),day);
									}
								}
							} else {
								if (users.get(pos).get("fb").equals("null")) {
									if (users.get(pos).get("image").equals("0")) {
										item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,"You are now viewing: ",users.get(pos).get("name"),
												users.get(pos).get("sector"),day);
									} else {
										String url = "http://www.cardnet.example/upload/" + users.get(pos).get("id") + "/profile_small.jpg";
										item = new Item(Item.PROFILE,url,"You are now viewing: ",users.get(pos).get("name"),
												users.get(pos).get("sector"),day);
									}
								} else {
									String url = "https://graph.facebook.com/" + users.get(pos).get("fb") + "/picture?type=square&width=200&height=200";
									item = new Item(Item.PROFILE,url,"You are now viewing: ",users.get(pos).get("name"),
											users.get(pos).get("sector"),day);
								}
							}
							
							break;
						case 2:
							// Same three-step lookup as type 1, but the text puts the other user's
							// name first.
							pos = getPositionFromList(users, "id", update_target);
							int v_cache_pos = getPositionFromList(cache_users, "id_user", update_target);
							if (pos == -1) {
								
								if (v_cache_pos == -1) {
									String user_data_request = HttpRequest.UserInfo(update_target);
									try {
										JSONObject jsobj = new JSONObject(user_data_request);
										cache_users.add(Utility.convertJSONUser(jsobj));
										if (jsobj.getString("fb").equals("null")) {
											if (jsobj.getString("image").equals("0")) {
												item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,jsobj.getString("name") + " is now viewing you: ",jsobj.getString("name"),
														jsobj.getString("sector"),day);
											} else {
												String url = "http://www.cardnet.example/upload/" + jsobj.getString("id_user") + "/profile_small.jpg";
												item = new Item(Item.PROFILE,url,jsobj.getString("name") + " is now viewing you: ",jsobj.getString("name"),
														jsobj.getString("sector"),day);
											}
										} else {
											String url = "https://graph.facebook.com/" + jsobj.getString("fb") + "/picture?type=square&width=200&height=200";
											item = new Item(Item.PROFILE,url,jsobj.getString("name") + " is now viewing you: ",jsobj.getString("name"),
													jsobj.getString("sector"),day);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									if (cache_users.get(v_cache_pos).get("fb").equals("null")) {
										if (cache_users.get(v_cache_pos).get("image").equals("0")) {
											item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,cache_users.get(v_cache_pos).get("name") +" is now viewing you: ",cache_users.get(v_cache_pos).get("name"),
													cache_users.get(v_cache_pos).get("sector"),day);
										} else {
											String url = "http://www.cardnet.example/upload/" + cache_users.get(v_cache_pos).get("id_user") + "/profile_small.jpg";
											item = new Item(Item.PROFILE,url,cache_users.get(v_cache_pos).get("name") +" is now viewing you: ",cache_users.get(v_cache_pos).get("name"),
													cache_users.get(v_cache_pos).get("sector"),day);
										}
									} else {
										String url = "https://graph.facebook.com/" + cache_users.get(v_cache_pos).get("fb") + "/picture?type=square&width=200&height=200";
										item = new Item(Item.PROFILE,url,cache_users.get(v_cache_pos).get("name") +" is now viewing you: ",cache_users.get(v_cache_pos).get("name"),
												cache_users.get(v_cache_pos).get("sector"),day);
									}
								}
							} else {
								if (users.get(pos).get("fb").equals("null")) {
									if (users.get(pos).get("image").equals("0")) {
										item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,users.get(pos).get("name") + " is now viewing you: ",users.get(pos).get("name"),
												users.get(pos).get("sector"),day);
									} else {
										String url = "http://www.cardnet.example/upload/" + users.get(pos).get("id") + "/profile_small.jpg";
										item = new Item(Item.PROFILE,url,users.get(pos).get("name") + " is now viewing you: ",users.get(pos).get("name"),
												users.get(pos).get("sector"),day);
									}
								} else {
									String url = "https://graph.facebook.com/" + users.get(pos).get("fb") + "/picture?type=square&width=200&height=200";
									item = new Item(Item.PROFILE,url,users.get(pos).get("name") + " is now viewing you: ",users.get(pos).get("name"),
											users.get(pos).get("sector"),day);
								}
							}
							break;
						case 3:
							// Bcards are looked up in the loaded bcards list by "id_user". The
							// UserInfo fallback is not cached, so every row missing from bcards
							// costs one request.
							pos = getPositionFromList(bcards, "id_user", update_target);
							if (pos == -1) {
								String user_bcard_request = HttpRequest.UserInfo(update_target);
								try {
									JSONObject jsobj = new JSONObject(user_bcard_request);
									
									String url = "http://www.cardnet.example/upload/" + jsobj.getString("id_user") + "/bcard.jpg";
									// bcard "0" means no uploaded card, so the default bcard icon
									// replaces the uploaded bcard.jpg.
									if (jsobj.getString("bcard").equals("0")) {
										item = new Item(Item.UPDATE_SMALL,R.drawable.default_bcard_icon,jsobj.getString("name") + " changed bcard: ",jsobj.getString("name"),
												jsobj.getString("sector"),day);
									} else {
										item = new Item(Item.UPDATE_SMALL,url,jsobj.getString("name") + " changed bcard: ",jsobj.getString("name"),
												jsobj.getString("sector"),day);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								String url = "http://www.cardnet.example/upload/" + bcards.get(pos).get("id_user") + "/bcard.jpg";
								if (bcards.get(pos).get("bcard").equals("0")) {
									item = new Item(Item.UPDATE_SMALL,R.drawable.default_bcard_icon,bcards.get(pos).get("name") + " changed bcard: ",bcards.get(pos).get("name"),
											bcards.get(pos).get("sector"),day);
								} else {
									item = new Item(Item.UPDATE_SMALL,url,bcards.get(pos).get("name") + " changed bcard: ",bcards.get(pos).get("name"),
											bcards.get(pos).get("sector"),day);
								}
							}
							break;
						case 4:
							pos = getPositionFromList(bcards, "id_user", update_target);
							if (pos == -1) { 
								// IF NOT LOADED YET -> REQUEST USER INFO
								String user_bcard_request = HttpRequest.UserInfo(update_target);
								try {
									JSONObject jsobj = new JSONObject(user_bcard_request);
									
									String url = "http://www.cardnet.example/upload/" + jsobj.getString("id_user") + "/bcard.jpg";
									
									if (jsobj.getString("bcard").equals("0")) {
										item = new Item(Item.UPDATE_SMALL,R.drawable.default_bcard_icon,"You have received a new bcard: ",jsobj.getString("name"),
												jsobj.getString("sector"),day);
									} else {
										item = new Item(Item.UPDATE_SMALL,url,"You have received a new bcard: ",jsobj.getString("name"),
												jsobj.getString("sector"),day);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								String url = "http://www.cardnet.example/upload/" + bcards.get(pos).get("id_user") + "/bcard.jpg";
								if ("0".equals(bcards.get(pos).get("bcard"))) {
									item = new Item(Item.UPDATE_SMALL,R.drawable.default_bcard_icon,"You have received a new bcard: ",bcards.get(pos).get("name"),
											bcards.get(pos).get("sector"),day);
								} else {
									item = new Item(Item.UPDATE_SMALL,url,"You have received a new bcard: ",bcards.get(pos).get("name"),
											bcards.get(pos).get("sector"),day);
								}
							}
							break;
						case 5:
							// Flyers, catalogues, coupons and menus share one pattern. The loaded
							// list is searched by that kind's own id key, otherwise that one
							// object is fetched. The image path is built from the sender id and
							// the object id, and the sender's name follows "From:".
							pos = getPositionFromList(flyers, "id_flyer", update_target);
							if (pos == -1) {
								String flyer_data_request = HttpRequest.FlyerInfo(update_target);
								try {
									JSONObject jsobj = new JSONObject(flyer_data_request);
									String url = "http://www.cardnet.example/upload/" + jsobj.getString("from") + "/flyers/" + jsobj.getString("id_flyer") + "/image.jpg";
									item = new Item(Item.UPDATE_BIG,url,"You have received a new flyer: ",jsobj.getString("title"),
											"From:" + jsobj.getString("user_name"),day);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								String url = "http://www.cardnet.example/upload/" + flyers.get(pos).get("from") + "/flyers/" + flyers.get(pos).get("id_flyer") + "/image.jpg";
								item = new Item(Item.UPDATE_BIG,url,"You have received a new flyer: ",flyers.get(pos).get("title"),
										"From:" + flyers.get(pos).get("user_name"),day);
							}
							break;
						case 6:
							pos = getPositionFromList(catalogues, "id_catalogue", update_target);
							if (pos == -1) {
								String cat_data_request = HttpRequest.CatalogueInfo(update_target);
								try {
									JSONObject jsobj = new JSONObject(cat_data_request);
									// Catalogues and menus show their first image, image0.jpg,
									// while flyers and coupons show image.jpg.
									String url = "http://www.cardnet.example/upload/" + jsobj.getString("from") + "/catalogues/" + jsobj.getString("id_catalogue") + "/image0.jpg";
									item = new Item(Item.UPDATE_BIG,url,"You have received a new cat: ",jsobj.getString("title"),
											"From:" + jsobj.getString("user_name"),day);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								String url = "http://www.cardnet.example/upload/" + catalogues.get(pos).get("from") + "/catalogues/" + catalogues.get(pos).get("id_catalogue") + "/image0.jpg";
								item = new Item(Item.UPDATE_BIG,url,"You have received a new cat: ",catalogues.get(pos).get("title"),
										"From:" + catalogues.get(pos).get("user_name"),day);
							}
							break;
						case 7:
							pos = getPositionFromList(coupons, "id_coupon", update_target);
							if (pos == -1) {
								String coupon_data_request = HttpRequest.CouponInfo(update_target);
								try {
									JSONObject jsobj = new JSONObject(coupon_data_request);
									String url = "http://www.cardnet.example/upload/" + jsobj.getString("from") + "/coupons/" + jsobj.getString("id_coupon") + "/image.jpg";
									item = new Item(Item.UPDATE_SMALL,url,"You have received a new coupon: ",jsobj.getString("title"),
											"From:" + jsobj.getString("user_name"),day);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								String url = "http://www.cardnet.example/upload/" + coupons.get(pos).get("from") + "/coupons/" + coupons.get(pos).get("id_coupon") + "/image.jpg";
								item = new Item(Item.UPDATE_SMALL,url,"You have received a new coupon: ",coupons.get(pos).get("title"),
										"From:" + coupons.get(pos).get("user_name"),day);
							}
							break;
						case 8:
							pos = getPositionFromList(menus, "id_menu", update_target);
							if (pos == -1) {
								String menu_data_request = HttpRequest.MenuInfo(update_target);
								try {
									JSONObject jsobj = new JSONObject(menu_data_request);
									String url = "http://www.cardnet.example/upload/" + jsobj.getString("from") + "/menus/" + jsobj.getString("id_menu") + "/image0.jpg";
									item = new Item(Item.UPDATE_BIG,url,"You have received a new menu: ",jsobj.getString("title"),
											"From:" + jsobj.getString("user_name"),day);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								String url = "http://www.cardnet.example/upload/" + menus.get(pos).get("from") + "/menus/" + menus.get(pos).get("id_menu") + "/image0.jpg";
								item = new Item(Item.UPDATE_BIG,url,"You have received a new menu: ",menus.get(pos).get("title"),
										"From:" + menus.get(pos).get("user_name"),day);
							}
							break;
					}
					
					//HERE THE ITEM HAS TO BE ALREADY FILLED
					String lineCheck = item.secondLine.replace(" ", "");
					// An item is kept only if its second line, with spaces removed, is non-empty
					// and is neither the text null nor the placeholder; for instance a second line
					// of " null " becomes "null" and the row is skipped.
					if (!lineCheck.isEmpty() && !lineCheck.equals("null") && !lineCheck.equals("[Sector]")) {
						items.add(item);
					}
				}
			}
			
			// Handed to onPostExecute on the main thread.
			return items;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is dismissed in onPostExecute, and cancelled in onPause and onDestroy if
			// still showing. A load already running gives up its dialog to this one.
			loadedUpdates = false;
			if (updateProgress != null) updateProgress.dismiss();
			updateProgress = ProgressDialog.show(TabHostManager.this, "", "Loading updates...", true);
		}
		
		@Override
		protected void onPostExecute(final ArrayList<Item> result) {
			// The flag and the published list are set before the broadcast, so receivers of
			// REFRESH_UPDATES read the new items.
			loadedUpdates = true;
			update_items = result;
			Intent i = new Intent();
			i.setAction("com.zalrilin.name.REFRESH_UPDATES");
			sendBroadcast(i);
			updateProgress.dismiss();
		}
	}
	
	/**
	 * Fetches flyers into the static list without building display items; only the loaded flag
	 * shows when the list can be used, for example by the type 5 lookup in AsyncUpdates.
	 */
	public class AsyncFlyers extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			flyers = HttpRequest.GetFlyers(user_id);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadedFlyers = false;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			loadedFlyers = true;
		}
	}
	
	/**
	 * Same pattern as AsyncFlyers for bcards, which AsyncUpdates searches by "id_user" for types 3
	 * and 4.
	 */
	public class AsyncBCards extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			bcards = HttpRequest.GetBCards(user_id);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadedBCards = false;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			loadedBCards = true;
		}
	}
	
	/**
	 * Same pattern for coupons, searched by "id_coupon" for type 7.
	 */
	public class AsyncCoupons extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			coupons = HttpRequest.GetCoupons(user_id);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadedCoupons = false;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			loadedCoupons = true;
		}
	}
	
	/**
	 * Same pattern for catalogues, searched by "id_catalogue" for type 6.
	 */
	public class AsyncCatalogues extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			catalogues = HttpRequest.GetCatalogues(user_id);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadedCatalogues = false;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			loadedCatalogues = true;
		}
	}
	
	/**
	 * Same pattern for menus, searched by "id_menu" for type 8.
	 */
	public class AsyncMenus extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			menus = HttpRequest.GetMenus(user_id);
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			loadedMenus = false;
		}
		
		@Override
		protected void onPostExecute(final Void result) {
			loadedMenus = true;
		}
	}
	
	/**
	 * Builds one Item per received message with a new or read icon, the sender, subject, preview
	 * and day, and stores the message id on the item; an empty inbox gives a single Item.NO row.
	 */
	public class AsyncInbox extends AsyncTask<Void, Void, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(Void... params) {
			
			inbox = HttpRequest.GetUserInbox(user_id);
			
			ArrayList<Item> items = new ArrayList<Item>();
			
			if (inbox.size() == 0) {
				items.add(new Item(Item.NO, "You have no messages."));
			} else {
			
				for (int i = 0; i < inbox.size(); i++) {
					String text;
					// Line breaks are removed before the cut, so the preview stays on one line.
					text = inbox.get(i).get("text").replace("\n", "");
					// preview is cut to the first 20 characters
					if (text.length() >= 20) {
						// substring(0, 20) keeps indexes 0 to 19, so a 25-character text becomes
						// its first 20 characters and a 20-character text stays the same.
						text = text.substring(0, 20);
					}
					
					String[] date = inbox.get(i).get("date").split(" ");
					String day = date[0];
					
					Item item;
					// "0" under checked marks an unread message; any other value counts as read.
					if (inbox.get(i).get("checked").equals("0")) {
						item = new Item(Item.MESSAGE,R.drawable.message_icon_new,"From: " + inbox.get(i).get("from"),inbox.get(i).get("subject"),text,day);
						item.setMessageRead(false);
					} else {
						item = new Item(Item.MESSAGE,R.drawable.message_icon_read,"From: " + inbox.get(i).get("from"),inbox.get(i).get("subject"),text,day);
						item.setMessageRead(true);
					}
					item.setID(inbox.get(i).get("id_message"));
					items.add(item);
				}
			}
			
			return items;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<Item> result) {
			loadedInbox = true;
			inbox_items = result;
			
			// The list is stored whichever tab is showing, but REFRESH_INBOX is sent only while
			// the Mail tab (3) is current.
			if (tabHost.getCurrentTab() == 3) {
				Intent i = new Intent();
				i.setAction("com.zalrilin.name.REFRESH_INBOX");
				sendBroadcast(i);
			}
		}
	}
	
	/**
	 * Works like AsyncInbox for sent messages: every row uses the sent icon, counts as read and
	 * shows the recipient after "To:".
	 */
	public class AsyncOutbox extends AsyncTask<Void, Void, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(Void... params) {
			
			outbox = HttpRequest.GetUserOutbox(user_id);
			
			ArrayList<Item> items = new ArrayList<Item>();
			
			if (outbox.size() == 0) {
				items.add(new Item(Item.NO, "You didn't send any message."));
			} else {
			
				for (int i = 0; i < outbox.size(); i++) {
					String text;
					text = outbox.get(i).get("text").replace("\n", "");
					// preview is cut to the first 20 characters
					if (text.length() >= 20) {
						text = text.substring(0, 20);
					}
					
					String[] date = outbox.get(i).get("date").split(" ");
					String day = date[0];
					
					Item item = new Item(Item.MESSAGE,R.drawable.message_icon_inbox,"To: " + outbox.get(i).get("to"),outbox.get(i).get("subject"),text,day);
					item.setMessageRead(true);
					item.setID(outbox.get(i).get("id_message"));
					items.add(item);
				}
			}
			
			return items;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<Item> result) {
			loadedOutbox = true;
			outbox_items = result;
			
			if (tabHost.getCurrentTab() == 3) {
				Intent i = new Intent();
				i.setAction("com.zalrilin.name.REFRESH_OUTBOX");
				sendBroadcast(i);
			}
		}
	}
	
	/**
	 * Fetches the users who view this user; a first entry holding a code key means the server sent
	 * a status instead of users.
	 */
	public class AsyncViewers extends AsyncTask<Void, Void, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(Void... params) {
			viewers = HttpRequest.ViewersRequest(user_id, true);
			
			Log.v("VIEWERS ME", viewers.toString());
			
			ArrayList<Item> items = new ArrayList<Item>();
			
			// Only code 4102 adds a message row, so any other code leaves the list empty; every
			// code sets disabledViewers.
			if (viewers.get(0).containsKey("code")) {
				disabledViewers = true;
				if (viewers.get(0).get("code").equals("4102")) {
					items.add(new Item(Item.NO, "You don't have viewers."));
				}
			} else {
			
				for (int i = 0; i < viewers.size(); i++) {
					// Builds "city, country", adding the country only after a non-empty city.
					// Example: city A and country B give "A, B", while an empty city gives ""
					// whatever the country.
					String city = "";
					if (!viewers.get(i).get("city").equals("")) {
						city += viewers.get(i).get("city");
						if (!viewers.get(i).get("country").equals(""))
						city += ", " + viewers.get(i).get("country");
					}
					
					Item item;
					if (viewers.get(i).get("fb").equals("null")) {
						if (viewers.get(i).get("image").equals("0")) {
							item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,viewers.get(i).get("name"),viewers.get(i).get("sector"),city, "");
						} else {
							String url = "http://www.cardnet.example/upload/" + viewers.get(i).get("id") + "/profile_small.jpg";
							item = new Item(Item.PROFILE,url,viewers.get(i).get("name"),viewers.get(i).get("sector"),city, "");
						}
					} else {
						String url = "https://graph.facebook.com/" + viewers.get(i).get("fb") + "/picture?type=square&width=200&height=200";
						item = new Item(Item.PROFILE,url,viewers.get(i).get("name"),viewers.get(i).get("sector"), city, "");
					}
					// Each item carries the user's id from the row.
					item.setID(viewers.get(i).get("id"));
					// Rows whose first line, with spaces removed, is empty or the text null are
					// left out.
					String lineCheck = item.firstLine.replace(" ", "");
					if (!lineCheck.isEmpty() && !lineCheck.equals("null")) {
						items.add(item);
					}
				}
			}
			
			return items;
		}
		
		@Override
		protected void onPreExecute() {
			loadedViewers = false;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<Item> result) {
			loadedViewers = true;
			viewers_items = result;
			
			// Sends its own refresh first, then tries the contacts refresh, which also needs
			// viewing to be loaded.
			Intent i = new Intent();
			i.setAction("com.zalrilin.name.REFRESH_VIEWERS");
			sendBroadcast(i);
			
			asyncContacts();
		}
		
	}
	
	/**
	 * Mirror of AsyncViewers for the users this user views; here any code entry, whatever its
	 * value, gives the single no-viewings row.
	 */
	public class AsyncViewing extends AsyncTask<Void, Void, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(Void... params) {
			viewing = HttpRequest.ViewingRequest(user_id, true);
			
			Log.v("VIEWING ME", viewing.toString());
			
			ArrayList<Item> items = new ArrayList<Item>();
			
			if (viewing.get(0).containsKey("code")) {
				disabledViewing = true;
				items.add(new Item(Item.NO, "You don't have viewings."));
			} else {
			
				for (int i = 0; i < viewing.size(); i++) {
					String city = "";
					if (!viewing.get(i).get("city").equals("")) {
						city += viewing.get(i).get("city");
						if (!viewing.get(i).get("country").equals(""))
						city += ", " + viewing.get(i).get("country");
					}
					
					Item item;
					if (viewing.get(i).get("fb").equals("null")) {
						if (viewing.get(i).get("image").equals("0")) {
							item = new Item(Item.PROFILE,R.drawable.edit_user_profileimage,viewing.get(i).get("name"),viewing.get(i).get("sector"),city, "");
						} else {
							String url = "http://www.cardnet.example/upload/" + viewing.get(i).get("id") + "/profile_small.jpg";
							item = new Item(Item.PROFILE,url,viewing.get(i).get("name"),viewing.get(i).get("sector"),city, "");
						}
					} else {
						String url = "https://graph.facebook.com/" + viewing.get(i).get("fb") + "/picture?type=square&width=200&height=200";
						item = new Item(Item.PROFILE,url,viewing.get(i).get("name"),viewing.get(i).get("sector"),city, "");
					}
					item.setID(viewing.get(i).get("id"));
					String lineCheck = item.firstLine.replace(" ", "");
					if (!lineCheck.isEmpty() && !lineCheck.equals("null")) { items.add(item); }
				}
			}
			
			return items;
		}

		@Override
		protected void onPreExecute() {
			loadedViewing = false;
		}
		
		@Override
		protected void onPostExecute(final ArrayList<Item> result) {
			loadedViewing = true;
			viewing_items = result;

			Intent i = new Intent();
			i.setAction("com.zalrilin.name.REFRESH_VIEWING");
			sendBroadcast(i);
			
			asyncContacts();
		}
		
	}
	
	// -- Gestione del GCM -- //
    
    private class GMCBackgroundRegistering extends AsyncTask<Void, Integer, Void> {
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Created on first use and kept for later attempts.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				// register blocks on the network, which is why it runs in doInBackground; any
				// failure is printed and leaves regId empty.
				regId = gcm.register("YOUR_GCM_SENDER_ID");
			} catch (Exception e) {
				System.out.println("Errore dati");
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Server registration is chained here. It does not run when register() failed and
			// regId is still empty.
			if (regId.equals("")) return;
			// The chained task replaces any earlier one in mRegisterTask, so onDestroy cancels the
			// most recent one.
			mRegisterTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    ServerUtilities.register(context, regId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    mRegisterTask = null;
                }

            };

            mRegisterTask.execute(null, null, null);
		}
    }
    
    /**
     * Receives the DISPLAY_MESSAGE broadcast registered in onCreate and reloads the affected
     * lists.
     */
    final private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry a "type" extra, or this throws. Updates are always
            // refetched, plus one list chosen by type. Unknown types refresh updates only.
            String type = intent.getExtras().getString("type");
            
            // The wake lock is released right after it is acquired, before the reload tasks are
            // started on their own threads.
            WakeLocker.acquire(getApplicationContext());
            
            WakeLocker.release();
            
            //start update
            new AsyncUpdates().execute();
            if (type.equals("newmess")) { new AsyncInbox().execute(); }
            else if (type.equals("view")) { new AsyncViewers().execute(); }
            else if (type.equals("bcard")) { new AsyncBCards().execute(); }
            else if (type.equals("flyer")) { new AsyncFlyers().execute(); }
            else if (type.equals("coupon")) { new AsyncCoupons().execute(); }
            else if (type.equals("catalogue")) { new AsyncCatalogues().execute(); }
            else if (type.equals("menu")) { new AsyncMenus().execute(); }
        }
    };
    
    /**
     * Handles the six ASYNC actions registered in onResume: each starts its matching task, or
     * tries the contacts refresh again. It only receives while the activity is resumed.
     */
    protected class refreshListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if  (intent.getAction().equals("com.zalrilin.name.ASYNC_UPDATES")) {
				new AsyncUpdates().execute();
			} else if (intent.getAction().equals("com.zalrilin.name.ASYNC_VIEWING")) {
				new AsyncViewing().execute();
			} else if (intent.getAction().equals("com.zalrilin.name.ASYNC_VIEWERS")) {
				new AsyncViewers().execute();
			} else if (intent.getAction().equals("com.zalrilin.name.ASYNC_CONTACTS")) {
				asyncContacts();
			} else if (intent.getAction().equals("com.zalrilin.name.ASYNC_INBOX")) {
				new AsyncInbox().execute();
			} else if (intent.getAction().equals("com.zalrilin.name.ASYNC_OUTBOX")) {
				new AsyncOutbox().execute();
			}
		}
    	
    }
}
