/*
 * Receives broadcasts and passes each intent unchanged to a newly created InstallReferrerReceiver.
 */
package com.dalravia.cndmbl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TrackingReceiver extends BroadcastReceiver {
	
	@Override
    public void onReceive(Context context, Intent intent) {
		InstallReferrerReceiver ir = new InstallReferrerReceiver();
		ir.onReceive(context, intent);
	}
}
