/*
 * Shows the user's business card and lets the user drag it to reach its functions. A swipe down
 * toggles a row of action buttons, and a swipe up slides the card away and lists nearby online
 * users who can be sent the card. onCreate wires the buttons and picks how the card is drawn from
 * locally stored user data, falling back to a server lookup whose answer it then stores. onTouch
 * and onOptionsItemSelected reach the same views and network calls through touch or the menu.
 * Network work runs in AsyncTasks whose results are applied back on the UI thread.
 */
package name.zalrilin.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import name.zalrilin.name.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives touch events for the card view itself, registered in onCreate only when the SDK level
 * allows moving views with setY.
 */
public class BCard extends Activity implements View.OnTouchListener {
	
	TextView profileName;
	LinearLayout functionsContainer;
	Button qrCodeButton, shareButton, qrCaptureButton;
	ImageView qrcode;
	RelativeLayout bcard;
	LinearLayout onlineC;
	ListView onlineUsers;
	Button sendButton, selectAllButton, deselectAllButton;
	LinearLayout bcardImage;
	
	ImageLoader imageLoader;
	
	/**
	 * Vertical travel of the last gesture in raw screen pixels, positive downward; set on
	 * ACTION_UP and compared against plus or minus 100.
	 */
	float distance;
	/**
	 * Whether a downward swipe has shown the function row; the next downward swipe hides it again,
	 * and a short drag always resets it to false.
	 */
	boolean showingIcons = false;
	
	/**
	 * Offset between the finger and the card's top edge, fixed at touch down so the card keeps the
	 * same grab point while it follows the finger.
	 */
	float differenceY;
	float fingerY;
	/**
	 * Raw Y of the finger at touch down, the starting point for measuring the swipe on release.
	 */
	float fingerY_last;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bcard_layout);
        imageLoader = ImageLoader.getInstance();
        
        bcardImage = (LinearLayout) findViewById(R.id.bcardImage);
        qrcode = (ImageView) findViewById(R.id.bcardQRImage);
        profileName = (TextView) findViewById(R.id.bcardProfileName);
        
        functionsContainer = (LinearLayout) findViewById(R.id.bcardFunctions);
        onlineC = (LinearLayout) findViewById(R.id.bcardOnlineC);
        bcard = (RelativeLayout) findViewById(R.id.bcardRelativeLayout);
        onlineUsers = (ListView) findViewById(R.id.bcardOnlineList);
        
        qrCodeButton = (Button) findViewById(R.id.bcardQRCode);
        shareButton = (Button) findViewById(R.id.bcardShare);
        qrCaptureButton = (Button) findViewById(R.id.bcardQRCapture);
        
        sendButton = (Button) findViewById(R.id.bcardOnlineSend);
        selectAllButton = (Button) findViewById(R.id.bcardOnlineSel);
        deselectAllButton = (Button) findViewById(R.id.bcardOnlineDes);
        
        selectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ListView only holds child views for rows currently laid out, so this loop just
				// ticks the visible checkboxes.
				for(int i = 0; i < onlineUsers.getChildCount(); ++i) {
					RelativeLayout list_item = (RelativeLayout) onlineUsers.getChildAt(i);
					CheckBox cb = (CheckBox) list_item.findViewById(R.id.itemCheckbox);
					cb.setChecked(true);
				}
				// The model items are updated too, covering rows that are off screen; the send
				// button reads isChecked from these items, not from the checkboxes.
				for(int i = 0; i < onlineUsers.getAdapter().getCount(); ++i) {
					Item user = (Item) onlineUsers.getAdapter().getItem(i);
					user.setChecked(true);
				}
			}
        });
        
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same two-step pass as select-all: visible checkboxes first, then every adapter
				// item so the send step sees the change.
				for(int i = 0; i < onlineUsers.getChildCount(); ++i) {
					RelativeLayout list_item = (RelativeLayout) onlineUsers.getChildAt(i);
					CheckBox cb = (CheckBox) list_item.findViewById(R.id.itemCheckbox);
					cb.setChecked(false);
				}
				for(int i = 0; i < onlineUsers.getAdapter().getCount(); ++i) {
					Item user = (Item) onlineUsers.getAdapter().getItem(i);
					user.setChecked(false);
				}
			}
        });
        
        qrCaptureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BCard.this, QRCodeReader.class);
	        	startActivity(intent);
			}
        });
        
        qrCodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Converts 300 dp to pixels for the current screen density; at a density of 2.0
				// this gives 600 px, the distance the card slides down to uncover the QR image.
				float translateY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
	    		try {
	    			// The QR payload embeds the shared user id from TabHostManager, so that id
	    			// must be set before this button is pressed.
	    			String text = "zalrilin?type=bcard;id=" + TabHostManager.user_id;
	    			// The QR picture is rendered by a remote chart service from the payload passed
	    			// as a query parameter, at 250 by 250 pixels.
	    			URL imageURL = new URL( "http://chart.apis.google.com/chart?cht=qr&chs=250x250&chl=" + text ); 
	    			// The loader fetches the picture off the UI thread and closes its stream.
	    			imageLoader.displayImage(imageURL.toString(), qrcode);
	    			qrcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    			
	    			AnimatorSet set_up = new AnimatorSet();
	    			set_up.playTogether(
	    					ObjectAnimator.ofFloat(bcard, "translationY", translateY));
	    			set_up.setDuration(350).start();
	    			
	    			// The image view is made visible after the slide starts, so the code appears
	    			// beneath the card as it moves away.
	    			qrcode.setVisibility(View.VISIBLE);
	    			
	    		} catch (Exception ex) { 
	    			ex.printStackTrace(); 
	    		}
			}
        });
        
        shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(BCard.this);

				alert.setTitle("Share your B-Card!");
				alert.setMessage("Send via e-mail:");

				// Set an EditText view to get user input 
				final EditText input = new EditText(BCard.this);
				alert.setView(input);

				alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// The e-mail is sent off the UI thread while a progress dialog blocks the
					// screen; the dialog opens in onPreExecute and closes in onPostExecute.
					new AsyncTask<Void, Void, String>() {
						ProgressDialog pDialog;
						@Override
						protected String doInBackground(Void... arg0) {
							String email = input.getText().toString();
							String result = HttpRequest.SendBCardEmail(TabHostManager.user_id, email);
							return result;
						}
						
						@Override
						protected void onPreExecute() {
							pDialog = ProgressDialog.show(BCard.this, "", "Sending e-mail..", true);
						}
						
						@Override
						protected void onPostExecute(String result) {
							pDialog.dismiss();
							// Only the exact reply string 1024 is treated as success; any other
							// reply shows the error toast.
							if(result.equals("1024"))
								Toast.makeText(BCard.this, "The E-Mail was sent succesfully.", Toast.LENGTH_LONG).show();
							else
								Toast.makeText(BCard.this, "There was an error sending the e-mail. Try again.", Toast.LENGTH_LONG).show();
						}
						
					}.execute();
				}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				  // Canceled.
					}
				});

				alert.show();
			}
        });
        
        // The name, card path and profile fields below are read from user data that Utility keeps
        // on the device, not from the server.
        profileName.setText(Utility.getUserData(this, "user_name"));
        
        String bcard_path = Utility.getUserData(this, "user_bcard");
        
        final ImageView image = (ImageView) bcardImage.findViewById(R.id.image);
        final ProgressBar progress = (ProgressBar) bcardImage.findViewById(R.id.progress);
        
        // Three cases: "0" draws the built-in card from profile fields, any other stored value
        // loads the uploaded card image, and no stored value asks the server first.
        if(bcard_path != null) {
        	if(bcard_path.equals("0")) {
        		setupDefaultBCard(	Utility.getUserData(this, "user_image"),
        							Utility.getUserData(BCard.this, "user_name"), 
        							Utility.getUserData(this, "user_sector"), 
        							Utility.getUserData(this, "user_email"));
        	} else {
        		// An uploaded card is a full picture, so the text and avatar overlays of the
        		// default card are hidden before it loads.
        		hideDefaultBCard();
        		String url = "http://www.bcardapp.example/upload/" + TabHostManager.user_id + "/bcard.jpg";
        		imageLoader.displayImage(url, image, new SimpleImageLoadingListener() {
	    	    	@Override
	    	    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	    	        	// The loaded bitmap is turned by -90 degrees, matching the rotation
	    	        	// setupDefaultBCard gives the default card's contents, and the spinner is
	    	        	// hidden only once the image is ready.
	    	        	image.setImageBitmap(Utility.rotate(loadedImage, -90.f));
	    	        	progress.setVisibility(View.GONE);
	    	    	}
        			
        		});
        	}
        } else {
        	// With nothing stored yet, the card state is fetched from the server using the shared
        	// user id.
        	new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... arg0) {
					return HttpRequest.UserInfo(TabHostManager.user_id);
				}
				
				@Override
				protected void onPostExecute(String result) {
					JSONObject users_info;
					try {
						users_info = new JSONObject(result);
						// When the server reports "0" only a fixed card picture is shown here,
						// unlike the cached "0" path, which builds the default card from profile
						// fields.
						if(users_info.getString("bcard").equals("0")) {
			        		image.setImageResource(R.drawable.bc);
			        		progress.setVisibility(View.GONE);
			        	} else {
			        		hideDefaultBCard();
			        		String url = "http://www.bcardapp.example/upload/" + TabHostManager.user_id + "/bcard.jpg";
			        		imageLoader.displayImage(url, image, new SimpleImageLoadingListener() {
				    	    	@Override
				    	    	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				    	        	image.setImageBitmap(Utility.rotate(loadedImage, -90.f));
				    	        	progress.setVisibility(View.GONE);
				    	    	}
		        			
		        		});
			        	}
						// The server's value is saved so later launches take the cached branch
						// above instead of asking the server again.
						Utility.setUserData(BCard.this, "user_bcard", users_info.getString("bcard"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
        		
        	}.execute();
        }
        
        // setY used for dragging requires SDK >= 11
        if(Build.VERSION.SDK_INT >= 11) {
        	bcard.setOnTouchListener(this);
        }
        
    }// onCreate
    
    /**
     * Hides the avatar and the three text fields of the default card, used whenever an uploaded
     * card image replaces it.
     */
    void hideDefaultBCard() {
		ImageView userProfile = (ImageView) findViewById(R.id.bcardProfileImage);
		TextView userName = (TextView) findViewById(R.id.bcardProfileUsername);
		TextView userSector = (TextView) findViewById(R.id.bcardProfileSector);
		TextView userEmail = (TextView) findViewById(R.id.bcardProfileEmail);
		userProfile.setVisibility(View.GONE);
		userName.setVisibility(View.GONE);
		userSector.setVisibility(View.GONE);
		userEmail.setVisibility(View.GONE);
    }
    
    /**
     * Builds the default card from profile values: a background picture, the avatar, and name,
     * sector and e-mail text, all turned by -90 degrees. The image argument must be non-null,
     * since it is compared to "0" directly.
     */
    void setupDefaultBCard(final String image, final String _name, final String _sector, final String _email) {
    	final ImageView image_default = (ImageView) bcardImage.findViewById(R.id.image);
    	image_default.setBackgroundResource(R.drawable.default_bcard);
    	final ProgressBar progress = (ProgressBar) bcardImage.findViewById(R.id.progress);
    	progress.setVisibility(View.GONE);
    	
    	final ImageView userProfile = (ImageView) findViewById(R.id.bcardProfileImage);
    	// An image value of "0" means there is no uploaded avatar, so a bundled placeholder is
    	// shown; otherwise the small profile picture is loaded from the user's upload folder.
    	if(image.equals("0"))
    		userProfile.setImageResource(R.drawable.edit_user_profileimage);
    	else {
    		String url = "http://www.bcardapp.example/upload/" + TabHostManager.user_id + "/profile_small.jpg";
    		imageLoader.displayImage(url, userProfile);
    	}
    	
    	// A zero-length animation sets the rotation at once; the nineoldandroids animator is used
    	// because it also works on SDK levels without View.setRotation.
    	ObjectAnimator avatarAnim = ObjectAnimator.ofFloat(userProfile, "rotation", -90.f);
    	avatarAnim.setDuration(0).start();
    	
		TextView userName = (TextView) findViewById(R.id.bcardProfileUsername);
		TextView userSector = (TextView) findViewById(R.id.bcardProfileSector);
		TextView userEmail = (TextView) findViewById(R.id.bcardProfileEmail);
		
		userName.setText(_name);
		userSector.setText(_sector);
		// INVISIBLE rather than GONE keeps the e-mail field's space, so the rest of the layout
		// does not shift.
		if(_email == null)
			userEmail.setVisibility(View.INVISIBLE);
		else
			userEmail.setText(_email);
		
		
		LinearLayout infoC = (LinearLayout) findViewById(R.id.bcardProfileC);
    	ObjectAnimator infoAnim = ObjectAnimator.ofFloat(infoC, "rotation", -90.f);
    	infoAnim.setDuration(0).start();
    	
    	ObjectAnimator emailAnim = ObjectAnimator.ofFloat(userEmail, "rotation", -90.f);
    	emailAnim.setDuration(0).start();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// The local fingerY shadows the field of the same name; raw screen coordinates are used so
		// the reading does not change as the card itself moves.
		int fingerY = (int) event.getRawY();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Example: touching at raw Y 500 while the card's top is at 200 stores 300, and a
			// later move to 450 places the card at 150.
			differenceY = fingerY - bcard.getY();
			fingerY_last = fingerY;
			
			// The card shrinks to 90 percent while held; every release branch below animates the
			// scale back from 0.9 to 1.
			AnimatorSet set_down = new AnimatorSet();
			set_down.playTogether(
					ObjectAnimator.ofFloat(bcard, "scaleX", 1.f, 0.9f),
					ObjectAnimator.ofFloat(bcard, "scaleY", 1.f, 0.9f));
			set_down.setDuration(350).start();
			
			break;
		case MotionEvent.ACTION_MOVE:
			// setY exists only from SDK level 11, so on older devices the card does not follow the
			// finger, though the release logic still runs.
			if(Build.VERSION.SDK_INT >= 11)
				bcard.setY((float)fingerY - differenceY);
			break;
			
		case MotionEvent.ACTION_UP:
			Display display = getWindowManager().getDefaultDisplay();
    		Point size = new Point();
    		display.getSize(size);
    		
    		// Swipe distance in pixels from touch down to release. Example: down at 800 and up at
    		// 650 gives -150, which opens the online-user list; up at 920 gives 120, which toggles
    		// the function row; anything from -99 to 99 snaps the card back.
    		distance = fingerY - fingerY_last;
    		if(distance <= -100) {
    			// The card slides up by 250 dp to make room for the online-user panel.
    			final float translateY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
    			
    			// onPreExecute moves the card and shows the panel at once, doInBackground fetches
    			// nearby users for the current GPS position, and onPostExecute fills the list and
    			// arms the send button.
    			new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
    				@Override
    				protected ArrayList<Map<String, String>> doInBackground(Void... arg0) {
    					return HttpRequest.GetOnlineUsers(TabHostManager.user_id, String.valueOf(TabHostManager.mGPS.getLongitude()), String.valueOf(TabHostManager.mGPS.getLatitude()));
    				}
    				
    				@Override
    				protected void onPostExecute(ArrayList<Map<String, String>> result) {
    					final ArrayList<Item> o_u_items = new ArrayList<Item>();
    					for(int i = 0; i < result.size(); ++i) {
    						Item user;
    						// A user whose image field is "0" gets the placeholder avatar;
    						// otherwise the avatar URL is built from that user's id.
    						if(result.get(i).get("image").equals("0"))
    							user = new Item(Item.ONLINE_USER, R.drawable.edit_user_profileimage, result.get(i).get("name"));
    						else {
    							String url = "http://www.bcardapp.example/upload/" + result.get(i).get("id_user") + "/profile_small.jpg";
    							user = new Item(Item.ONLINE_USER, url, result.get(i).get("name"));
    						}
    						// The id is stored on the item because the send button collects ids
    						// from checked items.
    						user.setID(result.get(i).get("id_user"));
    						o_u_items.add(user);
    					}
    					
    					ItemAdapter adapter = new ItemAdapter(BCard.this, R.layout.list_item_default, o_u_items);
    					onlineUsers.setAdapter(adapter);
    					
    					// The listener is replaced on each fetch, so a press always works on the
    					// adapter most recently set.
    					sendButton.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							
    							// Hides the online C
    							onlineC.setVisibility(View.INVISIBLE);
    							
    							// Only items whose model flag is checked are sent, whether their
    							// rows are on screen or not.
    							final ArrayList<String> ids = new ArrayList<String>();
    							for(int i = 0; i < onlineUsers.getAdapter().getCount(); ++i) {
    								Item cur_item = (Item) onlineUsers.getAdapter().getItem(i);
    								if(cur_item.isChecked()) {
    									ids.add(cur_item.getID());
    								}
    							}
    							Log.v("IDS BCARDS", ids.toString());
    							
    							new AsyncTask<Void, Void, Void>() {
    								@Override
    								protected Void doInBackground(Void... arg0) {
    									HttpRequest.SendBCard(ids);
    									return null;
    								}
    							}.execute();
    							
    		    		    	// Middle step of the send animation: with the card already off
    		    		    	// screen, it is made transparent, moved back to its resting place
    		    		    	// and scaled to full size in 50 ms.
    		    		    	AnimatorSet scale_up = new AnimatorSet();
    		    		    	scale_up.playTogether(
    		    		    			ObjectAnimator.ofFloat(bcard, "alpha", 0.f, 0.f, 0.f),
    		    		    			ObjectAnimator.ofFloat(bcard, "translationY", 0.f),
    		    		    			ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
    		    		    			ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
    		    		    	
    		    		    	AnimatorSet set_up = new AnimatorSet();
    		    		    	// The card flies up by twice its height over 350 ms, jumps back
    		    		    	// hidden, then fades in over 1000 ms; the alpha values 0, 0, 1
    		    		    	// keep it hidden for most of that last step.
    		    		    	set_up.playSequentially(
    		    		    			ObjectAnimator.ofFloat(bcard, "translationY", -bcard.getHeight() * 2).setDuration(350),
    		    		    			scale_up.setDuration(50),
    		    		    			ObjectAnimator.ofFloat(bcard, "alpha", 0.f, 0.f, 1.f).setDuration(1000));
    		    		    	set_up.start();
    						}
    					});
    				}
    				
    				@Override
    				protected void onPreExecute() {
    					AnimatorSet online_stop = new AnimatorSet();
    			    	online_stop.playTogether(
    			    			ObjectAnimator.ofFloat(bcard, "translationY", -translateY),
    			    			ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
    			    			ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
    					online_stop.setDuration(350).start();
    					onlineC.setVisibility(View.VISIBLE);
    				}
    				
    			}.execute();
    				
    		} else if (distance >= 100) {
    			// A downward swipe alternates between two states: first it drops the card by 200
    			// px and shows the function row, next it returns the card and hides the row, the
    			// QR image and the online panel.
    			if(!showingIcons) {
    				AnimatorSet set_up = new AnimatorSet();
    				set_up.playTogether(
    						ObjectAnimator.ofFloat(bcard, "translationY", 200.f),
    						ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
    						ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
    				set_up.setDuration(350).start();
    				
    				functionsContainer.setVisibility(View.VISIBLE);
    				onlineC.setVisibility(View.INVISIBLE);
    				showingIcons = true;
    			} else {
    				AnimatorSet set_up = new AnimatorSet();
    				set_up.playTogether(
    						ObjectAnimator.ofFloat(bcard, "translationY", 0.f),
    						ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
    						ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
    				set_up.setDuration(350).start();
    				
    				functionsContainer.setVisibility(View.INVISIBLE);
    				qrcode.setVisibility(View.INVISIBLE);
    				onlineC.setVisibility(View.INVISIBLE);
    				showingIcons = false;
    			}
    		} else {
    			// A drag shorter than 100 px either way resets everything: card back at rest,
    			// every panel hidden and the toggle cleared.
    			AnimatorSet set_up = new AnimatorSet();
				set_up.playTogether(
						ObjectAnimator.ofFloat(bcard, "translationY", 0.f),
						ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
						ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
				set_up.setDuration(350).start();
				
				functionsContainer.setVisibility(View.INVISIBLE);
				qrcode.setVisibility(View.INVISIBLE);
				onlineC.setVisibility(View.INVISIBLE);
				showingIcons = false;
				
    		}
    		break;
    		
		default:
			break;
		}
		
		// Redraw the parent so the moved card leaves no trail
		((View) bcard.getParent()).invalidate(); 
		// Returning true consumes the gesture so the card keeps receiving move and up events after
		// the down.
		return true;
	}

	public static float clamp(float val, float min, float max) {
	    return (val < min ? min : (val > max ? max : val));
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Each menu item reaches the same views and server calls as the touch gestures and
    	// buttons, but sets visibility directly instead of relying on showingIcons.
    	switch (item.getItemId()) {
    		// Restores the resting layout: card shown at its place, all panels and the QR image
    		// hidden, and the three action buttons made visible for the next time the row is
    		// shown.
    		case R.id.bcardMenuShow:
    			bcard.setVisibility(View.VISIBLE);
    			onlineC.setVisibility(View.INVISIBLE);
				functionsContainer.setVisibility(View.INVISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				qrCodeButton.setVisibility(View.VISIBLE);
				qrCaptureButton.setVisibility(View.VISIBLE);
				qrcode.setVisibility(View.INVISIBLE);
				AnimatorSet set_up = new AnimatorSet();
				set_up.playTogether(
						ObjectAnimator.ofFloat(bcard, "translationY", 0.f),
						ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
						ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
				set_up.setDuration(350).start();
				
				return true;
				
    		// Shows only the QR code: the function row is made visible but its buttons are hidden,
    		// and the card slides down 300 dp to uncover the image.
    		case R.id.bcardMenuQRCode:{
    			functionsContainer.setVisibility(View.VISIBLE);
    			shareButton.setVisibility(View.INVISIBLE);
    			qrCodeButton.setVisibility(View.INVISIBLE);
    			qrCaptureButton.setVisibility(View.INVISIBLE);
    			
    			float slideDown = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
    			AnimatorSet slide_down = new AnimatorSet();
    			slide_down.playTogether(
    					ObjectAnimator.ofFloat(bcard, "translationY", slideDown));
    			slide_down.setDuration(350).start();
    			
    			

        		try {
        			String text = "zalrilin?type=bcard;id=" + TabHostManager.user_id;
        			URL imageURL = new URL( "http://chart.apis.google.com/chart?cht=qr&chs=250x250&chl=" + text ); 
        			imageLoader.displayImage(imageURL.toString(), qrcode);
        			qrcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        			qrcode.setVisibility(View.VISIBLE);
        			
        		} 
        		catch (Exception ex) { 
        			ex.printStackTrace(); 
        		}
        		
    			
    			return true;
    		}
    		
    		case R.id.bcardMenuQRCodeCapture:{
    			Intent intent = new Intent(BCard.this, QRCodeReader.class);
            	startActivity(intent);
    			return true;
    		}
    		
    		// Unlike the share button, this path sends the e-mail in the background with no
    		// progress dialog and never reports the result.
    		case R.id.bcardMenuShare:{
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);

    			alert.setTitle("Share your B-Card!");
    			alert.setMessage("Send via e-mail:");

    			// Set an EditText view to get user input 
    			final EditText input = new EditText(this);
    			alert.setView(input);

    			alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    				// The address is read on the UI thread when Send is pressed, and only the
    				// string is passed to the background task.
    				final String value = input.getText().toString();
    				new AsyncTask<Void, Void, Void>() {
    					@Override
    					protected Void doInBackground(Void... params) {
    						HttpRequest.SendBCardEmail(TabHostManager.user_id, value);
    						return null;
    					}
    				}.execute();
    			}
    			});

    			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton) {
    			  // Canceled.
    				}
    			});

    			alert.show();
    			return true;
    		}
    		
    		case R.id.bcardMenuProfile:
    			Intent profile = new Intent(this, TabHostManager.class);
    			profile.putExtra("activity", Utility.Profile);
    			profile.putExtra("target_id", TabHostManager.user_id);
    			startActivity(profile);
    			
    			return true;
    			
    		// Same flow as the upward swipe, with two differences: the position comes from the
    		// LONGITUDE and LATITUDE fields of TabHostManager instead of mGPS, and users whose
    		// name is blank are left out of the list.
    		case R.id.bcardMenuSend:{
    			// Animations
    			final float translateY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics());
    			
    			new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
    				@Override
    				protected ArrayList<Map<String, String>> doInBackground(Void... arg0) {
    					return HttpRequest.GetOnlineUsers(TabHostManager.user_id, String.valueOf(TabHostManager.LONGITUDE), String.valueOf(TabHostManager.LATITUDE));
    					
    				}
    				
    				@Override
    				protected void onPostExecute(final ArrayList<Map<String, String>> result) {
    					final ArrayList<Item> o_u_items = new ArrayList<Item>();
    					for(int i = 0; i < result.size(); ++i) {
    						// A name of only spaces counts as blank; name must be present in each
    						// map, as trim is called on it directly.
    						if(!result.get(i).get("name").trim().equals("")) {
    							Item user;
    							if(result.get(i).get("image").equals("0"))
    								user = new Item(Item.ONLINE_USER, R.drawable.edit_user_profileimage, result.get(i).get("name"));
    							else
    								user = new Item(Item.ONLINE_USER, "http://www.bcardapp.example/upload/" + result.get(i).get("id_user") + "/profile_small.jpg", result.get(i).get("name"));
    							user.setID(result.get(i).get("id_user"));
    							o_u_items.add(user);
    						}
    					}
    					
    					ItemAdapter adapter = new ItemAdapter(BCard.this, R.layout.list_item_default, o_u_items);
    					onlineUsers.setAdapter(adapter);
    					
    					sendButton.setOnClickListener(new View.OnClickListener() {
    						@Override
    						public void onClick(View v) {
    							
    							// Hides the online C
    							onlineC.setVisibility(View.INVISIBLE);
    							
    							final ArrayList<String> ids = new ArrayList<String>();
    							for(int i = 0; i < onlineUsers.getAdapter().getCount(); ++i) {
    								Item cur_item = (Item) onlineUsers.getAdapter().getItem(i);
    								if(cur_item.isChecked()) {
    									ids.add(cur_item.getID());
    								}
    							}
    							
    							new AsyncTask<Void, Void, Void>() {
    								@Override
    								protected Void doInBackground(Void... arg0) {
    									HttpRequest.SendBCard(ids);
    									return null;
    								}
    							}.execute();
    							
    		    		    	AnimatorSet scale_up = new AnimatorSet();
    		    		    	scale_up.playTogether(
    		    		    			ObjectAnimator.ofFloat(bcard, "alpha", 0.f, 0.f, 0.f),
    		    		    			ObjectAnimator.ofFloat(bcard, "translationY", 0.f),
    		    		    			ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
    		    		    			ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
    		    		    	
    		    		    	AnimatorSet set_up = new AnimatorSet();
    		    		    	set_up.playSequentially(
    		    		    			ObjectAnimator.ofFloat(bcard, "translationY", -bcard.getHeight() * 2).setDuration(350),
    		    		    			scale_up.setDuration(50),
    		    		    			ObjectAnimator.ofFloat(bcard, "alpha", 0.f, 0.f, 1.f).setDuration(1000));
    		    		    	set_up.start();
    						}
    					});
    					
    				}
    				
    				@Override
    				protected void onPreExecute() {
    					AnimatorSet online_stop = new AnimatorSet();
    			    	online_stop.playTogether(
    			    			ObjectAnimator.ofFloat(bcard, "translationY", -translateY),
    			    			ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1.f),
    			    			ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1.f));
    					online_stop.setDuration(350).start();
    					onlineC.setVisibility(View.VISIBLE);
    				}
    				
    			}.execute();
    			
    		}
    			return true;
    			
    		default:
    			return super.onOptionsItemSelected(item);
    	}
    	
	}

	@Override
	public void onBackPressed() {
		// Instead of finishing, Back opens the tab host on its home screen; super is not called,
		// so this activity is not closed here.
		Intent edit = new Intent(this, TabHostManager.class);
		edit.putExtra("activity", Utility.Home);
		startActivity(edit);
	}
    
}
