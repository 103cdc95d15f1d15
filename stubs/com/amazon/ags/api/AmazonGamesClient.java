// Stand-in for the Amazon Games (GameCircle) client: signs in only a player a test or try gave it; answers on the main thread.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.whispersync.WhispersyncClient;

import java.util.EnumSet;

/**
 * One client serves the signed-in player until shutdown.
 */
public class AmazonGamesClient {
	private static String player;
	private static AmazonGamesClient client;
	private static final WhispersyncClient whispersync = new WhispersyncClient();
	private final AchievementsClient achievements = new AchievementsClient();

	/** A test's or try's own call: the signed-in player, or null for none. */
	public static void setPlayer(String name) {
		player = name;
	}

	/**
	 * Answers later on the main thread: onServiceReady with the client while a player is signed
	 * in, otherwise onServiceNotReady(NOT_AUTHENTICATED).
	 */
	public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (player == null) {
					callback.onServiceNotReady(AmazonGamesStatus.NOT_AUTHENTICATED);
					return;
				}
				if (client == null)
					client = new AmazonGamesClient();
				callback.onServiceReady(client);
			}
		});
	}

	/**
	 * The stand-in holds no connection while paused, so there is nothing to free.
	 */
	public static void release() {
	}

	/**
	 * Ends the client; the next initialize makes a new one, and whispersync events stop.
	 */
	public static void shutdown() {
		client = null;
		whispersync.setWhispersyncEventListener(null);
	}

	public static WhispersyncClient getWhispersyncClient() {
		return whispersync;
	}

	public AchievementsClient getAchievementsClient() {
		return achievements;
	}
}
