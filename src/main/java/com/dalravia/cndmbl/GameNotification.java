/*
 * Notification settings with no vibration pattern, no default flags, and a sound from this
 * package's raw notification_sound resource.
 */
package com.dalravia.cndmbl;

import gambit.DisplayNotification;

public class GameNotification extends DisplayNotification {

	@Override
	protected long[] getVibroPattern() {
		return null;
	}

	@Override
	protected int getDefaults() {
		return 0;
	}

	@Override
	protected String getSoundFilePath() {
		return "android.resource://com.dalravia.cndmbl/raw/notification_sound";
	}

}
