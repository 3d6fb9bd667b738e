package com.pelverel.lagubaliunited;

/**
 * How audio is played, as stored in the preferences read by
 * {@link PodcastPreferences#getPlayerType(android.content.Context)}.
 */
public enum PlayerType {
	/** Remote audio is played from its URL while it arrives. */
	STREAM
}
