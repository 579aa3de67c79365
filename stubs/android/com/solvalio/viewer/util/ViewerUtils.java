// Stand-in for the PDF viewer library (not served anywhere): helpers of the viewer.
package com.solvalio.viewer.util;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.widget.Toast;

import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.layout.PdfViewer;

public class ViewerUtils {

	/** Scales a page-relative rect (in points) in place to view pixels at the viewer's zoom. */
	public static void pageRectToView(RectF rect, PDFPage page, View viewerView) {
		float zoom = viewerView instanceof PdfViewer ? ((PdfViewer) viewerView).getZoom() : 1f;
		rect.set(rect.left * zoom, rect.top * zoom, rect.right * zoom, rect.bottom * zoom);
	}

	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static void showError(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showError(Context context, Throwable error) {
		showError(context, error.getMessage() != null ? error.getMessage() : error.toString());
	}
}
