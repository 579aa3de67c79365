// Stand-in for the Facebook SDK 3 GraphObject (sign-in service stand-in).
package com.facebook.model;

import java.util.Map;

public interface GraphObject {
	/**
	 * The SDK interface also has getProperty and setProperty.
	 */
	Map<String, Object> asMap();
}
