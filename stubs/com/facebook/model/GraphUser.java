// Stand-in for the Facebook SDK's graph user: an {"id","name"} object from the stand-in's memory.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {
	public GraphUser(JSONObject json) {
		super(json);
	}

	public String getId() {
		return getInnerJSONObject().optString("id");
	}

	public String getName() {
		return getInnerJSONObject().optString("name");
	}
}
