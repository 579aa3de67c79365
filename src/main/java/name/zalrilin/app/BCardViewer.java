/*
 * Shows one person's business card. The card is filled either from a list entry cached in
 * TabHostManager.bcards, when an item_pos extra is given, or from a background user-info request
 * by item_id. A bcard field of "0" draws a default layout with picture, name, sector and email;
 * any other value loads the uploaded card picture and rotates it. On Honeycomb and later, outside
 * request mode, dragging the card returns it, reveals the function row or hides that row again.
 * With the request extra, accept, accept-and-return and decline buttons send view requests and
 * broadcast their outcome.
 */
package name.zalrilin.app;

import android.app.Activity;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import name.zalrilin.name.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the card's own touch listener, and the fields below carry drag state from one
 * touch event to the next.
 */
public class BCardViewer extends Activity implements View.OnTouchListener {

	LinearLayout functionsContainer, bcardImage;
	RelativeLayout bcard;
	ImageView qrcode;
	TextView profileName;
	ImageLoader imageLoader;
	Button qrCodeButton, accept, decline, acceptReturn;

	/**
	 * True while the function row is shown after a downward swipe; the next downward swipe hides
	 * it.
	 */
	boolean showingIcons = false;
	/**
	 * Raw screen Y values: differenceY is the gap between finger and card top taken on
	 * ACTION_DOWN, so the card keeps its grab point while it moves. fingerY_last is the press
	 * position, and distance is the travel from press to release.
	 */
	float fingerY_last, fingerY, distance, differenceY;
	/**
	 * First holds the item_id extra, then the list entry's id_user when a position is given. It is
	 * used in the QR text, the view requests and the default card's picture path.
	 */
	String bcard_id;
	/**
	 * When true, dragging is ignored and the accept and decline controls are shown.
	 */
	boolean request = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bcard_viewer_layout);

		// The loader is a process-wide singleton, so init runs only once. These defaults (one
		// download thread, memory and disc caching, an error drawable) then apply to every later
		// display call.
		if (!ImageLoader.getInstance().isInited()) {
			// UNIVERSAL IMAGELOADER SETUP
			DisplayImageOptions iDefaultOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
							.cacheInMemory(true).cacheOnDisc(true)
							.showImageOnFail(R.drawable.ic_error)
							.imageScaleType(ImageScaleType.EXACTLY).build();
			ImageLoaderConfiguration iConfig = new ImageLoaderConfiguration.Builder(this)
							.defaultDisplayImageOptions(iDefaultOptions).threadPoolSize(1).build();

			ImageLoader.getInstance().init(iConfig);
		}
		imageLoader = ImageLoader.getInstance();

		// -1 means no cached list position was passed.
		final int position = getIntent().getIntExtra("item_pos", -1);
		bcard_id = getIntent().getStringExtra("item_id");
		request = getIntent().getBooleanExtra("request", false);

		// Connect GUI
		bcardImage = (LinearLayout) findViewById(R.id.bcardImage);
		qrcode = (ImageView) findViewById(R.id.bcardQRImage);
		profileName = (TextView) findViewById(R.id.bcardProfileName);
		functionsContainer = (LinearLayout) findViewById(R.id.bcardFunctions);
		bcard = (RelativeLayout) findViewById(R.id.bcardRelativeLayout);
		qrCodeButton = (Button) findViewById(R.id.bcardQRCode);
		final ImageView image = (ImageView) bcardImage.findViewById(R.id.image);
		final ProgressBar progress = (ProgressBar) bcardImage.findViewById(R.id.progress);

		if (position == -1) { // No list position: load user info by id
			// The network call runs off the UI thread; parsing and view updates happen in
			// onPostExecute back on the UI thread.
			new AsyncTask<Void, Void, Void>() {
				private String info;

				@Override
				protected Void doInBackground(Void... arg0) {
					info = HttpRequest.UserInfo(bcard_id);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						// Retrieve user info
						JSONObject jsobj = new JSONObject(info);

						profileName.setText(jsobj.getString("name"));
						// In this branch bcard_id still holds the item_id extra, and
						// setupDefaultBCard builds the profile picture path from it.
						if (jsobj.getString("bcard").equals("0")) { // Setup Default BCard
							setupDefaultBCard(jsobj.getString("image"),
											jsobj.getString("name"), jsobj
															.getString("sector"),
											jsobj.getString("email"));
						} else {
							hideDefaultBCard();
							// The uploaded card picture lives in a folder named by the user's
							// id_user.
							String url = "http://www.bcardhost.example/upload/"
											+ jsobj.getString("id_user") + "/bcard.jpg";
							imageLoader.displayImage(url, image, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri,
												View view, Bitmap loadedImage) {
									// Swaps in a copy turned by -90 degrees, matching the rotation
									// of the default layout. The spinner is removed only here, so
									// after a failed load it stays beside the loader's error
									// drawable.
									image.setImageBitmap(Utility.rotate(loadedImage, -90));
									progress.setVisibility(View.GONE);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(BCardViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
					}
				}
			}.execute();
		} else { // Use the cached list entry
			// From here bcard_id holds the list entry's id_user, which the default card's picture
			// and the QR and request buttons use.
			bcard_id = TabHostManager.bcards.get(position).get("id_user");
			// Retrieve user info
			if (TabHostManager.bcards.get(position).get("name") != null)
				profileName.setText(TabHostManager.bcards.get(position).get("name"));
			// Same split as the downloaded case, but the fields come from the cached map.
			if (TabHostManager.bcards.get(position).get("bcard").equals("0")) { // Setup Default BCard
				setupDefaultBCard(TabHostManager.bcards.get(position).get("image"),
								TabHostManager.bcards.get(position).get("name"),
								TabHostManager.bcards.get(position).get("sector"),
								TabHostManager.bcards.get(position).get("email"));
			} else {
				hideDefaultBCard();
				String url = "http://www.bcardhost.example/upload/"
								+ TabHostManager.bcards.get(position).get("id_user")
								+ "/bcard.jpg";
				imageLoader.displayImage(url, image, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
						image.setImageBitmap(Utility.rotate(loadedImage, -90));
						progress.setVisibility(View.GONE);
					}
				});
			}
		}

		// listener to get bcard qrcode
		qrCodeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				URL imageURL;
				try {
					// For example, bcard_id 42 gives zalrilin?type=bcard;id=42. That text is
					// appended unencoded as the chl parameter of a 250x250 QR chart request.
					String text = "zalrilin?type=bcard;id=" + bcard_id;
					Log.v("Zalrilin", text);
					imageURL = new URL("http://chart.apis.google.com/chart?cht=qr&chs=250x250&chl=" + text);
					// The loader fetches the picture off the UI thread and closes its stream.
					imageLoader.displayImage(imageURL.toString(), qrcode);
					qrcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					AnimatorSet set_up = new AnimatorSet();
					// Moves the card 450 px down to make room for the QR image; a release in
					// onTouch that ends in the restore branch hides the image again.
					set_up.playTogether(ObjectAnimator.ofFloat(bcard, "translationY", 450));
					set_up.setDuration(350).start();
					qrcode.setVisibility(View.VISIBLE);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// Listener to open user profile
		profileName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent profile = new Intent(BCardViewer.this, TabHostManager.class);
				profile.putExtra("activity", Utility.Profile);
				// With no position, bcard_id holds the item_id extra.
				profile.putExtra("target_id", (position == -1) ? bcard_id
								: TabHostManager.bcards.get(position).get("id_user"));
				startActivity(profile);
				// Finishing here means going back from the profile does not return to this card.
				finish();
			}
		});

		// Setup movements from honeycomb on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			bcard.setOnTouchListener(this);

		// Setup GUI to request mode
		if (request) {
			accept = (Button) findViewById(R.id.bcardAccept);
			decline = (Button) findViewById(R.id.bcardDecline);
			acceptReturn = (Button) findViewById(R.id.bcardAcceptReturn);
			accept.setVisibility(View.VISIBLE);
			acceptReturn.setVisibility(View.VISIBLE);
			decline.setVisibility(View.VISIBLE);
			// 120 dp converted to pixels, for example 360 px at density 3, so the lift is the same
			// visual size on every screen.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
							getResources().getDisplayMetrics());
			// Raises the card to uncover the three request buttons.
			ObjectAnimator.ofFloat(bcard, "translationY", -px).setDuration(500).start();

			// Setup Accept Listener
			accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							// The current user asks to view bcard_id's card.
							return HttpRequest.ViewRequest(TabHostManager.user_id, bcard_id);
						}

						@Override
						protected void onPostExecute(String request) {
							try {
								JSONObject jsobj = new JSONObject(request);
								// Only reply code 4609 counts as success and sends the broadcast.
								// Any other code shows a toast, and a parse error only logs. In
								// every case the card then drops back and the buttons hide.
								if (jsobj.getString("code").equals("4609")) {
									Intent i = new Intent();
									i.setAction("com.zalrilin.name.ASYNC_VIEWING");
									sendBroadcast(i);
								} else
									Toast.makeText(BCardViewer.this, "View Request Error. Try Again.", Toast.LENGTH_LONG).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ObjectAnimator.ofFloat(bcard, "translationY", 0).setDuration(500).start();
							accept.setVisibility(View.INVISIBLE);
							acceptReturn.setVisibility(View.INVISIBLE);
							decline.setVisibility(View.INVISIBLE);
						}

					}.execute();
				}
			});

			// Setup Accept And Return Listener
			acceptReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							return HttpRequest.ViewRequest(TabHostManager.user_id, bcard_id);
						}

						@Override
						protected void onPostExecute(String request) {
							try {
								JSONObject jsobj = new JSONObject(request);
								if (jsobj.getString("code").equals("4609")) {
									Intent i = new Intent();
									i.setAction("com.zalrilin.name.ASYNC_VIEWING");
									sendBroadcast(i);
								} else
									Toast.makeText(BCardViewer.this, "View Request Error. Try Again.", Toast.LENGTH_LONG).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The reverse request, with the two ids swapped, starts only after the
							// first reply is handled, so the two calls run one after the other.
							// Its success sends a different broadcast action.
							new AsyncTask<Void, Void, String>() {
								@Override
								protected String doInBackground(Void... params) {
									return HttpRequest.ViewRequest(bcard_id, TabHostManager.user_id);
								}

								@Override
								protected void onPostExecute(String request) {
									try {
										JSONObject jsobj = new JSONObject(request);
										if (jsobj.getString("code").equals("4609")) {
											Intent i = new Intent();
											i.setAction("com.zalrilin.name.ASYNC_VIEWERS");
											sendBroadcast(i);
										} else
											Toast.makeText(BCardViewer.this, "View Request Error. Try Again.", Toast.LENGTH_LONG).show();
									} catch (JSONException e) {
										e.printStackTrace();
									}
									ObjectAnimator.ofFloat(bcard, "translationY", 0).setDuration(500).start();
									accept.setVisibility(View.INVISIBLE);
									acceptReturn.setVisibility(View.INVISIBLE);
									decline.setVisibility(View.INVISIBLE);
								}
							}.execute();
						}
					}.execute();
				}
			});

			// Setup Decline Listener
			decline.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Decline sends no request; it only returns to the home tab.
					Intent home = new Intent(BCardViewer.this, TabHostManager.class);
					home.putExtra("activity", Utility.Home);
					startActivity(home);
					finish();
				}
			});
		}
	}

	/**
	 * Called when an uploaded card picture replaces the default layout. GONE also gives up the
	 * space these views took.
	 */
	void hideDefaultBCard() {
		// hide default bcard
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
	 * An image value of "0" means no profile picture, so a bundled placeholder is shown. Otherwise
	 * the small profile picture is loaded from bcard_id's folder, so bcard_id must be set before
	 * this call.
	 */
	void setupDefaultBCard(String image, String _name, String _sector, String _email) {
		// setup default bcard
		((ImageView) bcardImage.findViewById(R.id.image)).setBackgroundResource(R.drawable.default_bcard);
		((ProgressBar) bcardImage.findViewById(R.id.progress)).setVisibility(View.GONE);
		ImageView userProfile = (ImageView) findViewById(R.id.bcardProfileImage);
		if (image.equals("0")) {
			userProfile.setImageResource(R.drawable.edit_user_profileimage);
		} else {
			String url = "http://www.bcardhost.example/upload/" + bcard_id
							+ "/profile_small.jpg";
			imageLoader.displayImage(url, userProfile);
		}
		// Zero-length animators set rotation at once; the picture, the info block and the email
		// are each turned -90 degrees so the card reads sideways.
		ObjectAnimator.ofFloat(userProfile, "rotation", -90).setDuration(0).start();
		TextView userName = (TextView) findViewById(R.id.bcardProfileUsername);
		TextView userSector = (TextView) findViewById(R.id.bcardProfileSector);
		TextView userEmail = (TextView) findViewById(R.id.bcardProfileEmail);
		userName.setText(_name);
		userSector.setText(_sector);
		// A null email hides the field but keeps its space in the layout.
		if (_email == null)
			userEmail.setVisibility(View.INVISIBLE);
		else
			userEmail.setText(_email);
		LinearLayout infoC = (LinearLayout) findViewById(R.id.bcardProfileC);
		ObjectAnimator.ofFloat(infoC, "rotation", -90).setDuration(0).start();
		ObjectAnimator.ofFloat(userEmail, "rotation", -90).setDuration(0).start();
	}

	/**
	 * In request mode every event is ignored apart from the redraw. True is returned in all cases,
	 * so the card keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouch(View vv, MotionEvent event) {
		if (!request) {
			int fingerY = (int) event.getRawY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// For example, a finger at 800 over a card at 300 gives 500, so a move to 850
					// places the card at 350.
					differenceY = fingerY - bcard.getY();
					fingerY_last = fingerY;
					AnimatorSet set = new AnimatorSet();
					set.playTogether(
									ObjectAnimator.ofFloat(bcard, "scaleX", 1, 0.9f),
									ObjectAnimator.ofFloat(bcard, "scaleY", 1, 0.9f));
					set.setDuration(350).start();
					break;
				case MotionEvent.ACTION_MOVE:
					bcard.setY(fingerY - differenceY);
					break;
				case MotionEvent.ACTION_UP:
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					
					// Positive when the finger ends lower than where it pressed. For example, a
					// press at 500 and release at 620 gives 120, a downward swipe; a release at
					// 560 gives 60, which restores the card.
					distance = fingerY - fingerY_last;
					Log.v("DISTANCE", String.valueOf(distance));
					if (distance <= -100) { // Swiped up: back to rest position
						AnimatorSet set_up = new AnimatorSet();
						set_up.playTogether(
										ObjectAnimator.ofFloat(bcard, "translationY", 0),
										ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1),
										ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1));
						set_up.setDuration(350).start();
					} else if (distance >= 100) { // Swiped down: toggle function icons
						// The first downward swipe pushes the card 200 px down and shows the
						// function row. The next one moves the card back and also hides any QR
						// image.
						if (showingIcons == false) {
							AnimatorSet set_up = new AnimatorSet();
							set_up.playTogether(
											ObjectAnimator.ofFloat(bcard, "translationY", 200),
											ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1),
											ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1));
							set_up.setDuration(350).start();
							functionsContainer.setVisibility(View.VISIBLE);
							showingIcons = true;
						} else {
							AnimatorSet set_up = new AnimatorSet();
							set_up.playTogether(
											ObjectAnimator.ofFloat(bcard, "translationY", 0),
											ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1),
											ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1));
							set_up.setDuration(350).start();
							functionsContainer.setVisibility(View.INVISIBLE);
							qrcode.setVisibility(View.INVISIBLE);
							showingIcons = false;
						}
					} else { // Restore.
						AnimatorSet set_up = new AnimatorSet();
						set_up.playTogether(
										ObjectAnimator.ofFloat(bcard, "translationY", 0),
										ObjectAnimator.ofFloat(bcard, "scaleX", 0.9f, 1),
										ObjectAnimator.ofFloat(bcard, "scaleY", 0.9f, 1));
						set_up.setDuration(350).start();
						functionsContainer.setVisibility(View.INVISIBLE);
						qrcode.setVisibility(View.INVISIBLE);
						showingIcons = false;
					}
					break;
			}
		}
		((View) bcard.getParent()).invalidate();
		return true;
	}

	/**
	 * Bounds val to the range from min to max. For example, clamp(5, 0, 3) gives 3 and clamp(-1,
	 * 0, 3) gives 0; when min exceeds max, a value below min still returns min.
	 */
	public static float clamp(float val, float min, float max) {
		if (val < min) {
			return min;
		} else if (val > max) {
			return max;
		} else {
			return val;
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the home tab instead of the previous screen and finishes this activity.
		Intent edit = new Intent(BCardViewer.this, TabHostManager.class);
		edit.putExtra("activity", Utility.Home);
		startActivity(edit);
		finish();
	}
}
