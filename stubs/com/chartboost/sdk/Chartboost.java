// Stand-in for the Chartboost ads SDK: fetches nothing; its interstitial is a plain dialog with a word on it.
package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

/**
 * One shared instance serves the activity given to the latest onCreate or onStart.
 */
public class Chartboost {
	private static Chartboost shared;
	private Activity activity;
	private Dialog interstitial;

	public static Chartboost sharedChartboost() {
		if (shared == null)
			shared = new Chartboost();
		return shared;
	}

	/**
	 * The app id, signature and delegate are for the ad service, which the stand-in does not reach.
	 */
	public void onCreate(Activity act, String appId, String appSignature, ChartboostDelegate delegate) {
		activity = act;
	}

	public void onStart(Activity act) {
		activity = act;
	}

	/**
	 * Sessions are counted by the ad service; here nothing is counted.
	 */
	public void startSession() {
	}

	public void showInterstitial() {
		TextView word = new TextView(activity);
		word.setText("Advertisement");
		interstitial = new Dialog(activity);
		interstitial.setContentView(word);
		interstitial.show();
	}

	/**
	 * Closes a shown interstitial and returns true; returns false when none is shown.
	 */
	public boolean onBackPressed() {
		if (interstitial == null)
			return false;
		close();
		return true;
	}

	/**
	 * A shown interstitial is closed when its activity stops.
	 */
	public void onStop(Activity act) {
		close();
	}

	public void onDestroy(Activity act) {
		close();
		activity = null;
	}

	private void close() {
		if (interstitial != null) {
			interstitial.dismiss();
			interstitial = null;
		}
	}
}
