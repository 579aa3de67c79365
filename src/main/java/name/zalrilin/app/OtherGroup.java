/*
 * Shows one child screen inside this activity group, picked by the integer "activity" extra, and
 * uses that child's window decor view as this activity's own content. Each case from 5 to 13
 * builds an intent for its target, adds FLAG_ACTIVITY_CLEAR_TOP and starts it through the local
 * activity manager under a string id. Cases 6 to 10 pass their own case number on as "type", and
 * cases 11 to 13 copy item fields over from the incoming intent.
 */
package name.zalrilin.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import name.zalrilin.name.utils.Utility;

public class OtherGroup extends ActivityGroup {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = null;
		// When the intent has no "activity" extra, the value of Utility.Other is used as the
		// selector instead.
		int activity = this.getIntent().getIntExtra("activity", Utility.Other);
		
		switch (activity) {
		// Only one case runs for each onCreate, so the shared ids ("SmallApps" for 6 and 10,
		// "A4Apps" for 7 to 9) are never started twice by the same call.
		case 5:
			Intent other_intent = new Intent(getApplicationContext(), Other.class);
			other_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			view = getLocalActivityManager().startActivity("Other", other_intent).getDecorView();
			break;
			
		case 6:
			Intent bcard_intent = new Intent(getApplicationContext(), SmallApps.class);
			bcard_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The case number is forwarded as "type", so SmallApps receives 6 here and 10 for
			// coupons, and A4Apps receives 7, 8 or 9.
			bcard_intent.putExtra("type", 6);
			view = getLocalActivityManager().startActivity("SmallApps", bcard_intent).getDecorView();
			break;
			
		case 7:
			Intent flyers_intent = new Intent(getApplicationContext(), A4Apps.class);
			flyers_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			flyers_intent.putExtra("type", 7);
			view = getLocalActivityManager().startActivity("A4Apps", flyers_intent).getDecorView();
			break;
			
		case 8:
			Intent menu_intent = new Intent(getApplicationContext(), A4Apps.class);
			menu_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			menu_intent.putExtra("type", 8);
			view = getLocalActivityManager().startActivity("A4Apps", menu_intent).getDecorView();
			break;
			
		case 9:
			Intent catalogues_intent = new Intent(getApplicationContext(), A4Apps.class);
			catalogues_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			catalogues_intent.putExtra("type", 9);
			view = getLocalActivityManager().startActivity("A4Apps", catalogues_intent).getDecorView();
			break;
			
		case 10:
			Intent coupons_intent = new Intent(getApplicationContext(), SmallApps.class);
			coupons_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			coupons_intent.putExtra("type", 10);
			view = getLocalActivityManager().startActivity("SmallApps", coupons_intent).getDecorView();
			break;
			
		case 11:
			Intent bcard_v_intent = new Intent(getApplicationContext(), BCardViewer.class);
			// The defaults follow the getters: item_pos becomes 0 when absent, item_id becomes
			// null, and request becomes false.
			bcard_v_intent.putExtra("item_pos", this.getIntent().getIntExtra("item_pos", 0));
			bcard_v_intent.putExtra("item_id", this.getIntent().getStringExtra("item_id"));
			bcard_v_intent.putExtra("request", this.getIntent().getBooleanExtra("request", false));
			bcard_v_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			view = getLocalActivityManager().startActivity("BCardViewer", bcard_v_intent).getDecorView();
			break;
			
		case 12:
			Intent singlepage_viewer = new Intent(getApplicationContext(), SinglePageViewer.class);
			singlepage_viewer.putExtra("item_pos", this.getIntent().getIntExtra("item_pos", 0));
			singlepage_viewer.putExtra("item_id", this.getIntent().getStringExtra("item_id"));
			// A missing item_type is forwarded as 0. The same applies in case 13.
			singlepage_viewer.putExtra("item_type", this.getIntent().getIntExtra("item_type", 0));
			singlepage_viewer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			view = getLocalActivityManager().startActivity("SinglePageViewer", singlepage_viewer).getDecorView();
			break;
			
		case 13:
			Intent multipage_viewer = new Intent(getApplicationContext(), MultiPageViewer.class);
			multipage_viewer.putExtra("item_pos", this.getIntent().getIntExtra("item_pos", 0));
			multipage_viewer.putExtra("item_id", this.getIntent().getStringExtra("item_id"));
			multipage_viewer.putExtra("item_type", this.getIntent().getIntExtra("item_type", 0));
			multipage_viewer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			view = getLocalActivityManager().startActivity("MultiPageViewer", multipage_viewer).getDecorView();
			break;
		}

		// The view comes from whichever case matched.
		this.setContentView(view);
	}
}
