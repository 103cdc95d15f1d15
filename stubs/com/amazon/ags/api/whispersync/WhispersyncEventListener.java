// Stand-in for the Amazon Games (GameCircle) Whispersync event listener.
package com.amazon.ags.api.whispersync;

public interface WhispersyncEventListener {
	void onNewCloudData();

	void onDataUploadedToCloud();

	void onThrottled();

	void onDiskWriteComplete();
}
