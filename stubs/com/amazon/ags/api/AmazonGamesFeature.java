// Stand-in for the Amazon Games (GameCircle) features a game asks for.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Achievements,
	Whispersync
}
