// Stand-in for the PDF viewer library (not served anywhere): an annotation shown over a page.
package com.solvalio.viewer.views.annotcomps;

import android.content.Context;
import android.view.View;

public class AnnotComponent extends View {

	public AnnotComponent(Context context) {
		super(context);
	}
}
