/*
 * Shows a menu or catalogue as a row of zoomable page images in a ViewFlipper. onCreate reads the
 * list position, item id, type and take flag from the Intent. With no position (-1), it fetches
 * the item info from the server in an AsyncTask and builds the pages in onPostExecute. Otherwise
 * it reads the title, page count and ids from TabHostManager's in-memory lists. Each page image
 * comes from a URL built from the owner and item id. When the take flag is set, a view request and
 * a take request run once per item, and vertical drags on the flipper (onTouch) show or hide a
 * function bar and QR image.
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
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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

public class MultiPageViewer extends Activity implements View.OnTouchListener{

	
	/**
	 * Page count parsed from the item data; this many pages are added to the flipper.
	 */
	int pages;
	/**
	 * url is overwritten for each page; info holds the raw JSON text on the server path; item_id
	 * and owner are read later by the take request, QR and profile handlers.
	 */
	String url,info,item_id,owner;
	ViewFlipper imageFlipper;
	TextView profileName;
	ImageLoader imageLoader;
	LinearLayout functionsContainer;
	Button flipperRight,flipperLeft;
	/**
	 * True while the function bar is shown after a downward drag; onTouch flips it.
	 */
	boolean showingIcons = false;
	/**
	 * Offset between the finger and the flipper top, taken at ACTION_DOWN so ACTION_MOVE moves the
	 * flipper without a jump.
	 */
	float differenceY;
	float fingerY;
	/**
	 * Raw Y at ACTION_DOWN, the start point for measuring how far the finger travelled.
	 */
	float fingerY_last;
	/**
	 * Finger travel at release, positive when the finger moved down.
	 */
	float distance;
	Button qrCodeButton;
	int type;
	private boolean pcode_take;
	/**
	 * Either "menu" or "catalogue", set by the load path and used in the QR text.
	 */
	String item_type;
	ImageView qrcode;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multipage_viewer);
		
		// The loader is a process-wide singleton, so it is configured only once, and later
		// activities reuse the first configuration.
		if(!ImageLoader.getInstance().isInited()){
			// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888. Images are cached in
			// memory and on disk, and a failed load shows ic_error.
			DisplayImageOptions iDefaultOptions = new DisplayImageOptions.Builder()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.showImageOnFail(R.drawable.ic_error)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
			
			// One loader thread means page images and the QR image download one at a time.
			ImageLoaderConfiguration iConfig = new ImageLoaderConfiguration.Builder(this)
			.defaultDisplayImageOptions(iDefaultOptions)
			.threadPoolSize(1)
			.build();
			
			ImageLoader.getInstance().init(iConfig);
		}

		imageLoader = ImageLoader.getInstance();

		// -1 means the caller gave no list position, so the item data must be fetched by item_id.
		final int position = getIntent().getIntExtra("item_pos",-1);
		item_id = getIntent().getStringExtra("item_id");
		type = getIntent().getIntExtra("item_type",0); //8 = menu, 9 = catalogue
		
		//ids
		qrcode = (ImageView)findViewById(R.id.itemQRImage);
		profileName = (TextView)findViewById(R.id.itemProfileName);
		functionsContainer = (LinearLayout)findViewById(R.id.itemFunctions);
		qrCodeButton = (Button)findViewById(R.id.itemQRCode);

		//Whether the item should be taken on opening
		pcode_take = getIntent().getBooleanExtra("pcode_take", false);
		
		//ViewFlipper
		imageFlipper = (ViewFlipper)findViewById(R.id.itemViewerFlipper);		
		flipperRight = (Button)findViewById(R.id.itemRight);
		flipperLeft = (Button)findViewById(R.id.itemLeft);
		// Previous page slides in from the left, and the next button mirrors this. A ViewFlipper
		// wraps, so showPrevious on the first page shows the last.
		flipperLeft.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				imageFlipper.setInAnimation(MultiPageViewer.this, R.anim.slide_in_left);
				imageFlipper.setOutAnimation(MultiPageViewer.this, R.anim.slide_out_right);
				imageFlipper.showPrevious();
			}
		});
		flipperRight.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				imageFlipper.setInAnimation(MultiPageViewer.this, R.anim.slide_in_right);
				imageFlipper.setOutAnimation(MultiPageViewer.this, R.anim.slide_out_left);
				imageFlipper.showNext();
			}
		});

		//Load everything
		if( position == -1) 
		{	
			// Only types 8 and 9 are handled here; any other type builds no pages.
			switch( type )
			{
			case 8:
				item_type = "menu";
				AsyncTask<Void,Void,Void> GetMenuInfo = new AsyncTask<Void,Void,Void>(){

					@Override
					protected Void doInBackground(Void... arg0) {

						// Runs off the UI thread. The result is kept in the field and parsed in
						// onPostExecute, on the UI thread, where views may be changed.
						info = HttpRequest.MenuInfo(item_id);

						return null;
					}
					protected void onPostExecute(Void result) {

						try {

							JSONObject jsobj = new JSONObject(info);
							profileName.setText(jsobj.getString("user_name"));
							owner = jsobj.getString("from");
							// pages arrives as a string; a value of 0 adds no pages.
							pages = Integer.parseInt(jsobj.getString("pages"));

							for(int i = 0; i<pages; i++)
							{
								// For example, from "12", id_menu "7" and page 0 give
								// .../upload/12/menus/7/image0.jpg.
								url = "http://www.app-host.example/upload/" + jsobj.getString("from") + "/menus/" + jsobj.getString("id_menu") + "/image"+i+".jpg";

								// Each page holds a spinner and the zoomable image in one layout,
								// so the spinner shows until the image arrives.
								final LinearLayout page = new LinearLayout(MultiPageViewer.this);
								page.setBackgroundResource(R.drawable.home_profile_background);

								final ProgressBar progress = new ProgressBar(MultiPageViewer.this);
								progress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
								progress.setPadding(150, 150, 150, 150);

								final ZoomableImageView image = new ZoomableImageView(MultiPageViewer.this);
								image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
								image.setPadding(1,1,1,1);
								
								page.addView(progress);
								page.addView(image);
								imageFlipper.addView(page);
								
								// The listener hides this page's spinner once its bitmap is set.
								// The final locals let each callback reach its own page.
								imageLoader.displayImage(url, image, new SimpleImageLoadingListener(){
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										
										progress.setVisibility(View.GONE);

									};
								});
								
								
								
								// The view request is sent before the take request, once per item
								// (with the first page). A take result of "1000" counts as success.
								if(pcode_take && i == 0)
								{
									final String item_owner = jsobj.getString("from"); //id of item owner
									AsyncTask<Void,Void,String> TakeMenu = new AsyncTask<Void,Void,String>() {
										@Override
										protected String doInBackground(Void... params) {

											HttpRequest.ViewRequest(TabHostManager.user_id,item_owner); //View Request
											String take_result = HttpRequest.TakeItem(item_id, TabHostManager.user_id, "Menu"); //Take Request

											return take_result;
										}
										@Override
										protected void onPostExecute(String result) {

											// Success raises TabHostManager's refresh flags for
											// viewing, menus and updates.
											if (result.equals("1000")) 
											{
												Toast.makeText(MultiPageViewer.this, "Menu taken!", Toast.LENGTH_LONG).show();
												TabHostManager.refreshViewingOnResume = true;
												TabHostManager.refreshMenusOnResume = true;
												TabHostManager.refreshUpdatesOnResume = true;
											}

											else Toast.makeText(MultiPageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
										}
									};
									TakeMenu.execute();
								}
							}	
						} 
						catch (JSONException e) {
							// Bad JSON or a missing key lands here; pages already added stay in
							// the flipper.
							e.printStackTrace();
							Toast.makeText(MultiPageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
						}
					}
				};
				GetMenuInfo.execute();
				break;
				
			// Same flow as the menu case, with the catalogue info call, the catalogues folder,
			// id_catalogue and the "Catalogue" take type.
			case 9:
				item_type = "catalogue";
				AsyncTask<Void,Void,Void> GetCatalogueInfo = new AsyncTask<Void,Void,Void>(){

					@Override
					protected Void doInBackground(Void... arg0) {

						info = HttpRequest.CatalogueInfo(item_id);

						return null;
					}
					protected void onPostExecute(Void result) {

						try {

							JSONObject jsobj = new JSONObject(info);
							profileName.setText(jsobj.getString("user_name"));
							owner = jsobj.getString("from");
							pages = Integer.parseInt(jsobj.getString("pages"));

							for(int i = 0; i<pages; i++)
							{
								url = "http://www.app-host.example/upload/" + jsobj.getString("from") + "/catalogues/" + jsobj.getString("id_catalogue") + "/image"+i+".jpg";

								final LinearLayout page = new LinearLayout(MultiPageViewer.this);
								page.setBackgroundResource(R.drawable.home_profile_background);

								final ProgressBar progress = new ProgressBar(MultiPageViewer.this);
								progress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
								progress.setPadding(150, 150, 150, 150);

								final ZoomableImageView image = new ZoomableImageView(MultiPageViewer.this);
								image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
								image.setPadding(1,1,1,1);
								
								page.addView(progress);
								page.addView(image);
								imageFlipper.addView(page);
								
								imageLoader.displayImage(url, image, new SimpleImageLoadingListener(){
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										
										progress.setVisibility(View.GONE);

									};
								});
								
								
								
								if(pcode_take && i == 0)
								{
									final String item_owner = jsobj.getString("from"); //id of item owner
									AsyncTask<Void,Void,String> TakeCatalogue = new AsyncTask<Void,Void,String>() {
										@Override
										protected String doInBackground(Void... params) {

											HttpRequest.ViewRequest(TabHostManager.user_id,item_owner); //View Request
											String take_result = HttpRequest.TakeItem(item_id, TabHostManager.user_id, "Catalogue"); //Take Request

											return take_result;
										}
										@Override
										protected void onPostExecute(String result) {

											if (result.equals("1000")) 
											{
												Toast.makeText(MultiPageViewer.this, "Catalogue taken!", Toast.LENGTH_LONG).show();
												TabHostManager.refreshViewingOnResume = true;
												TabHostManager.refreshCataloguesOnResume = true;
												TabHostManager.refreshUpdatesOnResume = true;
											}

											else Toast.makeText(MultiPageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
										}
									};
									TakeCatalogue.execute();
								}
							}	
						} 
						catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MultiPageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
						}
					}
				};
				GetCatalogueInfo.execute();
				break;
			}
		}
		else //Get values from ListView/Fragment
		{
			switch( type )
			{	

				case 8:
					// List path: everything comes from the row at position in
					// TabHostManager.menus, so no network call is needed before the pages are
					// built.
					profileName.setText(TabHostManager.menus.get(position).get("title"));
					pages = Integer.parseInt(TabHostManager.menus.get(position).get("pages"));

					for(int i = 0; i<pages; i++)
					{
						url = "http://www.app-host.example/upload/" + TabHostManager.menus.get(position).get("from") + "/menus/" + TabHostManager.menus.get(position).get("id_menu") + "/image"+i+".jpg";
						
						final LinearLayout page = new LinearLayout(this);
						page.setBackgroundResource(R.drawable.home_profile_background);

						final ProgressBar progress = new ProgressBar(this);
						progress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
						progress.setPadding(150, 150, 150, 150);

						final ZoomableImageView image = new ZoomableImageView(this);
						image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
						image.setPadding(1,1,1,1);
						
						page.addView(progress);
						page.addView(image);
						imageFlipper.addView(page);
						
						imageLoader.displayImage(url, image, new SimpleImageLoadingListener(){
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								
								progress.setVisibility(View.GONE);

							};
						});
						
						
						
						// item_id and item_type are set from the list row before the take check,
						// so the take request and a later QR code use the row's id rather than the
						// Intent's.
						item_id = TabHostManager.menus.get(position).get("id_menu");
						item_type = "menu";
						if(pcode_take && i == 0)
						{
							final String item_owner = TabHostManager.menus.get(position).get("from"); //id of item owner
							AsyncTask<Void,Void,String> TakeMenu = new AsyncTask<Void,Void,String>() {
								@Override
								protected String doInBackground(Void... params) {

									HttpRequest.ViewRequest(TabHostManager.user_id,item_owner); //View Request
									String take_result = HttpRequest.TakeItem(item_id, TabHostManager.user_id, "Menu"); //Take Request

									return take_result;
								}
								@Override
								protected void onPostExecute(String result) {

									if (result.equals("1000")) 
									{
										Toast.makeText(MultiPageViewer.this, "Menu taken!", Toast.LENGTH_LONG).show();
										TabHostManager.refreshViewingOnResume = true;
										TabHostManager.refreshMenusOnResume = true;
										TabHostManager.refreshUpdatesOnResume = true;
									}

									else Toast.makeText(MultiPageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
								}
							};
							TakeMenu.execute();
						}
					}
						break;

				case 9:
					profileName.setText(TabHostManager.catalogues.get(position).get("title"));
					pages = Integer.parseInt(TabHostManager.catalogues.get(position).get("pages"));

					for(int i = 0; i<pages; i++)
					{
						url = "http://www.app-host.example/upload/" + TabHostManager.catalogues.get(position).get("from") + "/catalogues/" + TabHostManager.catalogues.get(position).get("id_catalogue") + "/image"+i+".jpg";

						final LinearLayout page = new LinearLayout(this);
						page.setBackgroundResource(R.drawable.home_profile_background);

						final ProgressBar progress = new ProgressBar(this);
						progress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
						// Spinners on this path use 120 padding instead of the 150 used elsewhere.
						progress.setPadding(120, 120, 120, 120);

						final ZoomableImageView image = new ZoomableImageView(this);
						image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
						image.setPadding(1,1,1,1);
						
						page.addView(progress);
						page.addView(image);
						imageFlipper.addView(page);
						
						imageLoader.displayImage(url, image, new SimpleImageLoadingListener(){
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								
								progress.setVisibility(View.GONE);

							};
						});
						
						
						// As in the menu case, the row's catalogue id replaces the Intent's before
						// the take request reads it.
						item_id = TabHostManager.catalogues.get(position).get("id_catalogue");
						item_type = "catalogue";
						if(pcode_take && i == 0)
						{
							final String item_owner = TabHostManager.catalogues.get(position).get("from"); //id of item owner
							AsyncTask<Void,Void,String> TakeCatalogue = new AsyncTask<Void,Void,String>() {
								@Override
								protected String doInBackground(Void... params) {

									HttpRequest.ViewRequest(TabHostManager.user_id,item_owner); //View Request
									String take_result = HttpRequest.TakeItem(item_id, TabHostManager.user_id, "Catalogue"); //Take Request

									return take_result;
								}
								@Override
								protected void onPostExecute(String result) {

									if (result.equals("1000")) 
									{
										Toast.makeText(MultiPageViewer.this, "Catalogue taken!", Toast.LENGTH_LONG).show();
										TabHostManager.refreshViewingOnResume = true;
										TabHostManager.refreshCataloguesOnResume = true;
										TabHostManager.refreshUpdatesOnResume = true;
									}

									else Toast.makeText(MultiPageViewer.this, "Error: Try again.", Toast.LENGTH_LONG).show();
								}
							};
							TakeCatalogue.execute();
						}
					}
					break;
			}
		} //if coming from list
		
		profileName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Opens the owner's profile in TabHostManager, with the screen chosen by the
				// activity extra.
				Intent profile = new Intent(MultiPageViewer.this,TabHostManager.class);
				String s;

				// The item owner ("from") is sent, from the item info with no list position and
				// from the list entry otherwise, and any type other than 8 or 9 reads the flyers
				// list.
				if(position == -1)
					s = owner;
				else if(type == 8)
					s = TabHostManager.menus.get(position).get("from");
				else if(type == 9)
					s = TabHostManager.catalogues.get(position).get("from");
				else
					s = TabHostManager.flyers.get(position).get("from");

				profile.putExtra("activity",Utility.Profile);
				profile.putExtra("target_id",s);
				startActivity(profile);

			}
		});
		
		//Functions for API >= 11
		if (Build.VERSION.SDK_INT >= 11)
		{
			// The drag handler uses View.getY and setY, which exist only from API 11.
			imageFlipper.setOnTouchListener(this);
		}

		//QR CODE
		qrCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try 
				{
				    // For example, a menu with id 7 encodes "zalrilin?type=menu;id=7" in a
				    // 250x250 QR image.
				    String text = "zalrilin?type=" + item_type + ";id=" + item_id;
				    
				    Log.v("Zalrilin",text);
				    
				    // The text is added as-is to the chart request for a 250x250 QR code.
				    URL imageURL = new URL("http://chart.apis.google.com/chart?cht=qr&chs=250x250&chl=" + text);
					// The loader fetches the picture off the UI thread and closes its stream.
					imageLoader.displayImage(imageURL.toString(), qrcode);
					qrcode.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				    // The flipper slides 450 pixels down to make room for the QR image, which is
				    // then made visible.
				    AnimatorSet set_up = new AnimatorSet();
				    set_up.playTogether(
					 ObjectAnimator.ofFloat(imageFlipper, "translationY", 450)
				    );
				    set_up.setDuration(350).start();	
				    
				    qrcode.setVisibility(View.VISIBLE);
				    
				} 
				catch (MalformedURLException e) 
				{
				    e.printStackTrace();
				} 
				catch (IOException e) 
				{
				    e.printStackTrace();
				}
				
				
			}
		});
		
	}

	/**
	 * Press shrinks the flipper to 90% and records the grip, move keeps it under the finger, and
	 * release acts on the vertical distance. Returning true consumes every event, so the flipper
	 * keeps receiving the rest of the gesture.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen Y stays steady while the flipper itself moves under the finger.
		int fingerY = (int) event.getRawY();

	    switch (event.getAction() & MotionEvent.ACTION_MASK) 
	    {
	        case MotionEvent.ACTION_DOWN:
	    		// For example, a press at 500 on a flipper whose top is at 100 stores 400, so a
	    		// move to 600 puts the top at 200.
	    		differenceY =  fingerY - imageFlipper.getY();
	    		fingerY_last =  fingerY;
			    AnimatorSet set = new AnimatorSet();
			    set.playTogether(
				 ObjectAnimator.ofFloat(imageFlipper, "scaleX", 1f, .9f),
				 ObjectAnimator.ofFloat(imageFlipper, "scaleY", 1f, .9f)
			    );
			    set.setDuration(350).start();
		        break;
		        
	        case MotionEvent.ACTION_UP : 
	        	Display display = getWindowManager().getDefaultDisplay();
	        	Point size = new Point();
	        	display.getSize(size);
	        	// For example, a press at 300 and a release at 450 give 150, a downward drag.
	        	distance = fingerY - fingerY_last;
	        	Log.v("DISTANCE", String.valueOf(distance));
	        	// An upward drag of 100 or more only restores position and scale; the function bar
	        	// and QR image keep their state.
	        	if( distance <= -100)
	        	{
	        		AnimatorSet set_up = new AnimatorSet();
	        	    set_up.playTogether(
	        		 ObjectAnimator.ofFloat(imageFlipper, "translationY", 0f),
	        		 ObjectAnimator.ofFloat(imageFlipper, "scaleX", .9f, 1f),
	        		 ObjectAnimator.ofFloat(imageFlipper, "scaleY", .9f, 1f)
	        	    );
	        	    set_up.setDuration(350).start();
			        break;
	        	}
	        	else if( distance >= 100)
	        	{
	        		// A downward drag of 100 or more toggles. The first time it parks the flipper
	        		// 200 pixels down and shows the function bar; the next time it restores the
	        		// flipper and hides the bar and QR image.
	        		if( !showingIcons )
	        		{
			        	AnimatorSet set_up = new AnimatorSet();
			        	set_up.playTogether(
			        		 ObjectAnimator.ofFloat(imageFlipper, "translationY", 200f),
			        		 ObjectAnimator.ofFloat(imageFlipper, "scaleX", .9f, 1f),
			        		 ObjectAnimator.ofFloat(imageFlipper, "scaleY", .9f, 1f)
			        	    );
			        	set_up.setDuration(350).start();
					    functionsContainer.setVisibility(View.VISIBLE);
					    showingIcons = true;
			            break;
	        		}
	        		else
	        		{
	        			AnimatorSet set_up = new AnimatorSet();
			        	set_up.playTogether(
			        		 ObjectAnimator.ofFloat(imageFlipper, "translationY", 0f),
			        		 ObjectAnimator.ofFloat(imageFlipper, "scaleX", .9f, 1f),
			        		 ObjectAnimator.ofFloat(imageFlipper, "scaleY", .9f, 1f)
			        	    );
			        	set_up.setDuration(350).start();
					    functionsContainer.setVisibility(View.INVISIBLE);
					    qrcode.setVisibility(View.INVISIBLE);
					    showingIcons = false;
				        break;
	        		}
	        	}
	        	else
	        	{	
        			// A drag shorter than 100 either way snaps back and hides the bar and QR
        			// image.
        			AnimatorSet set_up = new AnimatorSet();
		        	set_up.playTogether(
		        		 ObjectAnimator.ofFloat(imageFlipper, "translationY", 0f),
		        		 ObjectAnimator.ofFloat(imageFlipper, "scaleX", .9f, 1f),
		        		 ObjectAnimator.ofFloat(imageFlipper, "scaleY", .9f, 1f)
		        	    );
		        	set_up.setDuration(350).start();
				    functionsContainer.setVisibility(View.INVISIBLE);
				    qrcode.setVisibility(View.INVISIBLE);
				    showingIcons = false;
			        break;
	        	}
	        case MotionEvent.ACTION_MOVE : 
	        	// Keeps the grip offset taken at ACTION_DOWN.
	        	imageFlipper.setY(fingerY - differenceY);
	        	break;
	    }
	    //Redraw the parent layout
	    ((View)imageFlipper.getParent()).invalidate();

	    return true;
	}
	
	/**
	 * Limits val to the range min to max. For example, clamp(250, 0, 200) returns 200 and
	 * clamp(-5, 0, 200) returns 0. If min is above max, a val below min still returns min.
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
	

}
