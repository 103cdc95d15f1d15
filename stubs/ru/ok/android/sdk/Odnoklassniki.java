// Stand-in for the Odnoklassniki Android SDK: signs in only the account a test or try gave it and answers REST calls from memory.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class Odnoklassniki {
	private static Map<String, String> account;
	private static String failing;
	private static final Map<String, Map<String, String>> friends = new LinkedHashMap<String, Map<String, String>>();
	/** The links shared so far, oldest first, each with comment and linkUrl. */
	public static final List<Map<String, String>> shared = new ArrayList<Map<String, String>>();

	private OkTokenRequestListener listener;
	private String token;

	/**
	 * A test's or try's own call: the account sign-in accepts from now on, without friends or
	 * shared links or a failing method; a null uid leaves no account.
	 */
	public static void giveAccount(String uid, String firstName, String pic) {
		account = uid == null ? null : user(uid, firstName, pic);
		failing = null;
		friends.clear();
		shared.clear();
	}

	/** A test's or try's own call: gives the account a friend. */
	public static void giveFriend(String uid, String firstName, String pic) {
		friends.put(uid, user(uid, firstName, pic));
	}

	/** A test's or try's own call: from now on the given REST method fails with an IO error. */
	public static void failRequest(String method) {
		failing = method;
	}

	private static Map<String, String> user(String uid, String firstName, String pic) {
		Map<String, String> u = new LinkedHashMap<String, String>();
		u.put("uid", uid);
		u.put("first_name", firstName);
		u.put("pic_1", pic);
		return u;
	}

	public static Odnoklassniki createInstance(Context context, String appId, String secretKey, String publicKey) {
		return new Odnoklassniki();
	}

	public void setTokenRequestListener(OkTokenRequestListener listener) {
		this.listener = listener;
	}

	public void removeTokenRequestListener() {
		listener = null;
	}

	public void clearTokens(Context context) {
		token = null;
	}

	public boolean hasAccessToken() {
		return token != null;
	}

	/**
	 * Signs in the given account, if any, and tells the listener on the main thread.
	 */
	public void requestAuthorization(Activity activity, boolean useWebAuthorization, String scope) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (account == null) {
					listener.onError();
				} else {
					token = UUID.randomUUID().toString();
					listener.onSuccess(token);
				}
			}
		});
	}

	/**
	 * Answers a REST method as the API does; without a token every method answers error 102.
	 */
	public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
		if (method.equals(failing)) {
			throw new IOException("Request failed: " + method);
		}
		if (token == null) {
			return "{\"error_code\":102,\"error_msg\":\"PARAM_SESSION_EXPIRED : Session expired\"}";
		}
		if (method.equals("users.getLoggedInUser")) {
			return JSONObject.quote(account.get("uid"));
		} else if (method.equals("users.getCurrentUser")) {
			return new JSONObject(account).toString();
		} else if (method.equals("friends.get")) {
			return new JSONArray(friends.keySet()).toString();
		} else if (method.equals("users.getInfo")) {
			JSONArray users = new JSONArray();
			for (String uid : params.get("uids").split(",")) {
				Map<String, String> u = uid.trim().equals(account.get("uid")) ? account : friends.get(uid.trim());
				if (u != null) {
					users.put(new JSONObject(u));
				}
			}
			return users.toString();
		} else if (method.equals("share.addLink")) {
			Map<String, String> link = new LinkedHashMap<String, String>();
			link.put("comment", params.get("comment"));
			link.put("linkUrl", params.get("linkUrl"));
			shared.add(link);
			return "{\"object_id\":\"" + shared.size() + "\",\"object_type\":\"USER_STATUS\"}";
		}
		throw new IOException("No such method in this stand-in: " + method);
	}
}
