/*
 * Runs the Mail screen. One main flipper pages between inbox, compose and outbox, moved by the
 * three header icons or by horizontal flings. The inbox and outbox each flip between a list page
 * and a detail page. The message and contact lists live in static fields of TabHostManager; this
 * activity wraps them in ItemAdapters and redraws them when one of three refresh broadcasts
 * arrives, or at creation if their load flags are already set. Deleting, marking read and sending
 * call HttpRequest on AsyncTasks, while the list edits happen at once on the UI thread. Sending
 * needs recipients picked first, because the contact page's Done button fills the ids that the
 * send button uses.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;

import name.zalrilin.name.utils.Utility;

/**
 * Implements OnClickListener only so the compose and outbox flippers can register this activity;
 * its onClick does nothing.
 */
public class MessageManager extends Activity implements OnClickListener {

	View.OnTouchListener gestureListener;
	Context context;
	private GestureDetector gestureDetector;
	/**
	 * A fling counts as a page swipe only when three things hold: its horizontal travel exceeds
	 * SWIPE_MIN_DISTANCE pixels, its vertical drift stays within SWIPE_MAX_OFF_PATH, and its
	 * horizontal speed exceeds SWIPE_THRESHOLD_VELOCITY pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	ProgressBar contactProgress;
	ListView inboxList;
	ListView outboxList;
	ListView contactList;
	Button doneButton;
	ImageView inboxButton;
	ImageView outboxButton;
	ImageView newButton;
	private ViewFlipper message_vf;
	private ViewFlipper message_out_vf;
	private ViewFlipper message_in_vf;
	private ViewFlipper message_new_vf;
	private Button inDeselectAll;
	private Button inSelectAll;
	private Button inDelete;
	private Button outDeselectAll;
	private Button outSelectAll;
	private Button outDelete;
	private TextView messageInContacts;
	private TextView messageOutContacts;
	private Button messageInBack;
	private Button messageOutBack;
	private EditText messageOutSubject;
	private EditText messageOutText;
	private TextView messageInSubject;
	private TextView messageInText;
	ProgressBar inboxProgress;
	ProgressBar outboxProgress;
	private EditText messageSubject;
	private EditText messageText;
	private Button messageButton;
	private TextView messageNewContacts;
	private refreshListener listener = null;
	/**
	 * Set in onResume after the three registrations and read in onDestroy. Since it never goes
	 * back to false, the receiver is registered once per activity instance and unregistered only
	 * if it was registered.
	 */
	private Boolean refreshListenerIsRegistered = false;
	/**
	 * Recipient ids chosen on the contact page. The Done button replaces this list each time, and
	 * the send button needs at least one entry.
	 */
	ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Display text for the chosen recipients: each name trimmed and followed by a semicolon.
	 */
	String contact_names = "";
	ItemAdapter localAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_manager_layout);
		context = this;
		listener = new refreshListener();

		// With permitAll, work on the main thread, such as network or disk access, draws no
		// StrictMode penalties on this device level and above.
		if (Build.VERSION.SDK_INT > 9) {
		      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		}
		
		// uid is null when no user_id has been stored. The send task below captures it as the
		// sender.
		SharedPreferences user = getApplicationContext().getSharedPreferences("zalrilin_prefs", 0); 
		String uid = user.getString("user_id", null);
		
		// One detector serves every view that is given gestureListener, so a fling on any of them
		// pages the main flipper.
		gestureDetector = new GestureDetector(new CustomGestureDetector());
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		LinearLayout messageFlipper  = (LinearLayout) findViewById(R.id.messageFlipperC);
		inboxButton = (ImageView) findViewById(R.id.messageInboxButton);
		newButton = (ImageView) findViewById(R.id.messageNewButton);
		outboxButton = (ImageView) findViewById(R.id.messageOutboxButton);
		doneButton = (Button) findViewById(R.id.messageContactsDone);
		inboxList = (ListView) findViewById(R.id.messageInboxList);
		outboxList = (ListView) findViewById(R.id.messageOutboxList);
		contactList = (ListView) findViewById(R.id.messageContactList);
		contactProgress = (ProgressBar) findViewById(R.id.messageContactProgress);
	
		inboxButton.setOnClickListener(new  View.OnClickListener(){
		  public void onClick(View v) {
			// Child 0 is the inbox. The guard skips the icon swap and animation when the inbox is
			// already shown.
			if (message_vf.getDisplayedChild() != 0){
				inboxButton.setImageResource(R.drawable.flipper_inbox_big);
				newButton.setImageResource(R.drawable.flipper_new_small);
				outboxButton.setImageResource(R.drawable.flipper_outbox_small);
				
				message_vf.setInAnimation(MessageManager.this, R.anim.fade_in);
				message_vf.setOutAnimation(MessageManager.this, R.anim.fade_out);
		        message_vf.setDisplayedChild(0);
			}
	      }
	 	});
		
		newButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Child 1 is the compose page; same guard as the inbox icon.
				if (message_vf.getDisplayedChild() != 1){
					inboxButton.setImageResource(R.drawable.flipper_inbox_small);
					newButton.setImageResource(R.drawable.flipper_new_big);
					outboxButton.setImageResource(R.drawable.flipper_outbox_small);
					
					message_vf.setInAnimation(MessageManager.this, R.anim.fade_in);
					message_vf.setOutAnimation(MessageManager.this, R.anim.fade_out);
					message_vf.setDisplayedChild(1);
				}
		    }
		 });
		
		outboxButton.setOnClickListener(new OnClickListener(){
		  public void onClick(View v) {
			// Child 2 is the outbox; same guard as the inbox icon.
			if (message_vf.getDisplayedChild() != 2){
				inboxButton.setImageResource(R.drawable.flipper_inbox_small);
				newButton.setImageResource(R.drawable.flipper_new_small);
				outboxButton.setImageResource(R.drawable.flipper_outbox_big);
				
				message_vf.setInAnimation(MessageManager.this, R.anim.fade_in);
				message_vf.setOutAnimation(MessageManager.this, R.anim.fade_out);
			    message_vf.setDisplayedChild(2);
			}
	      }
	 	});
		
		messageButton = (Button) findViewById(R.id.messageSendButton);
		messageNewContacts = (TextView) findViewById(R.id.messageNewContacts);
		messageSubject = (EditText) findViewById(R.id.messageNewSubject);
		messageText = (EditText) findViewById(R.id.messageNewText);
		messageOutContacts = (TextView) findViewById(R.id.messageOutContacts);
		messageOutSubject = (EditText) findViewById(R.id.messageOutSubject);
		messageOutText = (EditText) findViewById(R.id.messageOutText);
		messageOutBack = (Button) findViewById(R.id.messageOutBack);
		messageInContacts = (TextView) findViewById(R.id.messageInContacts);
		messageInSubject = (TextView) findViewById(R.id.messageInSubject);
		messageInText = (TextView) findViewById(R.id.messageInText);
		messageInBack = (Button) findViewById(R.id.messageInBack);
		inboxProgress = (ProgressBar) findViewById(R.id.messageInboxProgress);
		outboxProgress = (ProgressBar) findViewById(R.id.messageOutboxProgress);
		inDelete = (Button) findViewById(R.id.messageInDelete);
		inSelectAll = (Button) findViewById(R.id.messageInSelectAll);
		inDeselectAll = (Button) findViewById(R.id.messageInDeselectAll);
		outDelete = (Button) findViewById(R.id.messageOutDelete);
		outSelectAll = (Button) findViewById(R.id.messageOutSelectAll);
		outDeselectAll = (Button) findViewById(R.id.messageOutDeselectAll);
		
		outDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			// walk backwards so removals don't shift the items still to check
			for (int i = outboxList.getAdapter().getCount() - 1; i >= 0; i--){
				Item cur_item = (Item) outboxList.getItemAtPosition(i);
				if (cur_item.isChecked()){
					// The id is read before the entry is removed below. The request runs later on
					// a worker thread and uses only this captured value.
					final String m_id = TabHostManager.outbox_items.get(i).getID();
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							HttpRequest.MessageDeleteOut(m_id);
							return null;
						}
					}.execute();
					// Both static lists lose index i so they stay aligned. refreshOutbox then
					// rebinds the list view to the shortened outbox_items before the loop moves on
					// to i - 1.
					TabHostManager.outbox_items.remove(i);
					TabHostManager.outbox.remove(i);
					refreshOutbox();
				}
			}
		}});
		
		inDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			// walk backwards so removals don't shift the items still to check
			for (int i = inboxList.getAdapter().getCount() - 1; i >= 0; i--){
				Item cur_item = (Item) inboxList.getItemAtPosition(i);
				if (cur_item.isChecked()){
					// Same pairing as the outbox. inbox_items and inbox are removed at the same
					// index, and the server delete is started first, off the UI thread.
					final String m_id = TabHostManager.inbox_items.get(i).getID();
					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							HttpRequest.MessageDeleteIn(m_id, TabHostManager.user_id);
							return null;
						}
					}.execute();
					TabHostManager.inbox_items.remove(i);
					TabHostManager.inbox.remove(i);
					refreshInbox();
				}
			}
		}});
		
		outSelectAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				// getChildCount covers only the rows laid out on screen, so this loop updates just
				// the visible checkboxes. The next loop sets the flag on every item, and that flag
				// is what the delete handlers read.
				for (i = 0; i < outboxList.getChildCount(); i++){
					CheckBox cb = (CheckBox) ((RelativeLayout) outboxList.getChildAt(i)).findViewById(R.id.itemCheckbox);
					cb.setChecked(true);
				}
				
				for (i = 0; i < outboxList.getAdapter().getCount(); i++){
					Item message = (Item) outboxList.getAdapter().getItem(i);
					message.setChecked(true);
				}
		}});
		
		outDeselectAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				// Same two passes as select all: the visible checkboxes first, then the flag on
				// every item.
				for (i = 0; i < outboxList.getChildCount(); i++){
					CheckBox cb =  (CheckBox) ((RelativeLayout) outboxList.getChildAt(i)).findViewById(R.id.itemCheckbox);
					cb.setChecked(false);
				}
				
				for (i = 0; i < outboxList.getAdapter().getCount(); i++){
					Item message = (Item) outboxList.getAdapter().getItem(i);
					message.setChecked(false);
				}
		}});

		inSelectAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				// Same two passes as the outbox: the visible checkboxes first, then every item's
				// checked flag.
				for (i = 0; i < inboxList.getChildCount(); i++){
					CheckBox cb = (CheckBox) ((RelativeLayout) inboxList.getChildAt(i)).findViewById(R.id.itemCheckbox);
					cb.setChecked(true);
				}
				
				for (i = 0; i < inboxList.getAdapter().getCount(); i++){
					Item message = (Item) inboxList.getAdapter().getItem(i);
					message.setChecked(true);
				}
			}});
		
		inDeselectAll.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				int i;
				// Clears the visible checkboxes, then the flag on every inbox item.
				for (i = 0; i < inboxList.getChildCount(); i++){
					CheckBox cb =  (CheckBox) ((RelativeLayout) inboxList.getChildAt(i)).findViewById(R.id.itemCheckbox);
					cb.setChecked(false);
				}
				
				for (i = 0; i < inboxList.getAdapter().getCount(); i++){
					Item message = (Item) inboxList.getAdapter().getItem(i);
					message.setChecked(false);
				}
		}});

		inboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			public void onItemClick(AdapterView<?> arg0, final View view, final int position, long arg3) {
				// position indexes TabHostManager.inbox, the same index the adapter uses for
				// inbox_items, so the two lists must stay aligned for the details to match the
				// tapped row.
				messageInContacts.setText(Html.fromHtml("<font color='#008df5'>From: </font>" + TabHostManager.inbox.get(position).get("from")));
				messageInSubject.setText(Html.fromHtml("<font color='#008df5'>Subject: </font>" + TabHostManager.inbox.get(position).get("subject")));
				messageInText.setText(TabHostManager.inbox.get(position).get("text"));
				// The read mark is sent in the background. The row icon and the item's read flag
				// change only in onPostExecute, after the request returns, using the row view
				// captured at tap time.
				new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						HttpRequest.MessageSetCheck(TabHostManager.inbox_items.get(position).getID(), TabHostManager.user_id);
		        		return null;
					}
					protected void onPostExecute(Void result) {
						((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.message_icon_read);
						((Item) inboxList.getItemAtPosition(position)).setMessageRead(true);
					}
				}.execute();
					 
				message_in_vf.setInAnimation(MessageManager.this, R.anim.slide_in_left);
				message_in_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_right);
				// showNext moves from the list page to the detail page; messageInBack reverses it
				// with showPrevious.
				message_in_vf.showNext();
			}
		});
		
		outboxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				messageOutContacts.setText(Html.fromHtml("<font color='#008df5'>To: </font>" + TabHostManager.outbox.get(position).get("to")));
				messageOutSubject.setText(Html.fromHtml("<font color='#008df5'>Subject: </font>" + TabHostManager.outbox.get(position).get("subject")));
				messageOutText.setText(TabHostManager.outbox.get(position).get("text"));
				
				message_out_vf.setInAnimation(MessageManager.this, R.anim.slide_in_left);
				message_out_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_right);
				message_out_vf.showNext();
			}
		});
		
		messageOutBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				message_out_vf.setInAnimation(MessageManager.this, R.anim.slide_in_left);
				message_out_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_right);
				message_out_vf.showPrevious();
			}
		});
		
		messageInBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				message_in_vf.setInAnimation(MessageManager.this, R.anim.slide_in_left);
				message_in_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_right);
				message_in_vf.showPrevious();
			}
		});
		
		// setOnClickListener makes the flipper clickable, so after ACTION_DOWN it keeps receiving
		// the touch stream and the gesture detector sees the rest of the fling. The click itself
		// goes to the empty onClick.
		message_new_vf = (ViewFlipper)findViewById(R.id.messageNewFlipper);
		message_new_vf.setOnClickListener(this);
		message_new_vf.setOnTouchListener(gestureListener);
		
		message_out_vf = (ViewFlipper)findViewById(R.id.messageOutFlipper);
		message_out_vf.setOnClickListener(this);
		message_out_vf.setOnTouchListener(gestureListener);
		
		message_in_vf = (ViewFlipper)findViewById(R.id.messageInFlipper);
		message_in_vf.setOnTouchListener(gestureListener);

		message_vf = (ViewFlipper)findViewById(R.id.messageFlipper);
		message_vf.setOnTouchListener(gestureListener);
		// The container and the three icons also forward touches, so a fling that starts on the
		// header still pages the main flipper.
		messageFlipper.setOnTouchListener(gestureListener);
		
		inboxButton.setOnTouchListener(gestureListener);
		newButton.setOnTouchListener(gestureListener);
		outboxButton.setOnTouchListener(gestureListener);
	
		messageNewContacts.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				message_new_vf.setInAnimation(MessageManager.this, R.anim.slide_in_right);
				message_new_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_left);
				// Slides to the contact picker page; the Done button slides back with
				// showPrevious.
				message_new_vf.showNext();
			}
		});
		
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Recipients are rebuilt from scratch from the checked contacts, so unchecking one
				// and pressing Done drops it. Example: checked items whose first lines are " x "
				// and "y" put both ids in ids and give the text "x;y;".
				contact_names = "";
				ids = new ArrayList<String>();
				for (int i = 0; i < contactList.getAdapter().getCount(); i++){
					Item cur_item = (Item) contactList.getItemAtPosition(i);
					if (cur_item.isChecked()){
						ids.add(cur_item.getID());
						contact_names += cur_item.firstLine.trim() + ";";
					}
				}
				messageNewContacts.setText(contact_names);
				message_new_vf.setInAnimation(MessageManager.this, R.anim.slide_in_left);
				message_new_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_right);
				message_new_vf.showPrevious();
			}
		});
		
		messageButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				final String subject = messageSubject.getText().toString();
				final String text = messageText.getText().toString();
				// All three must hold: a non-empty subject, non-empty text and at least one
				// recipient from Done. Otherwise only the toast in the else branch is shown and
				// nothing is sent.
				if (!subject.isEmpty() && !text.isEmpty() && ids.size() >= 1){
				AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>(){
					private ProgressDialog sendProgress;
				    @Override
				    protected String doInBackground(Void... params) {
				    // ids is the field as it stands when the background work runs, not when the
				    // button was pressed.
				    String result = HttpRequest.SendMessage(uid, subject, text, ids);
				    return result;
				    }
				    
					@Override
				    protected void onPostExecute(String result) {
					// The dialog opened in onPreExecute is dismissed first. A result of 4609 shows
					// the success toast and broadcasts the ASYNC_OUTBOX action, which this
					// activity's own receiver does not listen for. A result of 4608 shows the
					// error toast. Any other string shows nothing.
					sendProgress.dismiss();
				    if (result.equals("4609")){
						Toast.makeText(MessageManager.this,"Message sent succesfully!", Toast.LENGTH_SHORT).show();
						Intent i = new Intent();
                        i.setAction("com.zalrilin.name.ASYNC_OUTBOX");
                        MessageManager.this.context.sendBroadcast(i);
					} else if (result.equals("4608")) Toast.makeText(MessageManager.this,"There was an error sending the message. Try again.", Toast.LENGTH_SHORT).show();
					}
	
					protected void onPreExecute() {
					            sendProgress = ProgressDialog.show(MessageManager.this, "", "Sending message...", false);
					}
				};
				task.execute();
				
				} else {
					Toast.makeText(MessageManager.this,"Please fill all the forms.", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// If a list has not loaded yet, its progress bar stays visible until the matching refresh
		// broadcast arrives.
		if (TabHostManager.loadedInbox) refreshInbox();
		if (TabHostManager.loadedOutbox) refreshOutbox();
		setLocalContacts();
		
		// The starting intent may carry an mShow bundle with showMessage set to true; the message
		// built from showFrom, showSubject and showText then opens straight away.
		Bundle mShow = getIntent().getBundleExtra("mShow");
		if (mShow != null) {
			boolean showMessage = mShow.getBoolean("showMessage", false);
			if(showMessage) {
				String from = mShow.getString("showFrom");
				String subject = mShow.getString("showSubject");
				String text = mShow.getString("showText");
				showMessage(text, subject, from);
			}
		}
	}

	/**
	 * Fills the contact picker only once both viewer lists are loaded. Until then the progress bar
	 * stays visible, and the REFRESH_CONTACTS broadcast calls this again later. With both lists non-empty and neither side disabled, the contacts are the
	 * intersection of the two. If either list is empty, a single placeholder item is shown.
	 */
	private void setLocalContacts() {
		if (TabHostManager.loadedViewers && TabHostManager.loadedViewing){
			if (TabHostManager.viewers.size() > 0 && TabHostManager.viewing.size() > 0){
				ArrayList<Item> local_items = new ArrayList<Item>();
				// When one side is disabled, the other list is used whole. If both are disabled,
				// disabledViewers wins and viewing_items is used. That branch assigns the static
				// list itself, so the type change and sort below act on TabHostManager's own list.
				if (!TabHostManager.disabledViewers && !TabHostManager.disabledViewing){
					local_items = (ArrayList<Item>) Utility.intersection(TabHostManager.viewing_items, TabHostManager.viewers_items);
				} else {
					if (TabHostManager.disabledViewers) local_items = TabHostManager.viewing_items;
			        	else local_items = TabHostManager.viewers_items;
				}
				for (Item item: local_items) item.setType(Item.CONTACT_MESSAGE);
				Collections.sort(local_items, new ItemAdapter.SortByName());
				localAdapter = new ItemAdapter(MessageManager.this, R.layout.list_item_default, local_items);
				contactList.setAdapter(localAdapter);
				contactProgress.setVisibility(View.GONE);
			} else { 
				ArrayList<Item> items = new ArrayList<Item>();
				// The placeholder replaces any earlier adapter, and the progress bar is hidden
				// here too, so an empty result still ends the loading state.
				items.add(new Item(Item.NO, "You don't have contacts. "));
				localAdapter = new ItemAdapter(MessageManager.this, R.layout.list_item_default, items);
				contactList.setAdapter(localAdapter);
				contactProgress.setVisibility(View.GONE);
			}
		}
	}
	
	   @Override
       protected void onResume() {
               super.onResume();
 
 	           // The flag keeps the receiver from being registered twice. One receiver instance
 	           // takes the three actions, through three registrations.
 	           if (!refreshListenerIsRegistered){
               registerReceiver(listener, new IntentFilter("com.zalrilin.name.REFRESH_INBOX"));
 	           registerReceiver(listener, new IntentFilter("com.zalrilin.name.REFRESH_OUTBOX"));
               registerReceiver(listener, new IntentFilter("com.zalrilin.name.REFRESH_CONTACTS"));
               refreshListenerIsRegistered = true;
 	           }
       }

	public void refreshInbox(){
		// Each call builds a new adapter over the shared static inbox_items, so the list view
		// shows that list's current contents. It is called at creation, by the REFRESH_INBOX
		// broadcast and after each inbox delete.
		ItemAdapter adapter = new ItemAdapter(context, R.layout.list_item_default, TabHostManager.inbox_items);
		inboxList.setAdapter(adapter);
		inboxProgress.setVisibility(View.GONE);
	}
	
	public void refreshOutbox(){
		// Same as refreshInbox, over outbox_items; called at creation, by REFRESH_OUTBOX and after
		// each outbox delete.
		ItemAdapter adapter = new ItemAdapter(context, R.layout.list_item_default, TabHostManager.outbox_items);
		outboxList.setAdapter(adapter);
		outboxProgress.setVisibility(View.GONE);
	}
	
	/**
	 * Opens the inbox detail page with the given fields, from any page of the Mail tab.
	 */
	public void showMessage(String message, String subject, String from) {
		messageInContacts.setText(Html.fromHtml("<font color='#008df5'>From: </font>" + from));
		messageInSubject.setText(Html.fromHtml("<font color='#008df5'>Subject: </font>" + subject));
		messageInText.setText(message);
	
		// callOnClick runs the inbox icon's handler. It switches the main flipper to the inbox and
		// resizes the icons, or does nothing if the inbox is already shown.
		inboxButton.callOnClick();
		message_in_vf.setInAnimation(MessageManager.this, R.anim.slide_in_left);
		message_in_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_right);
		// setDisplayedChild(1) opens the detail page directly rather than toggling with showNext.
		// If the detail page is already open, it stays open and only its text is replaced.
		message_in_vf.setDisplayedChild(1);
	}

	/**
	 * Turns qualifying horizontal flings into page changes of the main flipper. Example: a fling
	 * from x 400 to x 250 with 30 pixels of vertical drift and velocityX -600 travels 150 > 120 at
	 * speed 600 > 200, so it counts as right to left and shows the next page.
	 */
	class CustomGestureDetector extends SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {
				// A fling that drifts more than 250 pixels vertically is rejected before either
				// direction is checked.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					
					message_vf.setInAnimation(MessageManager.this, R.anim.slide_in_right);
					message_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_left);
					// ViewFlipper wraps past its last child to the first, so the switch reads back
					// the child now shown to decide which icon is drawn large.
					message_vf.showNext();
						
					switch(message_vf.getDisplayedChild()){
					  case 0:
						inboxButton.setImageResource(R.drawable.flipper_inbox_big);
						newButton.setImageResource(R.drawable.flipper_new_small);
						outboxButton.setImageResource(R.drawable.flipper_outbox_small);
					  break;

					  case 1:
						inboxButton.setImageResource(R.drawable.flipper_inbox_small);
						newButton.setImageResource(R.drawable.flipper_new_big);
						outboxButton.setImageResource(R.drawable.flipper_outbox_small);
					  break;

					  case 2:
						inboxButton.setImageResource(R.drawable.flipper_inbox_small);
						newButton.setImageResource(R.drawable.flipper_new_small);
						outboxButton.setImageResource(R.drawable.flipper_outbox_big);
					 break;
				   	}
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				 
					message_vf.setInAnimation(MessageManager.this, R.anim.slide_in_left);
					message_vf.setOutAnimation(MessageManager.this, R.anim.slide_out_right);
					// showPrevious wraps from the first child to the last in the same way, and the
					// switch below again matches the icons.
					message_vf.showPrevious();

					switch(message_vf.getDisplayedChild()){
					  case 0:
						inboxButton.setImageResource(R.drawable.flipper_inbox_big);
						newButton.setImageResource(R.drawable.flipper_new_small);
						outboxButton.setImageResource(R.drawable.flipper_outbox_small);
					  break;

					  case 1:
						inboxButton.setImageResource(R.drawable.flipper_inbox_small);
						newButton.setImageResource(R.drawable.flipper_new_big);
						outboxButton.setImageResource(R.drawable.flipper_outbox_small);
					  break;

					  case 2:
						inboxButton.setImageResource(R.drawable.flipper_inbox_small);
						newButton.setImageResource(R.drawable.flipper_new_small);
						outboxButton.setImageResource(R.drawable.flipper_outbox_big);
					 break;
				   	}
				}
			} catch (Exception e) {
			}
			// Returns false on every path, including after an exception is caught, so the fling is
			// never reported as consumed.
			return false;
		}
	}
	
	/**
	 * One instance handles all three refresh actions registered in onResume, redrawing the
	 * matching list or the contact picker. Any other action is ignored.
	 */
	protected class refreshListener extends BroadcastReceiver{
        @Override
        public void onReceive(Context arg0, Intent intent) {
                if (intent.getAction().equals("com.zalrilin.name.REFRESH_INBOX")){
                        refreshInbox();
                } else if (intent.getAction().equals("com.zalrilin.name.REFRESH_OUTBOX")){
                        refreshOutbox();
                } else if (intent.getAction().equals("com.zalrilin.name.REFRESH_CONTACTS")){
                        setLocalContacts();
                }
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver removes all three registrations of the single receiver in one call.
		if (refreshListenerIsRegistered) unregisterReceiver(listener);
	}

	@Override
	public void onBackPressed() {
		// Back opens TabHostManager with the Home extra. super is not called, so the back key does
		// not finish this activity.
		Intent edit = new Intent(MessageManager.this, TabHostManager.class);
	    edit.putExtra("activity", Utility.Home);
	    startActivity(edit);
	}
	
	/**
	 * Receives clicks on the compose and outbox flippers and does nothing with them.
	 */
	@Override
	public void onClick(View arg0) {
	}
}
