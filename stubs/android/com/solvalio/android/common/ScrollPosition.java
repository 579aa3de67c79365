// Stand-in for the PDF viewer library (not served anywhere): a place in a document: page index, offsets and zoom.
package com.solvalio.android.common;

public class ScrollPosition {

	private final int pageIndex, x, y;
	private final float zoom;

	public ScrollPosition(int pageIndex, int x, int y, float zoom) {
		this.pageIndex = pageIndex;
		this.x = x;
		this.y = y;
		this.zoom = zoom;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public float getZoom() {
		return zoom;
	}
}
