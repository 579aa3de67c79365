/*
 * Search screen with two pages in a ViewFlipper. Page 0 lists local contacts and filters them as
 * the user types. Page 1 shows users found by a network search. The contacts are built from static
 * lists on TabHostManager, but only once both the viewers and viewing lists are loaded. onResume
 * registers a receiver for REFRESH_CONTACTS and broadcasts ASYNC_CONTACTS, so the contact list
 * fills in when the tab host answers. The Enter key or the search button runs StartNetworkSearch,
 * which fetches users in the background and swaps in a new adapter for the network list.
 */
package name.zalrilin.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.woozzu.android.widget.IndexableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import name.zalrilin.name.utils.Utility;

public class Search extends Activity {
	TextView srcQuery;
	LinearLayout networkContainer;
	ProgressBar srcProgress;	
	EditText srcText;
	Button srcButton;
	ImageView srcContact, srcNetwork;
	ProgressBar srcContactProgress;
	ListView srcList;
	/**
	 * Holds the contact list adapter. It stays null until setLocalContacts builds it.
	 */
	ItemAdapter localAdapter;
	LinearLayout localContainer;
	IndexableListView srcContactList;
    private ViewFlipper vf;
    String user_id;
    /**
     * Created in onCreate and registered once in onResume. The Boolean flag keeps it from being
     * registered twice and tells onDestroy whether to unregister it.
     */
    private refreshListener listener = null;
    private Boolean refreshListenerIsRegistered = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.search_layout);
		listener = new refreshListener();
		vf = (ViewFlipper)findViewById(R.id.searchFlipper);
		srcButton = (Button)findViewById(R.id.searchButton);
		srcText = (EditText)findViewById(R.id.searchText);
		srcText.addTextChangedListener(filterTextWatcher);
		srcProgress = (ProgressBar)findViewById(R.id.searchNetworkProgress);
		srcContactProgress = (ProgressBar)findViewById(R.id.searchContactProgress);
		srcList = (ListView)findViewById(R.id.searchNetworkList);
		srcContactList = (IndexableListView)findViewById(R.id.searchContactList);
		srcContact = (ImageView)findViewById(R.id.searchContact);
		srcNetwork = (ImageView)findViewById(R.id.searchNetwork);
		
		srcContactList.setFastScrollEnabled(true);
		
		srcContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Child 0 is the contacts page. The icons are swapped and the fade is played only
				// when switching away from the other page.
				if(vf.getDisplayedChild() != 0){
					srcContact.setImageResource(R.drawable.search_contacts_on);
					srcNetwork.setImageResource(R.drawable.search_network_off);
					vf.setInAnimation(Search.this, R.anim.fade_in);
					vf.setOutAnimation(Search.this, R.anim.fade_out);
					vf.setDisplayedChild(0);
				}
			}
		});
	
		srcNetwork.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Child 1 is the network results page.
				if(vf.getDisplayedChild() != 1){
					srcContact.setImageResource(R.drawable.search_contacts_off);
					srcNetwork.setImageResource(R.drawable.search_network_on);
					vf.setInAnimation(Search.this, R.anim.fade_in);
					vf.setOutAnimation(Search.this, R.anim.fade_out);
					vf.setDisplayedChild(1);
				}
			}
		});
		
		srcText.setImeActionLabel("Search", KeyEvent.KEYCODE_ENTER);
		srcText.setOnKeyListener(new View.OnKeyListener() {
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // If the event is a key-down event on the "enter" button
		        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
		          new StartNetworkSearch().execute();
		          return true;
		        }
		        return false;
		    }
		});
		
		srcButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new StartNetworkSearch().execute();
			}
		});
		
		srcContactList.setTextFilterEnabled(true);
		ArrayList<Item> items = new ArrayList<Item>();
		// The network list starts with a single hint row until the first search returns.
		items.add(new Item(Item.NO, "Type and search for users."));
		ItemAdapter adapter = new ItemAdapter(this, R.layout.list_item_default, items);
		srcList.setAdapter(adapter);
		
		// The progress bar stays hidden until a search calls onPreExecute.
		srcProgress.setVisibility(View.GONE);
		// This does nothing if the contacts are not loaded yet. The receiver calls it again later.
		setLocalContacts();
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    srcText.removeTextChangedListener(filterTextWatcher);
	    if (refreshListenerIsRegistered) unregisterReceiver(listener);
	}
	
    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // the contact adapter only exists once the contacts are loaded
            if (localAdapter != null) {
                localAdapter.getFilter().filter(s);
            }
        }

    };


	private void setLocalContacts() {
		// Until both lists are loaded, nothing changes and the contacts progress bar stays
		// visible.
		if(TabHostManager.loadedViewers && TabHostManager.loadedViewing) {
			
			// Both lists must be non-empty. Otherwise the contacts page shows a single "no
			// contacts" row.
			if (TabHostManager.viewers.size() > 0 && TabHostManager.viewing.size() > 0) {
				ArrayList<Item> local_items = new ArrayList<Item>();
				if (TabHostManager.disabledViewers == false && TabHostManager.disabledViewing == false) {
					// With neither list disabled, the contacts are the items Utility.intersection
					// returns for the viewing and viewers item lists.
					local_items = (ArrayList)Utility.intersection((List)TabHostManager.viewing_items, (List)TabHostManager.viewers_items);
				} else if (TabHostManager.disabledViewers == true) {
					// In these branches local_items is the same list object as
					// TabHostManager.viewing_items. So the type change and the sort below act on
					// that shared static list.
					local_items = TabHostManager.viewing_items;
				} else {
					local_items = TabHostManager.viewing_items;
				}
					
				for(Item item : local_items){
					// Each contact row is switched to the CONTACT item type.
					item.setType(Item.CONTACT);
				}
				
				// Sorted by name, which gives the indexed fast-scroll list its alphabetical order.
				Collections.sort(local_items, new ItemAdapter.SortByName());
				localAdapter = new ItemAdapter(this, R.layout.list_item_default, local_items);
				srcContactList.setAdapter(localAdapter);
				srcContactProgress.setVisibility(View.GONE);
				srcContactList.setFastScrollEnabled(true);
				final ArrayList<Item> cont_list = local_items;
				srcContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						Intent profile = new Intent(Search.this, TabHostManager.class);
						String target_id = localAdapter.getItem(position).getID(); // the row shown, filtered or not
						
						// Opens the tab host on the profile page of the tapped contact.
						profile.putExtra("activity", Utility.Profile);
						profile.putExtra("target_id", target_id);
						Search.this.startActivity(profile);
					}
				});
				
			} else {
				ArrayList<Item> items = new ArrayList<Item>();
				items.add(new Item(Item.NO, "You don't have contacts. "));
				// The placeholder row is also stored in localAdapter, so typing filters it like a
				// real contact list.
				localAdapter = new ItemAdapter(this, R.layout.list_item_default, items);
				srcContactList.setAdapter(localAdapter);
				srcContactProgress.setVisibility(View.GONE);
			}
			
		} 
	}

	
	public class StartNetworkSearch extends AsyncTask<Void, Void, ArrayList<Item>> {
		
		@SuppressLint("DefaultLocale")
		@Override
		protected ArrayList<Item> doInBackground(Void... params) {
			
			ArrayList<Item> items = new ArrayList<Item>();
			// The query is lower-cased with the default locale, which the lint suppression above
			// allows.
			String query = srcText.getText().toString().toLowerCase();
			ArrayList<Map<String, String>> search_users = HttpRequest.SearchQuery(TabHostManager.user_id, query);
			
			// An empty server result becomes a single "No users found." row.
			if (search_users.size() == 0) {
				items.add(new Item(Item.NO, "No users found."));
			} else {
	
				for (int i = 0; i < search_users.size(); i++) {
					Item item; 
					String current_id = search_users.get(i).get("id");
					
					// The location line combines the city and country when there is a city. For
					// example, "Rome" and "Italy" give "Rome, Italy". A city with an empty country
					// gives just the city. An empty city gives "" even if there is a country.
					String city = "";
					if(!search_users.get(i).get("city").isEmpty()) {
						if (!search_users.get(i).get("country").isEmpty())
							city = search_users.get(i).get("city") + ", " + search_users.get(i).get("country");
						else
							city = search_users.get(i).get("city");
					}
					
					// The picture source depends on two fields. With "fb" set to the text "null"
					// and "image" "0", the default drawable is used. With "fb" "null" and any
					// other "image", the server upload for the user's id is used. With any other
					// "fb", the Graph API picture for that id is used.
					if (search_users.get(i).get("fb").equals("null")) {
						if (search_users.get(i).get("image").equals("0")) {
							item = new Item(Item.SEARCH, R.drawable.edit_user_profileimage, search_users.get(i).get("name"), 
								search_users.get(i).get("sector"), city, current_id);
						} else {
							String url = "http://www.printing-network.example/upload/" + search_users.get(i).get("id") + "/profile_small.jpg";
							item = new Item(Item.SEARCH, url, search_users.get(i).get("name"), search_users.get(i).get("sector"), 
									city, current_id);
						}
					} else {
						String url = "https://graph.facebook.com/" + search_users.get(i).get("fb") + "/picture?type=square&width=200&height=200";
						item = new Item(Item.SEARCH, url, search_users.get(i).get("name"), search_users.get(i).get("sector"), city, 
								current_id);
					}
					
					// Rows whose firstLine is empty or reads "null" once spaces are removed are
					// dropped, for example " " or "nu ll".
					String lineCheck = item.firstLine.replace(" ", "");
					if (!lineCheck.isEmpty()) {
						if(!lineCheck.equals("null")) {
							items.add(item);
						}
					}
					
				}
				
			}
			
			// If every user was dropped, the list comes back empty and shows no "No users found."
			// row.
			return items;
		}
		
		@Override
		protected void onPreExecute() {
			// This runs on the UI thread before doInBackground, so the bar shows while the request
			// is made.
			srcProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(ArrayList<Item> result) {
			// Each search replaces the previous results with a new adapter.
			ItemAdapter adapter = new ItemAdapter(Search.this, R.layout.list_item_default, result);
			srcList.setAdapter(adapter);
			srcProgress.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(refreshListenerIsRegistered == false) {
			// It stays registered while the activity is paused and is only unregistered in
			// onDestroy.
			registerReceiver(this.listener, new IntentFilter("com.zalrilin.name.REFRESH_CONTACTS"));
			refreshListenerIsRegistered = true;
		}
		// Asks the tab host for the contacts, which may have loaded while this tab was not shown.
		sendBroadcast(new Intent("com.zalrilin.name.ASYNC_CONTACTS"));
	}
	
	protected class refreshListener extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds the contact page when the tab host reports that the contacts are ready.
			if (intent.getAction().equals("com.zalrilin.name.REFRESH_CONTACTS")){
				setLocalContacts();
			}
		}
	}


	@Override
	public void onBackPressed() {
		// Instead of the default back behaviour, which would finish this activity, back opens the
		// tab host on its home page.
		Intent edit = new Intent(Search.this, TabHostManager.class);
		edit.putExtra("activity", Utility.Home);
		Search.this.startActivity(edit);
	}
	
}
