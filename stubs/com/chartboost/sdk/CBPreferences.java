// Stand-in for the Chartboost ads SDK's preferences.
package com.chartboost.sdk;

public class CBPreferences {
	private static final CBPreferences instance = new CBPreferences();

	public static CBPreferences getInstance() {
		return instance;
	}

	/**
	 * The stand-in always shows its interstitial as a dialog over the activity, so this changes
	 * nothing.
	 */
	public void setImpressionsUseActivities(boolean useActivities) {
	}
}
