// Stand-in for the Amazon Games (GameCircle) callback that receives the answer to initialize.
package com.amazon.ags.api;

public interface AmazonGamesCallback {
	void onServiceReady(AmazonGamesClient amazonGamesClient);

	void onServiceNotReady(AmazonGamesStatus status);
}
