// Stand-in for the PDF viewer library (not served anywhere): a page's view. Drawing a page is a renderer's work, so it shows a blank white page of the
// page's size at the current zoom.
package com.solvalio.viewer.views;

import android.graphics.Color;
import android.view.View;

import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.layout.PdfViewer;

public class PDFPageView extends View {

	private final PDFPage page;
	private float zoom;

	public PDFPageView(View viewerView, PDFPage page, PdfViewer.Config config) {
		super(viewerView.getContext());
		this.page = page;
		zoom = viewerView instanceof PdfViewer ? ((PdfViewer) viewerView).getZoom() : 1f;
		setBackgroundColor(Color.WHITE);
	}

	public PDFPage getPage() {
		return page;
	}

	public void zoomChanged(float newZoom) {
		zoom = newZoom;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(Math.round(page.getDisplayWidth() * zoom), Math.round(page.getDisplayHeight() * zoom));
	}
}
