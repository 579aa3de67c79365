/*
 * Shows one flyer (type 7) or coupon (type 10) image full screen. With no list position, it loads
 * the item's details from the server by id; otherwise it reads them from the shared TabHostManager
 * flyers or coupons lists at that position. onCreate fills item_id, item_type, url and owner,
 * which the later click and menu handlers read to open the owner's profile or to build a QR
 * payload. Touch handling drags the image vertically; on release, a downward swipe of at least 100
 * pixels toggles the functions panel, and other releases snap the image back. Image loading goes
 * through the ImageLoader singleton, which is configured here if no one has set it up yet.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import name.zalrilin.name.utils.ZoomableImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own touch listener, but it is registered on the image only on API 11 and
 * above, at the end of onCreate.
 */
public class SinglePageViewer extends Activity implements View.OnTouchListener
{
	ImageLoader imageLoader;
	/**
	 * In the server path, owner and url are set on the UI thread only once the info request
	 * completes. In the list path, owner is never set, because the profile click reads the list
	 * instead.
	 */
	String item_id, item_type, url, info, owner;
	TextView profileName;
	LinearLayout itemImage;
	/**
	 * differenceY is the finger's offset from the image top, so dragging keeps the grab point.
	 * fingerY_last is the raw Y at press, and distance is release Y minus press Y. onTouch
	 * declares its own local fingerY, so this field is not written there.
	 */
	float fingerY, fingerY_last, differenceY, distance;
	int type;
	/**
	 * True while the functions panel is shown; only a downward release of 100 px or more sets it.
	 */
	boolean showingIcons = false;
	LinearLayout functionsContainer;
	Button qrCodeButton;
	ImageView qrcode;
	/**
	 * When true and a flyer is loaded by id, the screen also records a view and takes the flyer
	 * for the current user.
	 */
	private boolean pcode_take;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.singlepage_viewer);

	    // The loader is a process-wide singleton, so this configuration applies only if nothing
	    // has initialised it first. RGB_565 uses 2 bytes per pixel instead of 4, and a pool of one
	    // thread loads images one at a time.
	    if (!ImageLoader.getInstance().isInited()) 
	    {
	    	DisplayImageOptions iDefaultOptions = new DisplayImageOptions.Builder()
				    .bitmapConfig(Bitmap.Config.RGB_565)
				    .cacheInMemory(true).cacheOnDisc(true)
				    .showImageOnFail(R.drawable.ic_error)
				    .imageScaleType(ImageScaleType.EXACTLY)
				    .build();
	    	ImageLoaderConfiguration iConfig = new ImageLoaderConfiguration.Builder(this)
				    .defaultDisplayImageOptions(iDefaultOptions)
				    .threadPoolSize(1)
				    .build();
	    	ImageLoader.getInstance().init(iConfig);
	    }
	    imageLoader = ImageLoader.getInstance();

	    itemImage = (LinearLayout) findViewById(R.id.itemViewerImage);
	    // -1 means no list position was passed, so the item is fetched from the server by item_id;
	    // any other value indexes the shared flyers or coupons list.
	    final int position = getIntent().getIntExtra("item_pos", -1);
	    item_id = getIntent().getStringExtra("item_id");
	    // Only 7 and 10 are handled by the switches below; any other value loads no image and
	    // leaves item_type null.
	    type = getIntent().getIntExtra("item_type", 0);
	    pcode_take = getIntent().getBooleanExtra("pcode_take", false);
	    qrcode = (ImageView) findViewById(R.id.itemQRImage);
	    profileName = (TextView) findViewById(R.id.itemProfileName);
	    functionsContainer = (LinearLayout) findViewById(R.id.itemFunctions);
	    qrCodeButton = (Button) findViewById(R.id.itemQRCode);
	    
	    final ZoomableImageView image = (ZoomableImageView) itemImage.findViewById(R.id.image);
        final ProgressBar progress = (ProgressBar) itemImage.findViewById(R.id.progress);
        
	    if(position == -1)
	    {
		    switch(type)
		    {
		    case 7:
		    {
		    	item_type = "flyer";
		    	// The network call runs off the UI thread and stores its reply in the info field;
		    	// onPostExecute then parses it on the UI thread, where views may be touched.
		    	new AsyncTask<Void, Void, Void>()
		    	{
			    	@Override
			    	protected Void doInBackground(Void... params) 
			    	{
			    		info = HttpRequest.FlyerInfo(item_id);
			    		return null;
			    	}

			    	@Override
			    	protected void onPostExecute(Void result)
			    	{
			    		try
			        	{
			    			// An unparseable reply or a missing key lands in the catch, which
			    			// hides the spinner and shows a retry toast.
			    			JSONObject jsobj = new JSONObject(info);
			    			profileName.setText(jsobj.getString("user_name"));
			    			owner = jsobj.getString("from");
			    			// The path is built from the owner and flyer ids; for example, from
			    			// "3" and id_flyer "8" give .../upload/3/flyers/8/image.jpg.
			    			url = "http://www.photo-host.example/upload/"+jsobj.getString("from")+"/flyers/"+jsobj.getString("id_flyer")+"/image.jpg";
			    			
							imageLoader.displayImage(url, image, new SimpleImageLoadingListener() 
				            {
				                @Override
				                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				                {
				                    // Only a completed load hides the spinner.
				                    progress.setVisibility(View.GONE);
				                }
				            });

							// This is queued after the image request. In the background the view
							// request runs first, and then the take request, whose reply string is
							// passed on.
							if(pcode_take)
							{
								final String flyer_id = jsobj.getString("id_flyer");
								final String flyer_owner = jsobj.getString("from");
								new AsyncTask<Void, Void, String>()
								{
									protected String doInBackground(Void... params) 
									{
										HttpRequest.ViewRequest(TabHostManager.user_id, flyer_owner);
										return HttpRequest.TakeItem(flyer_id, TabHostManager.user_id, "Flyer");
									}
									
									protected void onPostExecute(String result)
									{
										// Only the reply "1000" counts as success. The three flags
										// ask TabHostManager to reload its viewing, flyers and
										// updates data when it resumes.
										if(result.equals("1000"))
										{
											Toast.makeText(SinglePageViewer.this, "Flyer taken!", Toast.LENGTH_LONG).show();
											TabHostManager.refreshViewingOnResume = true;
											TabHostManager.refreshFlyersOnResume = true;
											TabHostManager.refreshUpdatesOnResume = true;
										}
										else
										{
											Toast.makeText(SinglePageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
										}
									}
								}.execute();
							}
			    		} 
			        	catch (JSONException e)
			        	{
			    			e.printStackTrace();
			    			progress.setVisibility(View.GONE);
			    			Toast.makeText(SinglePageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
			    		}
			    	}						    		
		    	}.execute();
		    }
		    break;
		    
		    case 10:
		    {
		    	item_type = "coupon";
		    	new AsyncTask<Void, Void, Void>()
		    	{
			    	@Override
			    	protected Void doInBackground(Void... params) 
			    	{
			    		info = HttpRequest.CouponInfo(item_id);
			    		return null;
			    	}

			    	@Override
			    	protected void onPostExecute(Void result)
			    	{
			    		try
			        	{
			    			JSONObject jsobj = new JSONObject(info);
			    			profileName.setText(jsobj.getString("user_name"));
			    			owner = jsobj.getString("from");
			    			url = "http://www.photo-host.example/upload/"+jsobj.getString("from")+"/coupons/"+jsobj.getString("id_coupon")+"/image.jpg";
			    			
							imageLoader.displayImage(url, image, new SimpleImageLoadingListener() 
				            {
				                @Override
				                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
				                {
				                	// Coupon images are passed through Utility.rotate with -90,
				                	// and the result replaces the bitmap the loader has just
				                	// shown.
				                	image.setImageBitmap(Utility.rotate(loadedImage, -90));
				                    progress.setVisibility(View.GONE);
				                }
				            });
			    		} 
			        	catch (JSONException e)
			        	{
			    			e.printStackTrace();
			    			progress.setVisibility(View.GONE);
			    			Toast.makeText(SinglePageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
			    		}
			    	}						    		
		    	}.execute();
		    }
		    break;
		    }
	    }
	    else
	    {
		    switch(type)
		    {
		    case 7:
		    {
		    	// A missing title leaves the name view with its layout text.
		    	String title = TabHostManager.flyers.get(position).get("title");
		    	if(title != null)
		    		profileName.setText(title);
		    	
		    	// Unlike the server path, this URL is available as soon as onCreate runs, taken
		    	// from the list entry's from and id_flyer values.
		    	url = "http://www.photo-host.example/upload/"+TabHostManager.flyers.get(position).get("from")
		    				+"/flyers/"+TabHostManager.flyers.get(position).get("id_flyer")+"/image.jpg";
		    	
	    		imageLoader.displayImage(url, image, new SimpleImageLoadingListener() 
		        {
		            @Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		            {
	                    progress.setVisibility(View.GONE);
		            }
		        });
	    		// item_id is overwritten with the list entry's id, so the QR payload uses it
	    		// whatever the intent carried.
	    		item_id = TabHostManager.flyers.get(position).get("id_flyer");
	    		item_type = "flyer";
		    }
		    break;
		    
		    case 10:
		    {
		    	String title = TabHostManager.coupons.get(position).get("title");
		    	if(title != null)
		    		profileName.setText(title);
		    	
		    	url = "http://www.photo-host.example/upload/"+TabHostManager.coupons.get(position).get("from")
		    				+"/coupons/"+TabHostManager.coupons.get(position).get("id_coupon")+"/image.jpg";
		    	
	    		imageLoader.displayImage(url, image, new SimpleImageLoadingListener() 
		        {
		            @Override
		            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
		            {
		            	image.setImageBitmap(Utility.rotate(loadedImage, -90));
	                    progress.setVisibility(View.GONE);
		            }
		        });
	    		item_id = TabHostManager.coupons.get(position).get("id_coupon");
	    		item_type = "coupon";
		    }
		    break;
		    }
	    }
	    
	    // The target id is read at click time, so in the server path it depends on the info
	    // request having finished.
	    profileName.setOnClickListener(new View.OnClickListener()
	    {
	    	public void onClick(View v)
	    	{
	    		Intent profile = new Intent(SinglePageViewer.this, TabHostManager.class);
	    		// The profile opened is the item owner's ("from"), from the item info without a
	    		// position.
	    		String s =  position == -1 ? owner
	    				: (type == 10 ? TabHostManager.coupons.get(position).get("from")
	    						: TabHostManager.flyers.get(position).get("from"));
	    		
	    		profile.putExtra("activity", Utility.Profile);
	    		profile.putExtra("target_id", s);
	    		startActivity(profile);
	    	}
	    });
	    
	    // The payload is not URL-encoded before being appended to the chart query.
	    qrCodeButton.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View arg0) 
			{
				try
				{
					// Coupons also carry the current user as target. For example, type coupon, id
					// 5 and user 9 give "zalrilin?type=coupon;id=5;target=9".
					String text = "zalrilin?type="+item_type+";id="+item_id;
					if(type == 10)
						text = "zalrilin?type="+item_type+";id="+item_id+";target="+TabHostManager.user_id;
					
					// QR code image is generated by the Google Chart API
					URL imageURL = new URL("http://chart.apis.google.com/chart?cht=qr&chs=250x250&chl="+text);
					// The loader fetches the picture off the UI thread and closes its stream.
					imageLoader.displayImage(imageURL.toString(), qrcode);
					// CENTER_INSIDE scales the 250x250 chart down to fit the view without
					// cropping.
					qrcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					
					AnimatorSet set_up = new AnimatorSet();
					// The image slides down a fixed 450 pixels to uncover the QR view, whatever
					// the screen density.
					set_up.playTogether(ObjectAnimator.ofFloat(itemImage, "translationY", 450));
					set_up.setDuration(350).start();
					qrcode.setVisibility(View.VISIBLE);
				}
				catch (MalformedURLException e1)
				{
					e1.printStackTrace();
				}
				catch (IOException e2)
				{
					e2.printStackTrace();
				}
			}
	    });

	    // onTouch uses getY and setY, which exist only from API 11.
	    if(Build.VERSION.SDK_INT >= 11)
	    	itemImage.setOnTouchListener(this);
	}

	// Drags the item vertically; a long downward swipe toggles the functions panel
	public boolean onTouch(View v, MotionEvent event) 
	{

        // This local variable hides the field of the same name; raw Y is in screen coordinates, so
        // it stays stable while the view itself moves.
        int fingerY = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) 
        {
            case MotionEvent.ACTION_DOWN:
            {
                // For example, a finger at 500 on an image whose top is at 120 gives 380; a move
                // to 600 then sets the image Y to 220, keeping the same grip.
                differenceY = fingerY - itemImage.getY();
                fingerY_last = fingerY;
                
                // Shrinking to 90% gives press feedback; every release branch animates the scale
                // back from 0.9 to 1.
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ObjectAnimator.ofFloat(itemImage, "scaleX", 1f, 0.9f), 
            				ObjectAnimator.ofFloat(itemImage, "scaleY", 1f, 0.9f));
            	set.setDuration(350).start();
            }
            break;

            case MotionEvent.ACTION_UP:
            {
            	Display display = getWindowManager().getDefaultDisplay();
        		Point size = new Point();
        		display.getSize(size);
        		// Positive means a downward swipe. For example, a press at 400 and a release at
        		// 550 give 150, which toggles the panel; a release at 300 gives -100, which only
        		// snaps back.
        		distance = fingerY - fingerY_last;
        		
        		Log.v("DISTANCE", ""+distance);
        		
        		// An upward swipe resets the position and scale but leaves the panel, QR view and
        		// showingIcons as they were.
        		if(distance <= -100)
        		{
        			AnimatorSet set_up = new AnimatorSet();
        			set_up.playTogether(ObjectAnimator.ofFloat(itemImage, "translationY", 0),
        					ObjectAnimator.ofFloat(itemImage, "scaleX", 0.9f, 1f), 
        					ObjectAnimator.ofFloat(itemImage, "scaleY", 0.9f, 1f));
        			set_up.setDuration(350).start();
        		}
        		else if(distance >= 100)
        		{
        			if(!showingIcons)
        			{
        				AnimatorSet set_up = new AnimatorSet();
            			// setY during the drag works through translationY, so this animation moves
            			// the image from wherever it was dropped to 200 px below its layout
            			// position.
            			set_up.playTogether(ObjectAnimator.ofFloat(itemImage, "translationY", 200f),
            					ObjectAnimator.ofFloat(itemImage, "scaleX", 0.9f, 1f), 
            					ObjectAnimator.ofFloat(itemImage, "scaleY", 0.9f, 1f));
            			set_up.setDuration(350).start();
            			functionsContainer.setVisibility(View.VISIBLE);
            			showingIcons = true;
        			}
        			else
        			{
        				AnimatorSet set_up = new AnimatorSet();
            			set_up.playTogether(ObjectAnimator.ofFloat(itemImage, "translationY", 0f),
            					ObjectAnimator.ofFloat(itemImage, "scaleX", 0.9f, 1f), 
            					ObjectAnimator.ofFloat(itemImage, "scaleY", 0.9f, 1f));
            			set_up.setDuration(350).start();
            			functionsContainer.setVisibility(View.INVISIBLE);
            			qrcode.setVisibility(View.INVISIBLE);
            			showingIcons = false;
        			}
        		}
        		else
        		{
        			// Any release within 100 px of the press point snaps back and hides the panel
        			// and the QR view.
        			AnimatorSet set_up = new AnimatorSet();
        			set_up.playTogether(ObjectAnimator.ofFloat(itemImage, "translationY", 0f),
        					ObjectAnimator.ofFloat(itemImage, "scaleX", 0.9f, 1f), 
        					ObjectAnimator.ofFloat(itemImage, "scaleY", 0.9f, 1f));
        			set_up.setDuration(350).start();
        			functionsContainer.setVisibility(View.INVISIBLE);
        			qrcode.setVisibility(View.INVISIBLE);
        			showingIcons = false;
        		}
            }
            break;

            case MotionEvent.ACTION_MOVE:
            {
                itemImage.setY(fingerY - differenceY);
                break;
            }

            default:
                break;
        }
        ((View) itemImage.getParent()).invalidate();
        // Consuming every event keeps the MOVE and UP events for this gesture coming to this
        // listener.
        return true;
    }
	
	/**
	 * Returns min when val is below it and max when above, so clamp(5, 0, 3) gives 3. When min
	 * exceeds max, the min test wins for low values.
	 */
	public static float clamp(float val, float min, float max) 
	{
        if (val < min)
            return min;
        else if (val > max)
            return max;
        else
            return val;
    }
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater menuInflater = getMenuInflater();
		// Only coupons inflate a menu; returning true for other types still accepts the empty
		// menu.
		switch(type)
		{
		case 10:
			menuInflater.inflate(R.layout.coupon_menu, menu);
			break;
		}
	    return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId())
	    {
	    case R.id.bcardMenuQRCode:
	    {
	    	functionsContainer.setVisibility(View.VISIBLE);
			// 300 dp is converted to pixels for this screen; for example, a density of 2.0 gives
			// 600 px, unlike the fixed 450 px used by the button.
			float slideDown = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
			
			try
			{
				// Unlike the button, this always appends the current user as target, since this
				// menu is inflated only for type 10.
				String text = "zalrilin?type="+item_type+";id="+item_id+";target="+TabHostManager.user_id;
				URL imageURL = new URL("http://chart.apis.google.com/chart?cht=qr&chs=250x250&chl="+text);
				// The loader fetches the picture off the UI thread and closes its stream.
				imageLoader.displayImage(imageURL.toString(), qrcode);
				qrcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				AnimatorSet set_up = new AnimatorSet();
				set_up.playTogether(ObjectAnimator.ofFloat(itemImage, "translationY", slideDown));
				set_up.setDuration(350).start();
				qrcode.setVisibility(View.VISIBLE);
			}
			catch (MalformedURLException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e2)
			{
				e2.printStackTrace();
			}
	    }
	    break;
	    default:
	        // Items other than the QR entry get the Activity default handling.
	        return super.onOptionsItemSelected(item);
	    }
		return true;
	}
}
