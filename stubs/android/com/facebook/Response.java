// Stand-in for the Facebook SDK 3 Graph Response (sign-in service stand-in).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	public GraphObject getGraphObject() {
		// Always null here; the SDK gives the parsed result.
		return null;
	}
}
