// Stand-in for the Amazon Games (GameCircle) achievements client: keeps the latest progress per achievement in memory.
package com.amazon.ags.api.achievements;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
	private final Map<String, Float> progress = new HashMap<String, Float>();

	/**
	 * Records the percentage (0 to 100) reached for the achievement.
	 */
	public void updateProgress(String id, float percentComplete) {
		progress.put(id, percentComplete);
	}

	/** A test's own call: the recorded percentage, or null if none. */
	public Float getProgress(String id) {
		return progress.get(id);
	}
}
