// Stand-in for woozzu's IndexableListView: a ListView whose fast scroll jumps by the adapter's
// sections (the platform's own section index takes the place of the drawn index bar).
package com.woozzu.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class IndexableListView extends ListView {

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
