// Stand-in for the Amazon Games (GameCircle) Whispersync client: no other device writes the cloud, so a sync only uploads.
package com.amazon.ags.api.whispersync;

import android.os.Handler;
import android.os.Looper;

public class WhispersyncClient {
	private WhispersyncEventListener listener;

	public void setWhispersyncEventListener(WhispersyncEventListener whispersyncEventListener) {
		listener = whispersyncEventListener;
	}

	/**
	 * Uploads the local data; the listener set at the time hears onDataUploadedToCloud later, on
	 * the main thread.
	 */
	public void synchronize() {
		final WhispersyncEventListener l = listener;
		if (l != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					l.onDataUploadedToCloud();
				}
			});
		}
	}
}
