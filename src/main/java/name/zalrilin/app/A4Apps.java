/*
 * Shows a searchable, scrolling strip of item covers for one of three item kinds, chosen by the
 * launching intent's "type" extra (7, 8 or 9) and read from a static list in TabHostManager.
 * onCreate builds the whole layout in code. A search field sits at the top, and below it comes
 * either the strip or a centred message when the list is null or empty. The inner adapter builds
 * each cover from the item's map fields and shows a spinner until the image finishes loading.
 * Tapping a cover opens a viewer activity, and typing jumps the strip to a matching item.
 */
package name.zalrilin.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Map;

public class A4Apps extends Activity {

	/**
	 * width and height are the cover size in pixels, taken from dimension resources. type is the
	 * item kind; it is 0 when the extra is absent.
	 */
	int width, height, type;
	/**
	 * The adapter and the click and search listeners all read this same list, so strip position i
	 * is index i here and in the viewer intent.
	 */
	ArrayList<Map<String, String>> items;
	String search = "", no_items = "";
    ImageLoader imageLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        imageLoader = ImageLoader.getInstance();
        
        width = (int)getResources().getDimension(R.dimen.other_flyer_width);
        height = (int)getResources().getDimension(R.dimen.other_flyer_height);
    	type = getIntent().getIntExtra("type", 0);

        // Any type other than 7, 8 or 9 leaves items null and both strings empty, so only a blank
        // message is shown below the search field.
        switch(type) {
    	case 7:
    		items=TabHostManager.flyers;
    		search="Search for flyers...";
    		no_items="You have no flyers.";
    		break;
    	case 8:
    		items=TabHostManager.menus;
    		search="Search for menus...";
    		no_items="You have no menus.";
    		break;
    	case 9:	
    		items=TabHostManager.catalogues;
    		search="Search for catalogues...";
    		no_items="You have no catalogues.";
    		break;
    	}

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		RelativeLayout ll = new RelativeLayout(this);
		ll.setLayoutParams(rlp);
		ll.setBackgroundResource(R.drawable.other_background);

		final EditText searchQuery = new EditText(this);
		// The fixed id lets the strip's BELOW rule place the strip under the search field.
		searchQuery.setId(101010);
		searchQuery.setBackgroundResource(R.drawable.search_bar);
		// Converts 50 dp to pixels, so a display density of 2.0 gives a 100 px tall search field.
		float initialHeightOfEditText = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)initialHeightOfEditText);
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		searchQuery.setLayoutParams(rlp1);
		searchQuery.setHint(search);
		searchQuery.clearFocus();
		ll.addView(searchQuery);
		
		// The strip, its click handler and the search listener are only set up when there is at
		// least one item to show.
		if(items != null && items.size() != 0) {
			final CoverFlow coverFlow = new CoverFlow(this);
			coverFlow.setAdapter(new ImageAdapter(this));
			
			ImageAdapter coverImageAdapter = new ImageAdapter(this);
			coverFlow.setAdapter(coverImageAdapter);
			
			coverFlow.setSpacing(-25);
			coverFlow.setSelection(0, true);
			coverFlow.setAnimationDuration(1000);

			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rlp2.addRule(RelativeLayout.BELOW, 101010);
			// The strip is pinned to both sides, sits below the search field and reaches the
			// parent's bottom, so it fills the remaining height.
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			coverFlow.setLayoutParams(rlp2);

			coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// Reads the activity's type field. Type 7 opens the single-page viewer, while
					// types 8 and 9 open the multi-page viewer. Every case passes the tapped
					// position and the type, so the viewer can look up the same list entry.
					switch(type) {
					case 7:			
						Intent flyer_viewer = new Intent(A4Apps.this, SinglePageViewer.class);
						flyer_viewer.putExtra("item_pos", position);
						flyer_viewer.putExtra("item_type", type);
						startActivity(flyer_viewer);		
						break;
					case 8:
						Intent menu_viewer = new Intent(A4Apps.this, MultiPageViewer.class);
						menu_viewer.putExtra("item_pos", position);
						menu_viewer.putExtra("item_type", type);
						startActivity(menu_viewer);
						break;
					case 9:
						Intent catalogue_viewer = new Intent(A4Apps.this, MultiPageViewer.class);
						catalogue_viewer.putExtra("item_pos", position);
						catalogue_viewer.putExtra("item_type", type);
						startActivity(catalogue_viewer);				
						break;
					}
				}
			});
			
			searchQuery.addTextChangedListener(new TextWatcher() {
				@SuppressLint("DefaultLocale")
				@Override
				public void afterTextChanged(Editable s)  {
					
					// Queries of two characters or fewer do nothing. For "abc", the scan starts at
					// index 0 and selects the first item whose user_name contains it, ignoring
					// case. If nothing matches, the selection stays where it was.
					if(s.length() > 2) {
						for (int i = 0; i < items.size(); i++) {
							if (items.get(i).get("user_name").toLowerCase().contains(s.toString().toLowerCase())) {
						        coverFlow.setSelection(i, true);
								break;
							}
						}
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});		
				
			ll.addView(coverFlow);
		}else {
			// This centred message replaces the strip when the list is null or empty; its text
			// comes from the switch above.
			TextView view = new TextView(this);
			view.setText(no_items);
			view.setTextColor(Color.WHITE);
			view.setTextSize(16);
			RelativeLayout.LayoutParams rlpi = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlpi.addRule(RelativeLayout.CENTER_IN_PARENT);
			view.setLayoutParams(rlpi);
			ll.addView(view);
		}
		setContentView(ll);
	}

	/**
	 * Supplies one view per entry of the activity's items list and uses the activity's type,
	 * width, height and imageLoader fields.
	 */
	public class ImageAdapter extends BaseAdapter {
		
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return items.size();
		}

		/**
		 * Returns the position itself rather than the item's map.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new vertical layout on every call without using convertView. The layout holds
		 * the cover image, a spinner and the user name.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.VERTICAL);
            String url1="";
            // The image URL is built from the item's "from" field plus a kind-specific id key.
            // Flyers end in image.jpg, while menus and catalogues end in image0.jpg.
            switch(type) {
            case 7:
            	url1="http://www.media-host.example/upload/"+items.get(position).get("from")+"/flyers/"+items.get(position).get("id_flyer")+"/image.jpg";
            	break;
            case 8:
            	url1="http://www.media-host.example/upload/"+items.get(position).get("from")+"/menus/"+items.get(position).get("id_menu")+"/image0.jpg";
            	break;
            case 9:
            	url1="http://www.media-host.example/upload/"+items.get(position).get("from")+"/catalogues/"+items.get(position).get("id_catalogue")+"/image0.jpg";
            	break;
            }
            // The spinner takes the cover's size and stands in its place while the image loads.
            final ProgressBar pb = new ProgressBar(mContext);
			pb.setLayoutParams(new Gallery.LayoutParams(width,height));
            pb.setPadding(120, 120, 120, 120);
            final ImageView imageView = new ImageView(mContext);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(width, height);
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			imageView.setLayoutParams(llp);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// The image stays hidden until the listener reports completion. Only completion is
			// handled, so if loading never completes, the spinner stays and the image never
			// appears.
			imageView.setVisibility(View.GONE);
            imageLoader.displayImage(url1, imageView, new SimpleImageLoadingListener() {
            	@Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            		pb.setVisibility(View.GONE);
            		imageView.setVisibility(View.VISIBLE);
                }
            });
            ll.addView(imageView);
            ll.addView(pb);
			TextView tv = new TextView(mContext);

			tv.setTextColor(Color.BLACK);
			tv.setTypeface(null, Typeface.ITALIC);

			tv.setTextSize(18);
			tv.setTextColor(Color.parseColor("#008df5"));
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(items.get(position).get("user_name"));
			llp.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(new Gallery.LayoutParams(width, 40));
            ll.addView(tv);
            return ll;
		}

		/**
		 * The scale halves with each step away from the centre: offset 0 gives 1, offset ±1 gives
		 * 0.5 and offset 2 gives 0.25. The focused flag does not affect the result.
		 */
		public float getScale(boolean focused, int offset) {
			return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
		}
	}
}
