// Stand-in for the Facebook SDK 3 Graph Request (sign-in service stand-in): there is no Graph
// service here, so executing a request fails.
package com.facebook;

import android.os.Bundle;

public class Request {

	public Request(Session session, String graphPath, Bundle parameters, Object httpMethod) {
	}

	public Response executeAndWait() {
		// Always throws; the SDK returns a Response.
		throw new IllegalStateException("no Facebook session");
	}
}
