/*
 * Shows either business cards or coupons, chosen by the integer "type" intent extra (6 or 10), as
 * a cover-flow carousel under a search field, using lists held statically on TabHostManager.
 * onCreate picks the list, the hint and the empty-list text, then builds a RelativeLayout with the
 * search bar pinned to the top and, below it, either a centred message for a null or empty list or
 * the carousel. ImageAdapter builds each carousel item from that same list and the type, loading
 * its picture through the shared ImageLoader behind a spinner. Typing moves the selection to a
 * matching item, and tapping an item opens a viewer activity with its position.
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
import android.view.ViewGroup.LayoutParams;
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

public class SmallApps extends Activity {
    ImageLoader imageLoader;
    String search = "";
    String no_items = "";
    String title = "";
    ArrayList<Map<String,String>> items;

    /**
     * Pixel sizes computed once in onCreate from density-independent values and used for every
     * carousel item: 240 x 155 dp for the image and spinner slot, and 12 dp for the caption text.
     * At a density of 2.0 these come to 480 x 310 px and 24 px.
     */
    int width;
    int height;
    private int font_size;
    /**
     * The screen kind from the intent; onCreate, the click handler, the search handler and the
     * adapter all branch on it.
     */
    int type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader=ImageLoader.getInstance();
        width = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
        height = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 155, getResources().getDisplayMetrics());
        font_size = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // A missing extra yields 0, which matches neither case below, so items stays null and the
        // no-items branch runs with no_items at its initial value.
        type =getIntent().getIntExtra("type",0);
        switch(type){
            case 6:
                items = TabHostManager.bcards;
                search = "Search for business cards...";
                no_items = "You have no business cards.";
                break;
            case 10:
                items = TabHostManager.coupons;
                search = "Search for coupons...";
                no_items = "You have no coupons.";
                break;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
        RelativeLayout ll = new RelativeLayout(this);
        ll.setLayoutParams(params);
        ll.setBackgroundResource(R.drawable.other_background);

        final EditText searchQuery = new EditText(this);
        // The BELOW rule on the carousel refers to this same id, so the two must be changed
        // together.
        searchQuery.setId(101010);
        searchQuery.setBackgroundResource(R.drawable.search_bar);
        // This local shadows the field of the same name and is only the 50 dp search-bar height;
        // the adapter keeps using the 155 dp field.
        float height = TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,(int)height);
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        searchQuery.setLayoutParams(params1);
        searchQuery.setHint(search);
        searchQuery.clearFocus();
        ll.addView(searchQuery);

        // A null list (unknown type) and an empty list both end here, so the adapter below is only
        // created for a list with at least one item.
        if(items==null||items.size()==0){
            TextView view = new TextView(this);
            view.setText(no_items);
            view.setTextColor(Color.WHITE);
            view.setTextSize(16);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(params2);
            ll.addView(view);
        }else{
            final CoverFlow coverFlow = new CoverFlow(this);
            coverFlow.setAdapter(new ImageAdapter(this));

            // The adapter reads items, type, width, height and font_size straight from the
            // activity rather than holding its own copies.
            final ImageAdapter coverImageAdapter = new ImageAdapter(this);
            coverFlow.setAdapter(coverImageAdapter);

            coverFlow.setSpacing(-25);
            // Starts on the first item; index 0 exists because the list was checked to be
            // non-empty.
            coverFlow.setSelection(0, true);
            coverFlow.setAnimationDuration(1000);
            // The left, right, below and bottom rules together stretch the carousel over the whole
            // area under the search bar.
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params2.addRule(RelativeLayout.BELOW,101010);
            params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            coverFlow.setLayoutParams(params2);

            coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position is an index into items and is passed as "item_pos". Business
                    // cards also send "request" as false, while coupons send their type as
                    // "item_type".
                    switch(type){
                        case 6:
                            Intent bcard_viewer = new Intent(SmallApps.this,BCardViewer.class);
                            bcard_viewer.putExtra("item_pos",position);
                            bcard_viewer.putExtra("request",false);
                            startActivity(bcard_viewer);
                            break;
                        case 10:
                            Intent singlepage_viewer = new Intent(SmallApps.this,SinglePageViewer.class);
                            singlepage_viewer.putExtra("item_pos",position);
                            singlepage_viewer.putExtra("item_type",type);
                            startActivity(singlepage_viewer);
                            break;
                    }
                }
            });

            searchQuery.addTextChangedListener(new TextWatcher() {
                @SuppressLint("DefaultLocale")
                public void afterTextChanged(Editable s) {
                    switch(type) {
                        case 6:
                            // Searching starts at 3 characters. It is a case-insensitive substring
                            // match on the owner's "name" (GetBCards' key) and selects only the
                            // first match.
                            if(s.length()>2) {
                                // Each change rescans from index 0, so a longer query can move the
                                // selection back to an earlier item. For example, with items named
                                // "Joanna" then "Ann", typing "ann" selects Joanna at index 0.
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).get("name").toLowerCase().contains(s.toString().toLowerCase())) {
                                        coverFlow.setSelection(i, true);
                                        break;
                                    }
                                }
                            }
                            break;
                        // Type 10 and any other type match on "user_name" the same way.
                        default:
                            // Shorter queries, including deleting back below three characters,
                            // leave the current selection where it was.
                            if(s.length()>2) {
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).get("user_name").toLowerCase().contains(s.toString().toLowerCase())) {
                                        coverFlow.setSelection(i, true);
                                        break;
                                    }
                                }
                            }
                            break;
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });

            ll.addView(coverFlow);
        }
        setContentView(ll);
    }

    /**
     * Supplies one freshly built view per position of items: a vertical stack of the image, a
     * spinner standing in for it until it loads, and a centred caption.
     */
    public class ImageAdapter extends BaseAdapter {
        int mGalleryItemBackground;
        private Context mContext;
        public ImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * The count is read from the shared list on each call.
         */
        public int getCount() {
            return items.size();
        }

        /**
         * Both the item and its id are just the position, so listeners receive the index into
         * items rather than the map.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Halves for each step away from the centre: offset 0 gives 1, offset 1 gives 0.5, and
         * offset -2 gives 0.25. The result depends only on the size of the offset.
         */
        public float getScale(boolean focused, int offset) {
            return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout ll = new LinearLayout(mContext);
            ll.setOrientation(LinearLayout.VERTICAL);

            final ProgressBar pb = new ProgressBar(mContext);
            pb.setLayoutParams(new Gallery.LayoutParams(width, height));
            pb.setPadding(80,80,80,80);

            // The image starts GONE, so the spinner alone fills the slot; the listener swaps the
            // two only when loading completes.
            final ImageView i = new ImageView(mContext);
            i.setLayoutParams(new Gallery.LayoutParams(width, height));
            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            i.setVisibility(View.GONE);

            String url;
            switch(type){
                case 6:
                    // A "bcard" value of "0" selects the shared default card picture; otherwise
                    // the card is fetched from the upload folder named by the item's "id_user".
                    if(items.get(position).get("bcard").equals("0")) url = "http://www.cardshare.example/images/default_bcard_example.png";
                    else url = "http://www.cardshare.example/upload/" + items.get(position).get("id_user") + "/bcard.jpg";
                    imageLoader.displayImage(url,i,new SimpleImageLoadingListener() {
                        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        pb.setVisibility(View.GONE);
                        i.setVisibility(View.VISIBLE);
                        }
                    });
                    // title is an activity field, written here for the current position and read
                    // when the caption is set below, so it must be assigned before that line.
                    title = items.get(position).get("name");
                    break;
                case 10:
                    // The coupon picture path is built from the item's "from" value and its
                    // "id_coupon".
                    url = "http://www.cardshare.example/upload/" + items.get(position).get("from") + "/coupons/" + items.get(position).get("id_coupon") + "/image.jpg";
                    imageLoader.displayImage(url,i,new SimpleImageLoadingListener() {
                        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            pb.setVisibility(View.GONE);
                            i.setVisibility(View.VISIBLE);
                        }
                    });
                    title = items.get(position).get("user_name");
                    break;
            }

            ll.addView(i);
            ll.addView(pb);

            TextView tv = new TextView(mContext);
            tv.setTextColor(Color.BLACK);
            tv.setTypeface(null, Typeface.ITALIC);

            // font_size is already in pixels, so the PX unit keeps it from being scaled by density
            // a second time.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size);
            tv.setTextColor(Color.parseColor("#008df5"));
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setText(title);
            tv.setLayoutParams(new Gallery.LayoutParams(width, LayoutParams.WRAP_CONTENT));

            ll.addView(tv);

            return ll;
        }
    }
}
