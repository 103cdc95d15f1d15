/*
 * Receives the activity, resume notices, and event and payment data from GameActivity's static
 * logging methods; it keeps no state and returns nothing.
 */
package com.dalravia.cndmbl;

import android.app.Activity;

public class MATHelper {

	MATHelper(Activity act) {
	}

	public void onResume() {
	}

	private void prepareEvent(String aid, String email, String fb_uid) {
	}

	public void logEvent(String event, String aid, String email, String fb_uid) {
	}

	public void logPayment(String userId, String userEmail, String userFBId, String sku, double price,
			String txId) {
	}
}
