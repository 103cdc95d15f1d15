// Stand-in for the Facebook SDK's session: its login screen is an intent for result, and it signs in only the account a test or try gave it; no network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
	/**
	 * The stand-in's memory, set by a test's or try's own call: the account {"id","name"} (null
	 * refuses every login), its friends [{"id","name"},...] and each post or request sent.
	 */
	public static JSONObject account;
	public static JSONArray friends = new JSONArray();
	public static final List<Bundle> posts = new ArrayList<Bundle>();

	private static final int REQUEST_CODE = 64206;
	private static Session active;
	private static int logins;

	private final Context context;
	private SessionState state = SessionState.OPENING;
	private final StatusCallback callback;
	private String token;
	private final List<String> permissions = new ArrayList<String>();
	/** Permissions asked on the screen now showing; null when none shows. */
	private List<String> asked;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	private Session(Context context, StatusCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public static Session getActiveSession() {
		return active;
	}

	public static void setActiveSession(Session session) {
		active = session;
	}

	/** Keeps a post or app request and returns its id. */
	public static synchronized String store(String action, Bundle parameters) {
		Bundle post = new Bundle(parameters);
		post.putString("action", action);
		posts.add(post);
		return String.valueOf(posts.size());
	}

	/** With allowLoginUI, shows the login screen for result; the session opens in onActivityResult. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
		if (!allowLoginUI)
			return openActiveSession(activity, false, callback);
		active = new Session(activity, callback);
		active.ask(activity, permissions);
		return active;
	}

	/** Opens from the token saved by an earlier login; without one, null (or the login screen with allowLoginUI). */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		SharedPreferences saved = prefs(activity);
		if (!saved.contains("token"))
			return allowLoginUI ? openActiveSession(activity, true, new ArrayList<String>(), callback) : null;
		active = new Session(activity, callback);
		active.token = saved.getString("token", null);
		active.permissions.addAll(Arrays.asList(TextUtils.split(saved.getString("permissions", ""), ",")));
		active.change(SessionState.OPENED);
		return active;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.facebook.stand-in", Context.MODE_PRIVATE);
	}

	private void ask(Activity activity, List<String> permissions) {
		asked = permissions;
		activity.startActivityForResult(new Intent("com.facebook.LOGIN")
				.putExtra("permissions", TextUtils.join(",", permissions)), REQUEST_CODE);
	}

	private void save() {
		prefs(context).edit().putString("token", token)
				.putString("permissions", TextUtils.join(",", permissions)).commit();
	}

	private void change(SessionState newState) {
		state = newState;
		if (callback != null)
			callback.call(this, newState, null);
	}

	/**
	 * Ends the login or permission screen: RESULT_OK opens the session for the stand-in's account
	 * or adds the permissions; anything else, or no account, fails a login.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || asked == null)
			return false;
		List<String> granted = asked;
		asked = null;
		boolean ok = resultCode == Activity.RESULT_OK;
		if (state.isOpened()) {
			if (ok) {
				permissions.addAll(granted);
				save();
			}
		} else if (ok && account != null) {
			token = "stand-in token " + (++logins) + " of " + account.optString("id");
			permissions.addAll(granted);
			save();
			change(SessionState.OPENED);
		} else {
			change(SessionState.CLOSED_LOGIN_FAILED);
		}
		return true;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/** Null until opened and after closing. */
	public String getAccessToken() {
		return token;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	/** Shows the permission screen for result; RESULT_OK adds the permissions. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		ask(request.activity, request.permissions);
	}

	/** Closes the session and forgets the saved token. */
	public void closeAndClearTokenInformation() {
		prefs(context).edit().clear().commit();
		token = null;
		change(SessionState.CLOSED);
	}
}
