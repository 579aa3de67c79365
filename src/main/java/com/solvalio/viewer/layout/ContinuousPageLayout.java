package com.solvalio.viewer.layout;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.solvalio.android.common.ScrollPosition;
import com.solvalio.android.pdfProcess.PDFDocument;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.viewer.util.ViewerUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.widgets.PageDivider;
import com.solvalio.viewer.views.widgets.PageScrollView;

import java.util.Iterator;
import java.util.Vector;

public class ContinuousPageLayout extends PageLayout {

	private LinearLayout pageLayout;
	private FrameLayout pageContainer;
	
	private float pageSpacing = 64;
	
	//our preferred zoom. while unset (-1), half of the viewer's default zoom is used;
	//it can be altered via setPreferredZoom()
	private float preferredZoom = -1;
	
	private Vector<PDFPageView> pageViews;
	
	/**
	 * the page scroll view that this PageLayout is
	 * associated with. since this PageLayout is specifically used with 
	 * a vertically scrolling page layout, the scrollView is a PageScrollView
	 */
	protected PageScrollView scrollView;
	
	/**
	 * Takes the scroll view, container and pages layout from the viewer, so the viewer must have
	 * created them before this layout is built.
	 */
	public ContinuousPageLayout(PdfViewer viewer){
		super(viewer);
		
		scrollView = viewer.getScrollView();
		pageContainer = viewer.getPageContainer();
		pageLayout = viewer.getPagesLayout();
		
		pageViews = new Vector<PDFPageView>();
	}
	
	/**
	 * converts a page relative bounding box to a
	 * pageScrollView relative bounding box
	 * @param rect - the page relative bounding box
	 * @return the new bounding box, relative to the PageScrollView
	 */
	private Rect computeRect(int pageIndex, RectF rect){
		// The pageViews index must equal the page's position. addAllPages adds pages in order
		// 0..n-1, which keeps this true. pageRectToView converts the rect in place, so the
		// caller's rect is changed.
		PDFPageView pv = pageViews.get(pageIndex);
		ViewerUtils.pageRectToView( rect, pv.getPage( ), viewer.getViewerView( ) );
		
		// Moves the rect into pages-layout coordinates and pads it by one pixel on every side. For
		// example, (10,20,110,70) on a page view at left 0, top 1000 becomes (9,1019,111,1071).
		int left = (int)rect.left + pv.getLeft() - 1;
		int top = (int)rect.top + pv.getTop() - 1;
		int right = (int)rect.right + pv.getLeft() + 1;
		int bottom = (int)rect.bottom + pv.getTop() + 1;
		
		return new Rect(left,top,right,bottom);
	}
	
	/**
	 * goes through the list of PDFPageViews and returns the first 
	 * PDFPageView whose PDFPage matches our PDFPage
	 * @param page - the PDFPage whose PDFPageView we want
	 * @return the matching PDFPageView, or null if there is none
	 */
	@Override
	public PDFPageView findPageView(PDFPage page){
		PDFPageView v = null;
		for (Iterator<PDFPageView> iterator = pageViews.iterator(); iterator
				.hasNext();) {
			PDFPageView view = iterator.next();
			// Matches on the identity of the page object, not on page index.
			if (view.getPage() == page){
				v = view;
				break;
			}
		}
		return v;
	}
	
	@Override
	public void setPreferredZoom(float zoom) {
		// Zero and negative values are ignored, so preferredZoom is -1 only until the first valid
		// call.
		if (zoom>0){
			preferredZoom = zoom;
		}
	}
	
	@Override
	protected void addPage(int pageIndex) {
		PDFPageView newView = new PDFPageView(viewer.getViewerView( ), viewer.getDocument().getPage(pageIndex),viewer.getConfig());
		newView.setOnTouchListener(viewer.getPageTouchListener());
		
		// we need to add the pages to the top level linear layout
		LinearLayout.LayoutParams effectParams = new LinearLayout.LayoutParams(pageLayout.getLayoutParams());
		effectParams.setMargins(0, 0, 0, 0);
		// Each page view is followed by a divider, so the layout's children alternate page,
		// divider. zoomChanged and removePage depend on that order.
		pageLayout.addView(newView,effectParams );
		pageViews.add(newView);
		
		PageDivider pd = new PageDivider(viewer.getContext(), viewer.getConfig(), newView.getPage().getDisplayWidth());
		pageLayout.addView(pd);
	}

	@Override
	public void scrollToPageOffset(int pageNum, int leftOffPDFPage, int topOffPDFPage) {
		// pageNum is 1-based; numbers outside 1..size are ignored.
		if (pageNum>0 && pageNum-1 < pageViews.size()){
			//Get information from the top of the page and pan over
			PDFPageView view = pageViews.get(pageNum-1);
			
			// The offsets are turned into fractions of the page's display size and then scaled by
			// the view's current size, so they work at any zoom.
			float panXFactor = leftOffPDFPage/view.getPage().getDisplayWidth();
			float panYFactor = topOffPDFPage/view.getPage().getDisplayHeight();
			
			float top = view.getTop();
			int newYPosn = (int)(top + (panYFactor * view.getHeight()));
			int newXPosn = (int)(panXFactor * view.getWidth());
			
			scrollView.scrollTo(newXPosn,newYPosn);
			
			setCurrentPage(pageNum);
		}
	}
	
	@Override
	public void refreshRegion(int pageIndex, RectF region) {
		//get the current visible region
		Rect visibleRegion = new Rect();
		scrollView.getDrawingRect(visibleRegion);
		
		// Both branches post the same invalidate of the whole container. A region entirely off
		// screen causes no redraw.
		Rect bounding = computeRect(pageIndex,region);
		if (visibleRegion.contains(bounding)){
			//full redraw
			pageContainer.postInvalidate();
		} else if (bounding.intersect(visibleRegion)){
			//partial redraw
			pageContainer.postInvalidate();
		}
	}
	
	@Override
	public void scrollToRegion(int pageIndex, RectF rect, Rect currMarkerRect) {
		//Make a copy of RectF so that when we mutate it, we don't 
		//alter it for the caller
		rect = new RectF(rect);
		
		// first get some info from the current view
		Rect currVRect = new Rect();
		scrollView.getDrawingRect(currVRect);

		Rect newReg = computeRect(pageIndex, rect);
		
		// now lets get a potential new scroll X/Y
		
		int xPos = Math.max(newReg.centerX() - currVRect.width() / 2, 0);
		int yPos = Math.max(newReg.centerY() - currVRect.height() / 2, 0);
		
		if (!currVRect.contains(newReg)) {
			// if we're not containing the new area, alway scroll there
			scrollView.scrollTo(xPos, yPos);
		} else {
			// currMarkerRect is relative to the viewport, so the region is shifted by the viewport
			// origin before the overlap test.
			boolean reScroll = Rect.intersects(currMarkerRect, new Rect(newReg.left - currVRect.left,
					newReg.top - currVRect.top, newReg.right - currVRect.left,
					newReg.bottom - currVRect.top));

			if (reScroll) {
				// if the new area overlaps the location marker, scroll there
				scrollView.scrollTo(xPos, yPos);
			}
		}		
	}
	
	@Override
	public void updateCurrentPage(boolean b) {
		
		if (pageViews.size()==0){
			setCurrentPage(0);
			return;
		}
		
		// The current page is the first page whose bottom reaches the vertical midpoint of the
		// viewer. Past the last page, the result stays 1.
		int top = scrollView.getScrollY() + (viewer.getViewerView( ).getHeight()/2);
		int pgNum = 1;
		for (int i=0;i<pageViews.size();i++){
			PDFPageView view = pageViews.get(i);
			if (top <= view.getBottom()){
				pgNum = view.getPage().getPageIndex()+1;
				break;
			}
		}
		setCurrentPage(pgNum);
	}
	
	
	@Override
	public ScrollPosition getScrollPosition(float zoom) {
		int pgIndex = -1;
		
		float top = -1;
		for (int i=0; i<pageViews.size(); i++){
			PDFPageView view = pageViews.get(i);
			
			// Skips pages that end above the scroll offset. With no pages, or when scrolled beyond
			// the last one, the result is null.
			if (scrollView.getScrollY() > view.getBottom()) continue;
			
			pgIndex = view.getPage().getPageIndex();
			top = scrollView.getScrollY() - view.getTop();
			break;
		}
		
		// Offsets are divided by zoom to give zoom-independent values. With scrollY 3200, page top
		// 3000 and zoom 2, y is 100.
		return (pgIndex>-1) ? 
				new ScrollPosition(pgIndex, (int)(scrollView.getScrollX()/zoom), (int)(top/zoom), zoom) : null;
	}
	
	
	@Override
	public PDFPageView getPageView(int i) {
		return pageViews.get(i);
	}
	
	@Override
	public void setPageSpacing(float space) {
		if (space>0) pageSpacing = space;
	}
	
	@Override
	public void documentOpened() {
		super.documentOpened();
	}
	
	@Override
	public void scrollToPage(int pageNum) {
		if (pageNum>0 && pageNum-1 < pageViews.size()){
			int y = pageViews.get(pageNum-1).getTop();
			scrollView.scrollTo(scrollView.getScrollX(), y);
			setCurrentPage(pageNum);
		}
	}
	
	@Override
	public void removePage(int pageIndex) {
		//lets remove this view
		for (int i=0;i<pageLayout.getChildCount();i++){
			//first find the page view whose page index is -1
			if (pageLayout.getChildAt(i) instanceof PDFPageView &&
					((PDFPageView)pageLayout.getChildAt(i)).getPage().getPageIndex() == -1){
				//remove the pdfpageview and the divider immediately following
				pageLayout.removeViewAt(i);
				// After removeViewAt(i), index i holds the next child, which is the page's
				// divider.
				if (pageLayout.getChildAt(i) instanceof PageDivider)
					pageLayout.removeViewAt(i);
				
				break;
			} 
		}
		
		// Removal is by position, so later entries shift down and stay aligned with their page
		// order.
		pageViews.remove(pageIndex);
	}
	
	@Override
	public void clearPages(){
		if (pageLayout.getChildCount()>0){
			pageLayout.removeAllViews();
			pageViews.clear();
		}
		// The scroll position is reset even when there was nothing to clear.
		scrollView.scrollTo(0,0);
	}
	
	@Override
	protected void addAllPages() {
		PDFDocument doc = viewer.getDocument();
		int pageCount = doc.getPageCount();
		
		for (int i=0;i<pageCount;i++){
			addPage(i);
		}
	}
	
	@Override
	public float getPreferredZoom( ) {
		//if our field has no value, use half the viewer's default zoom
		if (preferredZoom == -1){
			return viewer.getDefaultZoom( ) * .5f;
		}
		//otherwise, return our field
		else return preferredZoom;
	}
	
	@Override
	public int getPageCount() {
		return pageViews.size();
	}
	
	@Override
	public float getPageSpacing() {
		return pageSpacing;
	}
	
	public void revalidate(){
		scrollView.validate();
	}
	
	@Override
	public void zoomChanged(float newZoom) {
		//zoom all of our PDFPageView objects
		for (int k=0; k < pageLayout.getChildCount(); k++){
			View v = pageLayout.getChildAt(k);
			if (v instanceof PDFPageView){
				PDFPageView pv = (PDFPageView)v;
				pv.zoomChanged(newZoom);
			} else {
				// Any child that is not a page view is cast to PageDivider, so the layout must
				// hold only these two types.
				PageDivider pd = (PageDivider)v;
				pd.zoomChanged(newZoom);
			}			
		}
		//fix our scroll position (because the width of the 
		//scrollview may have changed if we're now max zoomed
		//and so any horizontal scroll needs to be reaffirmed
		//and not reset to the left edge
		scrollView.validate();
	}
}
