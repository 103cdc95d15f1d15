// Stand-in for the Amazon Games (GameCircle) status given when the service is not ready.
package com.amazon.ags.api;

public enum AmazonGamesStatus {
	/** No player is signed in. */
	NOT_AUTHENTICATED
}
