/*
 * A two-way scroll view for the viewer's pages. It clamps its scroll position to the content,
 * reports each real move to the viewer's scroll listener and keeps annotation components laid out
 * along with the pages. It also holds the state of a pinch-zoom gesture (focal point, running
 * scale, matrix and bitmap), which startZooming sets and stopZooming clears. Touch scrolling
 * defers to the viewer's touch filter and to getViewAt, which subclasses supply. setViewer must be
 * called before scrolling, zooming or validate, since they all go through m_Viewer.
 */
package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.ViewerHandler;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

public abstract class ZoomableScrollView extends TwoWayScrollView {

	protected ViewerHandler m_Viewer;

	protected Bitmap m_ZoomBitmap = null;
	protected float m_ZoomingScale;
	protected float m_ZoomX;
	protected float m_ZoomY;
	protected boolean m_Zooming = false;
	protected Matrix m_ZoomMatrix = new Matrix();
	/**
	 * Set through setCanScroll. False stops touch scrolling but not direct scrollTo calls.
	 */
	private boolean m_CanScroll = true;
	private boolean m_ScrollingOnZoom = false;
	/**
	 * When false, scrollTo accepts any position, even past the content; the tests scroll to 5000
	 * on a 1000-wide child.
	 */
	private boolean m_ShouldClamp = true;

	public ZoomableScrollView(Context context) {
		super(context);
		
		// All three constructors turn on both scroll bars and turn off fading edges.
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ZoomableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	public ZoomableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVerticalScrollBarEnabled(true);
		setHorizontalScrollBarEnabled(true);
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
	}

	@Override
	protected boolean canScroll(MotionEvent event){
		// Scrolling is refused when disabled via setCanScroll, or when dontIntercept claims the
		// event for the view under the touch point. A null event skips that check, so m_Viewer
		// only has to be set for non-null events.
		if(m_CanScroll && !(event != null && m_Viewer.getTouchFilter().dontIntercept(event, getViewAt(event.getX(), event.getY())))){
			return super.canScroll(event);
		}
		return false;
	}
	
	protected abstract View getViewAt(float x, float y);

	public float getZoomingScale() {
		return m_ZoomingScale;
	}

	public boolean isZooming() {
		return m_Zooming;
	}
	
	@Override
	public void scrollTo(int x, int y){
		// Without a child there is nothing to scroll; this also skips the annotation relayout
		// below.
		if(getChildCount() <= 0) return;
		View child = getChildAt(0);

		// When clamping is on, each axis is clamped using the visible size inside the padding and
		// the child's size on that axis.
		if(m_ShouldClamp){
			// As the tests show, a 200 px wide view over a 1000 px child clamps 900 to 800, and
			// -50 on the other axis to 0.
			int width = getWidth() - getPaddingRight() - getPaddingLeft();
			int right = child.getWidth();
			x = clamp(x, width, right);
			
			  int height = getHeight() - getPaddingBottom() - getPaddingTop();
		      int bottom = child.getHeight();
		      y = clamp(y, height, bottom);
		}
		
	  // Scrolling and the viewer notification happen only when the position actually changes.
	  // Annotation components are still re-laid out on every call.
	  if(x != getScrollX() || y != getScrollY()){
	      super.scrollTo(x, y);
	      // The flag tells the listener whether scrollToOnZoom started this move.
	      m_Viewer.getScrollListener().pagesMoved(m_ScrollingOnZoom);
	  }
		// Layout annotation components to match the new scroll position.
		for (AnnotComponent ac : m_Viewer.getAnnotations().getComponents()) {
			ac.requestLayout();
		}
	}
	
	/**
	 * m_ScrollingOnZoom is true only for the duration of this call, so the notification in
	 * scrollTo can tell zoom-driven scrolls from others.
	 */
	public void scrollToOnZoom(int x, int y){
		m_ScrollingOnZoom = true;
		this.scrollTo(x, y);
		m_ScrollingOnZoom = false;
	}
	
	public void setCanScroll(boolean canScroll){
		m_CanScroll = canScroll;
	}

	public void setShouldClamp(boolean shouldClamp){
		this.m_ShouldClamp = shouldClamp;
	}
	
	public void setViewer(ViewerHandler viewer) {
		m_Viewer = viewer;
	}

	public void setZoomingScale(float zoomingScale) {
		m_ZoomingScale = zoomingScale;
		// Redraws the viewer so the new scale shows at once.
		m_Viewer.getViewerView().invalidate();
	}

	public void startZooming(float x, float y) {
		// Records the gesture's focal point.
		m_ZoomX = x;
		m_ZoomY = y;

		// Each zoom gesture starts from a scale of 1, relative to the current view.
		m_ZoomingScale = 1;
		m_Zooming = true;

	}

	public void stopZooming() {
		m_Zooming = false;
		// Drops the zoom bitmap so the next gesture does not reuse it.
		m_ZoomBitmap = null;
	}

	public void validate() {
		// Measures and lays out again at the current bounds, then redraws.
		measure(getWidth(), getHeight());
		layout(getLeft(), getTop(), getRight(), getBottom());

		// The invalidate is posted so it runs on a later pass of the UI thread's message loop,
		// after the synchronous measure and layout above.
		post(new Runnable() {
			@Override
			public void run() {
				if (m_Viewer.getViewerView().getParent() instanceof View) {
					((View) m_Viewer.getViewerView().getParent()).invalidate();
				} else {
					m_Viewer.getViewerView().invalidate();
				}
			}
		});
	}
}
