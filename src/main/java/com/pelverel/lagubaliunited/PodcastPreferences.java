package com.pelverel.lagubaliunited;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public class PodcastPreferences {

	/**
	 * The player type stored under "player_type" (an enum name), STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
