// Stand-in for woozzu's IndexableListView StringMatcher: does the value start with the keyword,
// ignoring case.
package com.woozzu.android.util;

public class StringMatcher {

	public static boolean match(String value, String keyword) {
		if (value == null || keyword == null) return false;
		// No Korean initial-sound matching, unlike woozzu's matcher.
		return value.toUpperCase().startsWith(keyword.toUpperCase());
	}
}
