// Stand-in for the PDF viewer library (not served anywhere): the scroll view base: its one child scrolls both ways, by drag, within its bounds.
package com.solvalio.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class TwoWayScrollView extends FrameLayout {

	private float lastX, lastY;

	public TwoWayScrollView(Context context) {
		super(context);
	}

	public TwoWayScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwoWayScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** After a layout a scroll position outside the child is brought back within it, as platform scroll views do. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() == 0) return;
		View child = getChildAt(0);
		int x = clamp(getScrollX(), getWidth() - getPaddingLeft() - getPaddingRight(), child.getWidth());
		int y = clamp(getScrollY(), getHeight() - getPaddingTop() - getPaddingBottom(), child.getHeight());
		if (x != getScrollX() || y != getScrollY()) scrollTo(x, y);
	}

	/** Scrolling is possible while the child is larger than this view on either side. */
	protected boolean canScroll(MotionEvent event) {
		if (getChildCount() == 0) return false;
		View child = getChildAt(0);
		return child.getWidth() > getWidth() - getPaddingLeft() - getPaddingRight()
				|| child.getHeight() > getHeight() - getPaddingTop() - getPaddingBottom();
	}

	/** Keeps an offset n between 0 and child - my (0 when the child fits in my). */
	protected int clamp(int n, int my, int child) {
		if (my >= child || n < 0) return 0;
		if (my + n > child) return child - my;
		return n;
	}

	/** The child takes the size it asks for, unbounded on both sides. */
	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		child.measure(spec(lp.width), spec(lp.height));
	}

	private static int spec(int size) {
		return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (canScroll(event)) {
					scrollTo(getScrollX() + (int) (lastX - event.getX()), getScrollY() + (int) (lastY - event.getY()));
				}
				lastX = event.getX();
				lastY = event.getY();
				return true;
		}
		return super.onTouchEvent(event);
	}
}
