// Stand-in for the PDF viewer library (not served anywhere): what the viewer offers its dialogs and views.
package com.solvalio.viewer.c;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.List;

public interface c {

	/** Decides whether the view under a touch keeps the event from the scroll view. */
	interface TouchFilter {
		boolean dontIntercept(MotionEvent event, View target);
	}

	/** Hears that the pages moved, and whether a zoom moved them. */
	interface ScrollListener {
		void b(boolean byZoom);
	}

	interface Annotations {
		List<AnnotComponent> c();
	}

	Context hb();

	/** Saves the document at the given path. */
	void b(String path);

	TouchFilter lb();

	ScrollListener w();

	Annotations sb();

	View zb();
}
