// Stand-in for the Facebook SDK's graph object: a JSON object from the stand-in's memory.
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {
	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
