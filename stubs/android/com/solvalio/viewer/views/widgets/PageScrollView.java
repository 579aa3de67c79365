// Stand-in for the PDF viewer library (not served anywhere): the viewer's scroll view over its pages.
package com.solvalio.viewer.views.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.viewer.views.ZoomableScrollView;

public class PageScrollView extends ZoomableScrollView {

	public PageScrollView(Context context) {
		super(context);
	}

	/** The innermost view under the point (view coordinates), or null. */
	@Override
	protected View getViewAt(float x, float y) {
		return getChildCount() == 0 ? null : find(getChildAt(0), x + getScrollX(), y + getScrollY());
	}

	private static View find(View view, float x, float y) {
		if (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y >= view.getBottom()) return null;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View hit = find(group.getChildAt(i), x - view.getLeft(), y - view.getTop());
				if (hit != null) return hit;
			}
		}
		return view;
	}
}
