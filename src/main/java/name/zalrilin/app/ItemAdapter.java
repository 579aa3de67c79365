/*
 * Binds a list of Item rows to views, inflating one layout per item type and reusing views through
 * a holder, with section indexing over first letters and a prefix filter. The objects list is what
 * the list shows, and originalObjects is the unfiltered source that the filter always reads from;
 * publishResults swaps objects for the match list. Rows may load remote icons through the shared
 * image loader, send a view request from search rows, and write checkbox state back into their
 * items.
 */
package name.zalrilin.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.woozzu.android.util.StringMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemAdapter extends ArrayAdapter<Item> implements SectionIndexer {
    /**
     * Both start as the list passed to the constructor; filtering replaces objects with a new
     * list, while originalObjects keeps pointing at the source.
     */
    ArrayList<Item> objects = null;
    ArrayList<Item> originalObjects = null;

    /**
     * Section labels: index 0 is '#' for rows starting with a digit, and indexes 1 to 26 are the
     * letters A to Z.
     */
    private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    int layoutResourceId;
    Context context;
    ImageLoader imageLoader;

    public ItemAdapter(Context context, int layoutResourceId, ArrayList<Item> update_items) {
        super(context, layoutResourceId, update_items);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // The superclass gets the same list, but the count and item lookups below are overridden
        // to read objects, so the filtered list is what the view sees.
        this.objects = update_items;
        this.originalObjects = update_items;
        this.imageLoader = ImageLoader.getInstance();
    }

    /*-------------------------------------------- Adapter & View Holder --------------------------------------------*/

    static class ItemHolder {
        TextView firstLine;
        LinearLayout imageContainer;
        TextView secondLine;
        TextView thirdLine;
        TextView date;
        Button button;
        CheckBox check;
    }

    public int getCount() {
        return objects.size();
    }

    public int getViewTypeCount() {
        // Must cover every type code returned by getItemViewType; item types 0 to 9 give ten.
        return 10;
    }

    public int getItemViewType(int position) {
        // The view type is the item's own type code, so a recycled convertView always comes from a
        // row of the same type and layout.
        return objects.get(position).type;
    }

    public Item getItem(int position) {
        return objects.get(position);
    }

    public long getItemId(int position) {
        // A numeric text id is parsed to a long, so "42" gives 42, and an id that is not a number
        // throws NumberFormatException. Items with no id fall back to hashCode, which is always 0.
        return getItem(position).getID() != null ? Long.valueOf(getItem(position).getID()) : objects.get(position).hashCode();
    }

    /* -------------------------------------------- Sectionalizer -------------------------------------------- */

    public int getPositionForSection(int section) {
        // Walks down from the requested section to '#' and returns the first row of the nearest
        // section that has any row. For example, with no rows under C (section 3) but some under
        // B, section 3 returns the position of the first B row; if nothing matches at all, the
        // result is 0.
        for (int i = section; i >= 0; i--) {
            for (int j = 0; j < getCount(); j++) {
                if (i == 0) {
                    // Section 0 matches a first character equal to any digit 0 to 9.
                    for (int k = 0; k <= 9; k++) {
                        // Each first line must be non-empty here, since charAt(0) on an empty line
                        // throws StringIndexOutOfBoundsException.
                        if (StringMatcher.match(String.valueOf(getItem(j).getFirstLine().charAt(0)), String.valueOf(k)))
                            return j;
                    }
                } else {
                    if (StringMatcher.match(String.valueOf(getItem(j).getFirstLine().charAt(0)), String.valueOf(mSections.charAt(i)))) {
                        return j;
                    }
                }
            }
        }
        return 0;
    }

    public int getSectionForPosition(int position) {
        // Every position reports section 0.
        return 0;
    }

    public Object[] getSections() {
        // Builds one single-character label per section, 27 in all, in the same order as
        // mSections.
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
            sections[i] = String.valueOf(mSections.charAt(i));
        return sections;
    }

    /* --------------------------------------------  Row views  -------------------------------------------- */

    public View getView(final int position, View convertView, ViewGroup parent) {

        parent.invalidate();

        /* --------------- VIEW HOLDER --------------- */
        
        View row = convertView;
        final Item item = getItem(position); 
        ItemHolder holder;
        
        // A new row is inflated only when there is no view to reuse; its holder caches the child
        // views and is stored as the row tag for later passes.
        if (row == null) {

            /* --------------- INFLATE VIEWS --------------- */
            
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            switch (getItemViewType(position)) {
                case 0:
                    row = inflater.inflate(R.layout.list_item_profile, parent, false);
                    break;
                case 1:
                    row = inflater.inflate(R.layout.list_item_update_small, parent, false);
                    break;
                case 2:
                    row = inflater.inflate(R.layout.list_item_update_big, parent, false);
                    break;
                case 3:
                    row = inflater.inflate(R.layout.list_item_section, parent, false);
                    break;
                case 4:
                    row = inflater.inflate(R.layout.list_item_message, parent, false);
                    break;
                case 5:
                    row = inflater.inflate(R.layout.list_item_search, parent, false);
                    break;
                case 6:
                    row = inflater.inflate(R.layout.list_item_contact, parent, false);
                    break;
                case 7:
                    row = inflater.inflate(R.layout.list_item_contact_message, parent, false);
                    break;
                case 8:
                    row = inflater.inflate(R.layout.list_item_no, parent, false);
                    break;
                case 9:
                    row = inflater.inflate(R.layout.list_item_online_user, parent, false);
                    break;
                default:
                    // Any type outside 0 to 9 gets the empty-state layout, whose first line is set
                    // to an error text below.
                    row = inflater.inflate(R.layout.list_item_no, parent, false);
                    break;
            }

            /* --------------- VIEW HOLDER INITIALIZATION --------------- */

            holder = new ItemHolder();
            // findViewById returns null for ids a layout lacks, so a holder field is null whenever
            // that type's layout has no such view.
            holder.firstLine       = (TextView)        row.findViewById(R.id.firstLine);
            holder.imageContainer  = (LinearLayout)    row.findViewById(R.id.userImage);
            holder.secondLine      = (TextView)        row.findViewById(R.id.secondLine);
            holder.thirdLine       = (TextView)        row.findViewById(R.id.thirdLine);
            holder.date            = (TextView)        row.findViewById(R.id.itemDate);
            holder.button          = (Button)          row.findViewById(R.id.itemButton);
            holder.check           = (CheckBox)        row.findViewById(R.id.itemCheckbox);
            row.setTag(holder);
        } else {
            holder = (ItemHolder) row.getTag();
        }

        /* --------------- ITEM CREATION --------------- */
        
        final int type = getItemViewType(position);
        
        if (type <= 9) {

            holder.firstLine.setText(item.firstLine);

            /* --------------- IMAGE --------------- */
            
            if (type != Item.NO && type != Item.SEPARATOR) {

                // The image and spinner are looked up inside the image container on each pass, as
                // the holder caches only the container.
                final ImageView image = (ImageView) holder.imageContainer.findViewById(R.id.image);
                final ProgressBar progress = (ProgressBar) holder.imageContainer.findViewById(R.id.progress);
             
                // With no URL, the icon resource is used and the spinner is hidden at once;
                // otherwise the spinner shows until the loader reports completion or failure.
                if (item.iconUrl == null) {
                
                    image.setImageResource(item.icon);
                    progress.setVisibility(View.GONE);
                } else {

                    progress.setVisibility(View.VISIBLE);
                    imageLoader.displayImage(item.iconUrl, image, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            progress.setVisibility(View.GONE);
                        }
                    });
                }
                
                /* --------------- REST OF ITEM --------------- */
                
                if(type != Item.ONLINE_USER) {
                    holder.secondLine.setText(item.secondLine);
                    holder.thirdLine.setText(item.thirdLine);
                    if (item.secondLine == null || item.secondLine.equals(""))
                        holder.secondLine.setVisibility(View.GONE);
                    else
                        holder.secondLine.setVisibility(View.VISIBLE);
                    if (item.thirdLine == null || item.thirdLine.equals(""))
                        holder.thirdLine.setVisibility(View.GONE);
                    else
                        holder.thirdLine.setVisibility(View.VISIBLE);
                }

                if (type == Item.CONTACT_MESSAGE || type == Item.MESSAGE || type == Item.ONLINE_USER) {

                    if (type == Item.MESSAGE) {
                        // For message rows the read flag replaces any loaded icon with a read or
                        // new-message drawable.
                        if (item.isMessageRead()) image.setImageResource(R.drawable.message_icon_read);
                        else image.setImageResource(R.drawable.message_icon_new);
                    }

                    // The listener is set before the checkbox state is restored, so the current
                    // item's listener receives that change, not the one left from the row's
                    // earlier item.
                    holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.setChecked(isChecked);
                        }
                    });
                    
                    if (item.isChecked())  
                        holder.check.setChecked(true);
                    else
                        holder.check.setChecked(false);
                }

                if (type == Item.SEARCH) {

                    final Button viewButton = holder.button;
                    // A search item is checked once its view request succeeded; the button shows
                    // that state, so a recycled row does not keep the item it held before.
                    viewButton.setText(item.isChecked() ? "Viewing" : "View");
                    viewButton.setEnabled(!item.isChecked());
                    viewButton.setBackgroundResource(item.isChecked() ? R.drawable.default_button_on : R.drawable.default_button_off);
                    
                    viewButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The view request runs off the UI thread; its reply is read on it.
                            new AsyncTask<Void, Void, String>() {
                                protected String doInBackground(Void... params) {
                                    // The item's date field is passed as the target of the view
                                    // request, together with the current user id.
                                    return HttpRequest.ViewRequest(TabHostManager.user_id, item.date);
                                }

                                protected void onPostExecute(String request) {
                                    // A reply that is not JSON with a "code" string shows the error toast,
                                    // and the button stays as it was.
                                    try {
                                        JSONObject myJson = new JSONObject(request);
                                        String code = myJson.getString("code");
                                        // Only code 4609 counts as success: it sends the viewing
                                        // and updates broadcasts, marks the item checked and locks
                                        // the button in its on state.
                                        if (code.equals("4609")) {
                                            Intent i = new Intent();
                                            i.setAction("com.zalrilin.name.ASYNC_VIEWING");
                                            context.sendBroadcast(i);
                                            context.sendBroadcast(new Intent("com.zalrilin.name.ASYNC_UPDATES"));

                                            item.setChecked(true);
                                        viewButton.setText("Viewing");
                                            viewButton.setEnabled(false);
                                            viewButton.setBackgroundResource(R.drawable.default_button_on);
                                        } else {
                                            Toast.makeText(context, "View Request Error. Try Again.", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(context, "View Request Error. Try Again.", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }.execute();
                        }
                    });
                } else if (!(type == Item.CONTACT || type == Item.ONLINE_USER)) {
                    // Search rows show the button instead of a date, and contact and online-user
                    // rows show no date.
                    holder.date.setText(item.date);
                }
            }
        } else holder.firstLine.setText("#Update Error");

        return row;
    }

    /* ----------------------------------------- Filter ----------------------------------------- */
    
    @SuppressLint("DefaultLocale") public Filter getFilter() {
        // Filtering runs on a worker thread and publishResults on the UI thread, so objects is
        // only swapped on the UI thread.
        return new Filter() {
            
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.d("FILTER", "**** PUBLISHING RESULTS for: " + constraint);
                // Takes the filtered list, empty when nothing matches; an empty constraint hands
                // back originalObjects itself.
                objects = (ArrayList<Item>) results.values;
                if (results.count == 0) {
                    // No matches invalidates the data set, so the list treats its data as no
                    // longer valid; otherwise it redraws with the new list.
                    notifyDataSetInvalidated();
                } else {
                    notifyDataSetChanged();
                }
            }

            @SuppressLint("DefaultLocale")
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d("FILTER", "**** PERFORM FILTERING for: " + constraint);
                FilterResults results = new FilterResults();

                // An empty or null constraint restores the full source list.
                if (constraint == null || constraint.length() == 0) {
                    results.values = originalObjects;
                    results.count = originalObjects.size();

                } else {

                    List<Item> nItemList = new ArrayList<Item>();
                    for (Item p : originalObjects) {
                        // Case-insensitive prefix match on the first line: "jo" keeps "John" and
                        // "JOAN" but not "Mojo". Each pass reads originalObjects, so typing "jon"
                        // after "jo" filters from the full list, not from the earlier result.
                        if (p.getFirstLine().toUpperCase().startsWith(constraint.toString().toUpperCase()))
                            nItemList.add(p);
                    }

                    results.values = nItemList;
                    results.count = nItemList.size();
                }
                return results;
            }
        };
    }

    /* --------------- UTILITIES --------------- */

    static class SortByName implements Comparator<Item> {
        public int compare(Item a, Item b) {
            // Orders items by first line ignoring case, so "alice" sorts before "Bob".
            return a.firstLine.compareToIgnoreCase(b.firstLine);
        }
    }
}
