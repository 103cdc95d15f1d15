package com.dalravia.cndmbl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Not a test: starts the app under Robolectric as the launcher does and prints its log (see README).
 * Run with mvn test -Dtest=StartApp [-Duri=...] [-Pamazon].
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		if (RuntimeEnvironment.getApplication().getString(R.string.iap_store).equals("AMAZON")) {
			AmazonGamesClient.setPlayer("Player One"); // Amazon Games signs in only a given player
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String uri = System.getProperty("uri");
		if (uri != null) {
			launch.setData(Uri.parse(uri));
		}
		ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
