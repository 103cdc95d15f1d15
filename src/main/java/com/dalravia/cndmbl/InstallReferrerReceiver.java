/*
 * Receives the install-referrer broadcast and saves its referrer extra as plain text in
 * referrer.dat under internal files storage. Because PrintWriter creates or truncates the file, a
 * later referrer replaces an earlier one. A missing extra or an empty value writes nothing. Errors
 * while reading the extra are swallowed, and errors while writing are logged with the exception.
 */
package com.dalravia.cndmbl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import gambit.BaseHelper;
import gambit.OsUtils;

import java.io.PrintWriter;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = "";
		try {
			if (intent.hasExtra("referrer"))
				referrer = intent.getStringExtra("referrer");
			else
				Log.d(BaseHelper.TAG,
						"[BIT.STATS] There is no \"referrer\" extra in INSTALL_REFERRER intent!");
		} catch (Exception e) {
		}

		try {
			if (!referrer.isEmpty()) {
				Log.d(BaseHelper.TAG, "[BIT.STATS] short referrer: " + referrer);
				String short_referrer_path = OsUtils.getInternalFilesStoragePath() + "/referrer.dat";

				PrintWriter o_stream = new PrintWriter(short_referrer_path);
				o_stream.print(referrer);
				o_stream.flush();
				o_stream.close();
			}

			Log.d(BaseHelper.TAG, "[BIT.STATS] success write referrer ");
		} catch (Exception e) {
			Log.e(BaseHelper.TAG, "[BIT.STATS] Couldn't write referrer info");
			Log.e(BaseHelper.TAG, "[BIT.STATS] " + e);
		}
	}
}
