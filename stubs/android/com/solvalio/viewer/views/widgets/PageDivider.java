// Stand-in for the PDF viewer library (not served anywhere): the grey gap under a page: as wide as the page at the current zoom.
package com.solvalio.viewer.views.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.solvalio.viewer.layout.PdfViewer;

public class PageDivider extends View {

	private final PdfViewer.Config config;
	private final float pageWidth;
	private float zoom = 1f;

	public PageDivider(Context context, PdfViewer.Config config, float pageWidth) {
		super(context);
		this.config = config;
		this.pageWidth = pageWidth;
		setBackgroundColor(Color.GRAY);
	}

	public void zoomChanged(float newZoom) {
		zoom = newZoom;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Math.round(pageWidth * zoom), config.dividerHeight);
	}
}
