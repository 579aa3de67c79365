package com.solvalio.viewer.layout;

import android.graphics.Rect;
import android.graphics.RectF;

import com.solvalio.android.common.Localization;
import com.solvalio.android.common.ScrollPosition;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.listeners.DocumentListener;
import com.solvalio.viewer.views.PDFPageView;

/**
 * A PageLayout is the abstract superclass for classes designed to render and
 * position all PDFPageView objects.
 */
public abstract class PageLayout implements DocumentListener {

	/**
	 * the Viewer with which this PageLayout is associated
	 */
	protected PdfViewer viewer;

	/**
	 * The currently visible [1-n] page number
	 */
	protected int currentPage;

	/**
	 * creates a new PageLayout with the specified Viewer handler
	 * 
	 * @param handler
	 *            - the Viewer that this PageLayout will be associated with
	 */
	public PageLayout(PdfViewer handler) {
		viewer = handler;
	}

	// ///////////////////////////////////////////////////////////////////////
	// public abstract methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * finds the PDFPageView within this PageLayout that is displaying the
	 * specified PDFPage
	 * 
	 * @param pg
	 *            - the PDFPage whose PDFPageView we are looking for
	 * @return - the PDFPageView that is displaying the page, or null if none
	 *         could be found
	 */
	public abstract PDFPageView findPageView(PDFPage pg);

	/**
	 * setPreferredZoom Sets the preferred zoom of this PageLayout.
	 * 
	 * @param zoom
	 *            the new zoom
	 */
	public abstract void setPreferredZoom(float zoom);

	// ///////////////////////////////////////////////////////////////////////
	// protected abstract methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * addPage
	 * 
	 * adds a view for the page with the given index to this layout
	 * 
	 * @param index
	 *            = the pageIndex of the newly added PDFPage
	 */
	protected abstract void addPage(int index);

	// ///////////////////////////////////////////////////////////////////////
	// public abstract methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * scrolls to the given offset within the specified page
	 * 
	 * @param pageIndex
	 *            - the [1-n] page number whose page you want to view
	 * @param offX
	 *            - the horizontal offset on the page
	 * @param offY
	 *            - the vertical offset on the page
	 */
	public abstract void scrollToPageOffset(int pageIndex, int offX, int offY);

	/**
	 * refreshes the area bounded by the specified region on the page denoted by
	 * pageIndex. if the region can be seen on the current drawing rect of this
	 * PageScrollView, then a redraw will be initiated.
	 * 
	 * @param pageIndex
	 *            - the pageIndex of the page whose region we have some changes
	 *            in.
	 * @param rect
	 *            - the page relative rectangle whose view may need to be
	 *            updated
	 */
	public abstract void refreshRegion(int pageIndex, RectF rect);

	/**
	 * scrolls to the specified region of the specified page
	 * 
	 * @param pageIndex
	 *            - the pageIndex of the page onto which we want to scroll
	 * @param rect
	 *            - the bounding page relative region that we want to be visible
	 * @param currMarkRect
	 *            - the view relative region that makes up the current marker
	 *            rect, used to decide if the rect should be immediately seen or
	 *            not
	 */
	public abstract void scrollToRegion(int pageIndex, RectF rect,
			Rect currMarkRect);

	/**
	 * updateCurrentPage Updates the current page number from the current
	 * scroll info
	 */
	public abstract void updateCurrentPage(boolean force);

	/**
	 * getScrollPosition
	 * 
	 * @param zoom
	 *            - the zoom used to scale the offsets
	 * @return - on the current page that is on top, and how far off the top
	 *         'edge' that page is, or null if the current scroll position is
	 *         beyond the last page
	 */
	public abstract ScrollPosition getScrollPosition(float zoom);

	/**
	 * Sets up the page number in the label widget with the given page number
	 * and updates the currentPage
	 * 
	 * @param pageNumber
	 *            The current page number
	 */
	public void setCurrentPage(int pageNumber) {
		// A non-null format receives two arguments, the page number and then the page count.
		String s = viewer.getPageLabelFormat();
		// With no document, the label shows a total of 0 and currentPage is forced to 0, whatever
		// number was passed.
		if (viewer.getDocument( ) == null) {
			if (s == null) {
				viewer.getToolbar( ).getTvPages( ).setText(
						pageNumber + " " + Localization.getString("of") + " " + 0);
			} else {
				viewer.getToolbar( ).getTvPages( ).setText(
						String.format(s, pageNumber, 0));
			}
			currentPage = 0;
		} else {
			if (s == null) {
				viewer.getToolbar( ).getTvPages( ).setText(
						pageNumber + " " + Localization.getString("of") + " " + 
						viewer.getDocument( ).getPageCount( ));
			} else {
				viewer.getToolbar( ).getTvPages( ).setText(
						String.format(s, pageNumber, viewer.getDocument( ).getPageCount( )));
			}

			// Only the display is updated here. The number is not checked against the page count.
			currentPage = pageNumber;
		}
	}

	/**
	 * The page view at the given index
	 * 
	 * @param i
	 *            The index of the page view to return
	 * @return The PDFPageView at the given index
	 */
	public abstract PDFPageView getPageView(int i);

	/**
	 * the page spacing defines how much room is inserted between pages in the
	 * document.
	 * 
	 * @param space
	 *            - the amount of space to use inbetween the PDFPage objects
	 */
	public abstract void setPageSpacing(float space);

	/**
	 * after a document is opened in the Viewer, this method will be called to
	 * notify all active PageLayouts that they should refresh their PDFPage
	 * views. It calls addAllPages.
	 */
	@Override
	public void documentOpened() {
		// Subclasses that override this must call super, or no page views are created for the new
		// document.
		addAllPages();
	}

	/**
	 * Saving changes nothing in the layout.
	 */
	@Override
	public void documentSaved(String path) {
	}
	
	/**
	 * scrolls the user to the specified page
	 * 
	 * @param index
	 *            - the [1-n] page number of the page we want to move to
	 */
	public abstract void scrollToPage(int index);

	/**
	 * removes the specified page from this layout
	 * 
	 * @param pageIndex
	 *            - the index of the page to remove
	 */
	public abstract void removePage(int pageIndex);

	/**
	 * removes all of the pages from this layout
	 */
	public abstract void clearPages();

	// ///////////////////////////////////////////////////////////////////////
	// protected abstract methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * adds views for all pages of the current document to this PageLayout
	 */
	protected abstract void addAllPages();

	// ///////////////////////////////////////////////////////////////////////
	// query methods
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * getCurrentPage - see jdoc of currentPage
	 * 
	 * @return the current [1-n] page number
	 */
	public int getCurrentPage() {
		// 1-based while a document is loaded, 0 once setCurrentPage has run with no document.
		return currentPage;
	}

	/**
	 * obtains the preferred zoom level of this PageLayout
	 * 
	 * @return the preferred zoom
	 */
	public abstract float getPreferredZoom();

	/**
	 * obtains the number of tracked pages within this pageLayout
	 * 
	 * @return the tracked count
	 */
	public abstract int getPageCount();

	/**
	 * getPageSpacing the space between pages within this viewer
	 * 
	 * @return the spacing
	 */
	public abstract float getPageSpacing();

}
