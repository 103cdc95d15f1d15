// Stand-in for the AppsFlyer attribution SDK: it sends nothing and logs each event with its key.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyer";
	private static String key;

	public static void setAppsFlyerKey(String appsFlyerKey) {
		key = appsFlyerKey;
	}

	public static void sendTracking(Context context) {
		Log.i(TAG, "launch of " + context.getPackageName() + " tracked with key " + key);
	}

	public static void sendTrackingWithEvent(Context context, String event, String revenue) {
		Log.i(TAG, "event " + event + " (revenue " + revenue + ") of " + context.getPackageName() + " tracked with key " + key);
	}
}
