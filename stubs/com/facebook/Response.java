// Stand-in for the Facebook SDK's graph response: holds what the stand-in's memory answered.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
	private final GraphObject graphObject;

	Response(GraphObject graphObject) {
		this.graphObject = graphObject;
	}

	/** Null when the request got no answer. */
	public GraphObject getGraphObject() {
		return graphObject;
	}
}
