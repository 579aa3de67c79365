// Stand-in for the PDF viewer library (not served anywhere): the texts shown for the library's keys; an unknown key shows as itself.
package com.solvalio.android.common;

import java.util.HashMap;
import java.util.Map;

public class Localization {

	private static final Map<String, String> TEXTS = new HashMap<String, String>();
	static {
		TEXTS.put("of", "of");
		TEXTS.put("ranoutofmemory", "Ran out of memory");
		TEXTS.put("errorloading", "Error loading the document");
		TEXTS.put("loadingdocument", "Loading document...");
		TEXTS.put("filenamemaynotbeblank", "The file name may not be blank.");
		TEXTS.put("enterfilename...", "Enter file name...");
		TEXTS.put("areyousureoverwrite", "Are you sure you want to overwrite");
	}

	public static String getString(String key) {
		String text = TEXTS.get(key);
		return text != null ? text : key;
	}
}
