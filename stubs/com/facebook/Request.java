// Stand-in for the Facebook SDK's graph request: answered from the stand-in's memory (Session.account, friends, posts), never from a server.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod method;
	final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.method = httpMethod;
		this.callback = callback;
	}

	/** The user is null when the request got no answer. */
	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject o = response.getGraphObject();
				callback.onCompleted(o == null ? null : new GraphUser(o.getInnerJSONObject()), response);
			}
		});
	}

	/** The response's object is {"data":[{"id","name"},...]}; the list is null when it got no answer. */
	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject o = response.getGraphObject();
				List<GraphUser> users = null;
				if (o != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = o.getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++)
						users.add(new GraphUser(data.optJSONObject(i)));
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.execute();
		return task;
	}

	/**
	 * Answers GET me, GET me/friends and POST me/feed (which keeps the post); anything else, no
	 * open session or no account gives no answer.
	 */
	Response answer() {
		JSONObject json = null;
		if (session != null && session.isOpened() && Session.account != null) {
			if (method == HttpMethod.GET && graphPath.equals("me"))
				json = Session.account;
			else if (method == HttpMethod.GET && graphPath.equals("me/friends"))
				json = new JSONObject(Collections.singletonMap("data", Session.friends));
			else if (method == HttpMethod.POST && graphPath.equals("me/feed"))
				json = new JSONObject(Collections.singletonMap("id", Session.store("feed", parameters)));
		}
		return new Response(json == null ? null : new GraphObject(json));
	}
}
