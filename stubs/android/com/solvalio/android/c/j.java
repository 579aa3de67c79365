// Stand-in for the PDF viewer library (not served anywhere): the texts for the library's keys (see Localization).
package com.solvalio.android.c;

import com.solvalio.android.common.Localization;

public class j {

	public static String b(String key) {
		return Localization.getString(key);
	}
}
