// Stand-in for the PDF viewer library (not served anywhere): the blank test: null, or text of nothing but spaces.
package com.solvalio.android.pdf.e;

public class p {

	public static boolean f(Object value) {
		return value == null || value.toString().trim().length() == 0;
	}
}
