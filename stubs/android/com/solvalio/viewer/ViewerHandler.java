// Stand-in for the PDF viewer library (not served anywhere): what the viewer offers its dialogs and views.
package com.solvalio.viewer;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;

public interface ViewerHandler {

	/** Decides whether the view under a touch keeps the event from the scroll view. */
	interface TouchFilter {
		boolean dontIntercept(MotionEvent event, View target);
	}

	/** Hears that the pages moved, and whether a zoom moved them. */
	interface ScrollListener {
		void pagesMoved(boolean byZoom);
	}

	interface Annotations {
		List<AnnotComponent> getComponents();
	}

	Context getContext();

	/** Saves the document at the given path. */
	void saveDocument(String path);

	TouchFilter getTouchFilter();

	ScrollListener getScrollListener();

	Annotations getAnnotations();

	View getViewerView();
}
