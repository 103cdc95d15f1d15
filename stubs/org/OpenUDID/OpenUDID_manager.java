// Stand-in for the OpenUDID library: keeps one random id in the app's SharedPreferences.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	private static String openUDID;

	/**
	 * Reads the stored id, making and storing a new one on the first launch.
	 */
	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY, id).commit();
		}
		openUDID = id;
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
