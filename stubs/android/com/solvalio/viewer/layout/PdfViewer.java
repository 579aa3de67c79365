// Stand-in for the PDF viewer library (not served anywhere): the viewer that page layouts and the load task drive: a toolbar with the page label over a
// scroll view of the pages; it holds the open document and its zoom, and saves the document.
package com.solvalio.viewer.layout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.source.PDFSource;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.viewer.ViewerHandler;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.widgets.PageScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfViewer extends LinearLayout implements ViewerHandler {

	/** Settings the page views and dividers read. */
	public static class Config {
		public int dividerHeight = 8;
	}

	public class Toolbar {
		private final TextView tvPages;

		Toolbar(Context context) {
			tvPages = new TextView(context);
		}

		public TextView getTvPages() {
			return tvPages;
		}
	}

	public boolean showLoadingDialog = true;
	private String pageLabelFormat;
	private PDFDocument document;
	private float zoom = 1f;
	private final Config config = new Config();
	private final Toolbar toolbar;
	private final PageScrollView scrollView;
	private final FrameLayout pageContainer;
	private final LinearLayout pagesLayout;
	private PageLayout pageLayout;
	private final List<AnnotComponent> annotations = new ArrayList<AnnotComponent>();

	public PdfViewer(Context context) {
		super(context);
		setOrientation(VERTICAL);
		toolbar = new Toolbar(context);
		addView(toolbar.getTvPages());
		scrollView = new PageScrollView(context);
		scrollView.setViewer(this);
		pageContainer = new FrameLayout(context);
		pagesLayout = new LinearLayout(context);
		pagesLayout.setOrientation(VERTICAL);
		pagesLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		pageContainer.addView(pagesLayout);
		scrollView.addView(pageContainer);
		addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	public String getPageLabelFormat() {
		return pageLabelFormat;
	}

	/** A String.format pattern given the page number and the page count, or null for "n of m". */
	public void setPageLabelFormat(String format) {
		pageLabelFormat = format;
	}

	public PDFDocument getDocument() {
		return document;
	}

	/** Shows the document at the given zoom (a zoom of 0 or less keeps the current one). */
	public void setDocument(PDFDocument document, float initialZoom) {
		this.document = document;
		if (initialZoom > 0) zoom = initialZoom;
		if (pageLayout != null) {
			pageLayout.documentOpened();
			pageLayout.setCurrentPage(1);
		}
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public PageScrollView getScrollView() {
		return scrollView;
	}

	public FrameLayout getPageContainer() {
		return pageContainer;
	}

	public LinearLayout getPagesLayout() {
		return pagesLayout;
	}

	@Override
	public View getViewerView() {
		return this;
	}

	public Config getConfig() {
		return config;
	}

	public View.OnTouchListener getPageTouchListener() {
		return null;
	}

	public float getDefaultZoom() {
		return 1f;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float newZoom) {
		zoom = newZoom;
		if (pageLayout != null) pageLayout.zoomChanged(newZoom);
	}

	public PageLayout getPageLayout() {
		return pageLayout;
	}

	public void setPageLayout(PageLayout layout) {
		pageLayout = layout;
	}

	/** Drops the shown document before another one loads. */
	public void prepareDocumentLoad() {
		if (pageLayout != null) pageLayout.clearPages();
		document = null;
	}

	public PDFDocument loadDocument(PDFSource source, PdfViewer viewer, Context context) throws PDFException {
		return new PDFDocument(source);
	}

	@Override
	public void saveDocument(String path) {
		try {
			document.save(path);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (pageLayout != null) pageLayout.documentSaved(path);
	}

	/** An annotation under the touch keeps the event. */
	@Override
	public TouchFilter getTouchFilter() {
		return (event, target) -> target instanceof AnnotComponent;
	}

	/** Moved pages change the current page. */
	@Override
	public ScrollListener getScrollListener() {
		return byZoom -> {
			if (pageLayout != null) pageLayout.updateCurrentPage(false);
		};
	}

	@Override
	public Annotations getAnnotations() {
		return () -> annotations;
	}
}
