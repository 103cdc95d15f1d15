/*
 * Connects one Odnoklassniki SDK instance to native callbacks, with all state held in static
 * fields, so init must run before the other calls do anything. login asks for authorization. On
 * success the token listener runs any pending action, then GetMe reads the current user's id and
 * chains to LoadUsersInfo, which reports the id, first name and picture through apiokDidLogin.
 * getFriends and share store their work in onTokenRefreshed and start CheckToken, which either
 * runs that work at once or first sends the user through login. Every result reaches native code
 * as an error code, where 0 is success, plus data.
 */
package com.dalravia.cndmbl;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import gambit.BaseHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class OdnoklassnikiIntegration {

	/**
	 * Shared by every instance; each init call replaces both.
	 */
	private static Activity context;
	private static Odnoklassniki mOdnoklassniki;

	/**
	 * All state is static, so constructing an instance only re-runs init.
	 */
	public OdnoklassnikiIntegration (Activity activity) {
		init(activity);
	}

	public static void init(Activity activity) {
		context = activity;

		// Detaches the listener from the old SDK instance before the field is overwritten.
		if (mOdnoklassniki != null) {
			destroy();
		}

		// The app id and both keys come from string resources, and the SDK gets the application
		// context, not the activity.
		mOdnoklassniki = Odnoklassniki.createInstance(activity.getApplicationContext(), activity.getString(R.string.odkl_app_id), activity.getString(R.string.odkl_sec_key), activity.getString(R.string.odkl_pub_key));
		mOdnoklassniki.setTokenRequestListener(okTokenListener);
	}

	public static void logout() {
		if (mOdnoklassniki != null) {
			mOdnoklassniki.clearTokens(context);
		}
	}

	public static void destroy() {
		if (mOdnoklassniki != null) {
			mOdnoklassniki.removeTokenRequestListener();
		}
	}

	/**
	 * Stays true from login until the attempt is reported as finished.
	 */
	private static boolean loadingFriends = false;
	private static boolean loginInProgress = false;
	/**
	 * Holds GetMe's raw response, quotes included, so LoadUsersInfo can tell a current-user
	 * request from a friends request by string equality.
	 */
	private static String me = "";
	/**
	 * On success, this runs the pending action and then always fetches the current user. Error and
	 * cancel clear the login flag and report -1 and -2; GetMe and LoadUsersInfo clear it and report
	 * -3 when the user cannot be fetched.
	 */
	private static OkTokenRequestListener okTokenListener = new OkTokenRequestListener() {
		@Override
		public void onSuccess(String token) {
			Log.v("APIOK", "Your token: " + token);
			if (onTokenRefreshed != null) {
				// Cleared after running, so a pending action runs at most once even if another
				// token arrives.
				onTokenRefreshed.run();
				onTokenRefreshed = null;
			}
			new GetMe().execute();
		}

		@Override
		public void onError() {
			loginInProgress = false;
			Log.v("APIOK", "Error");
			apiokDidLogin(-1, "", "", "");
		}

		@Override
		public void onCancel() {
			loginInProgress = false;
			Log.v("APIOK", "Cancel");
			apiokDidLogin(-2, "", "", "");
		}
	};

	/**
	 * Only one authorization may run at a time. A call before init, or while a login is pending,
	 * reports -4 at once. The flag is cleared on error, on cancel, when the current user cannot be
	 * fetched, or once the current user's info is parsed.
	 */
	public static void login() {
		if (mOdnoklassniki != null && !loginInProgress) {
			loginInProgress = true;
			Log.v("APIOK", "Start login");
			// Uses BaseHelper's activity, not the one stored by init.
			mOdnoklassniki.requestAuthorization(BaseHelper.getActivity(), false, "VALUABLE ACCESS");
		} else {
			apiokDidLogin(-4, "", "", "");
		}
	}

	public static boolean isLoggedIn() {
		return mOdnoklassniki.hasAccessToken();
	}

	/**
	 * Holds only one action. A second getFriends or share call before CheckToken finishes replaces
	 * the first, so only the later action runs.
	 */
	private static Runnable onTokenRefreshed = null;
	public static void getFriends() {
		if (mOdnoklassniki != null) {
			onTokenRefreshed = new Runnable() {
				@Override
				public void run() {
					new LoadFriends().execute();
				}
			};
			// The pending action runs from CheckToken, or from onSuccess if CheckToken has to log
			// in first.
			new CheckToken().execute();
		}
	}

	public static void share(final String comment, final String link) {
		Log.v("APIOK", "share");
		if (mOdnoklassniki != null) {
			onTokenRefreshed = new Runnable() {
				@Override
				public void run() {
					new PublishToStream().execute(comment, link);
				}
			};
			new CheckToken().execute();
		}
	}

	public static void getMe() {
		new GetMe().execute();
	}

    /**
     * Native entry points that report every result. Negative codes mark failures: -1 error, -2
     * cancel, -3 user fetch failed, -4 login refused.
     */
    public static native void apiokDidLogin(int errorCode, String user_id, String firstName, String picUrl);
    public static native void apiokDidLogout();
    public static native void apiokRefreshMe(String mw_uid);
    public static native void apiokDidPost(int errorCode);
    public static native void apiokDidInvite(int errorCode);
    public static native void apiokOnFriends(int errorCode, String lst);

    /**
     * Returns "?" for a null array and "-" for an index past the end. For example, ["hi"] with n =
     * 1 gives "-".
     */
    private static String getStrSafe(String[] ar, int n) {
    	if (ar == null) {
    		return "?";
    	}
    	if (ar.length > n) {
    		return ar[n];
    	}
    	return "-";
    }

    /**
     * Returns null when the key is missing or cannot be read as a string.
     */
    private static String getJSONStrSafe(JSONObject obj, String s) {
    	String ret = null;
    	try {
    		ret = obj.getString(s);
    	} catch (JSONException e) {
    	}
    	return ret;
    }

    /**
     * Returns 0 when the key is missing, so a response without error_code reads as no error.
     */
    private static int getJSONIntSafe(JSONObject obj, String s) {
    	int ret = 0;
    	try {
    		ret = obj.getInt(s);
    	} catch (JSONException e) {
    	}
    	return ret;
    }

	private static class CheckToken extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String response = null;
			try {
				// Uses the same call as GetMe, here only as a probe of whether the token still
				// works.
				response = mOdnoklassniki.request("users.getLoggedInUser", null, "get");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("APIOK", "Check token response: " + result);
			try {
				// A plain string response fails to parse as an object and falls through to the id
				// handling below.
				JSONObject jo = new JSONObject(result);
				int err = getJSONIntSafe(jo, "error_code");
				// Starts login instead of running the action now. onTokenRefreshed is kept, so the
				// token listener's onSuccess runs it after authorization.
				if (err == 102) {
					OdnoklassnikiIntegration.login();
					return;
				}
			} catch (JSONException e) {
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// A response that does not start with "{" is taken as the user id, with quotes
			// stripped before it is passed on.
			if (result != null && !result.startsWith("{")) {
				apiokRefreshMe(result.replace("\"", ""));
			}
			// Runs whenever login was not started, even after a null or unparsable response.
			if (onTokenRefreshed != null) {
				onTokenRefreshed.run();
				onTokenRefreshed = null;
			}
		}

	}

	private static class PublishToStream extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			Map<String, String> rp = new HashMap<String, String>();
			// Missing arguments become "-" or "?" rather than null.
			String comment = getStrSafe(params, 0);
			String linkUrl = getStrSafe(params, 1);
			rp.put("comment", comment);
			rp.put("linkUrl", linkUrl);
			try {
				response = mOdnoklassniki.request("share.addLink", rp, "get");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("APIOK", "Response on share.addLink: " + result);
			JSONObject resp;
			try {
				resp = new JSONObject(result);
				int err = getJSONIntSafe(resp, "error_code");
				String objId = getJSONStrSafe(resp, "object_id");
				String objType = getJSONStrSafe(resp, "object_type");
				// Counts as posted only when a non-empty object_id comes back with object_type
				// USER_STATUS.
				if (objId != null && objId.length() > 0 && "USER_STATUS".equals(objType)) {
					apiokDidPost(0);
				} else {
					apiokDidPost(-1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				apiokDidPost(-1);
			} catch (NullPointerException e) {
				e.printStackTrace();
				apiokDidPost(-1);
			}

		}
	}

	private static class LoadFriends extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String response = null;
			try {
				response = mOdnoklassniki.request("friends.get", null, "get");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				Log.v("APIOK", "Response on friends.get: " + result);
				// The ids are sent as one comma-separated string to a single users.getInfo
				// request.
				String usersId = jsonArrayToString(result);
				new LoadUsersInfo().execute(usersId);
			} catch (JSONException e) {
				e.printStackTrace();
				// A failed friends.get is reported as success with an empty list.
				apiokOnFriends(0, "[]");
			} catch (NullPointerException e) {
				e.printStackTrace();
				apiokOnFriends(0, "[]");
			}
		}

		/**
		 * Prefixes every element with a comma, then drops the first character. For example,
		 * ["a","b","c"] gives "a,b,c" and an empty array gives "".
		 */
		private String jsonArrayToString(String string) throws JSONException {
			JSONArray ja = new JSONArray(string);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ja.length(); ++i) {
				sb.append(',').append(ja.getString(i));
			}
			return sb.length() == 0 ? "" : sb.substring(1);
		}

	}

	private static class GetMe extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			String response = null;
			try {
				response = mOdnoklassniki.request("users.getLoggedInUser", null, "get");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("APIOK", "Response on users.getLoggedInUser: " + result);
			// A response starting with "{" is an error object. Anything else is the user id.
			if (result != null && !result.startsWith("{")) {
				me = result;
				apiokRefreshMe(result.replace("\"", ""));
				new LoadUsersInfo().execute(me);
			} else if (loginInProgress) {
				loginInProgress = false;
				apiokDidLogin(-3, "", "", "");
			}
		}

	}

	private static class LoadUsersInfo extends AsyncTask<String, Void, String> {

		/**
		 * Set in doInBackground and read in onPostExecute, so each task handles one kind of
		 * request.
		 */
		private boolean isMe = false;

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			String usersId = params[0];
			Log.v("APIOK", "REQUESTING USER INFO ON: " + usersId);
			isMe = usersId.equals(me);
			Map<String, String> rq = new HashMap<String, String>();
			rq.put("fields", "uid, pic_1, first_name");
			// The current user is fetched without uids, and a friends request names its ids.
			if (!isMe) {
				rq.put("uids", usersId);
			}
			try {
				if (isMe) {
					response = mOdnoklassniki.request("users.getCurrentUser", rq, "get");
				} else {
					response = mOdnoklassniki.request("users.getInfo", rq, "get");
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Reports from the background thread. The response stays null, and onPostExecute
				// then only clears the flag.
				if (isMe) {
					apiokDidLogin(-3, "", "", "");
				} else {
					apiokOnFriends(-1, "[]");
				}
			}
			return response;
		}

		/**
		 * getString throws if any of the three fields is missing, which sends the task to the -3
		 * path in onPostExecute.
		 */
		private void parseMe(String result) throws JSONException {
			Log.v("APIOK", "PARSE ME");
			JSONObject resp = new JSONObject(result);
			String uid = resp.getString("uid");
			String firstName = resp.getString("first_name");
			String pic = resp.getString("pic_1");
			apiokDidLogin(0, uid, firstName, pic);
		}

		private void parseFriends(String result) {
			Log.v("APIOK", "PARSE FRIENDS");
			// Passes the raw users.getInfo response through unparsed.
			apiokOnFriends(0, result);
		}

		@Override
		protected void onPostExecute(String result) {
			Log.v("APIOK", "USER INFO RESP: " + result);
			// A failed request was already reported from doInBackground.
			if (result == null) {
				if (isMe) {
					loginInProgress = false;
				}
				return;
			}
			try {
				if (isMe) {
					parseMe(result);
					// Cleared only after the login callback has fired with the parsed user.
					loginInProgress = false;
				} else {
					parseFriends(result);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A current user that cannot be parsed during a login is reported as -3.
				if (loginInProgress) {
					loginInProgress = false;
					apiokDidLogin(-3, "", "", "");
				} else if (!isMe) {
					apiokOnFriends(-1, result);
				}
			}
		}

	}

}
