/*
 * Reads the user's player type choice from the default shared preferences.
 */
package com.teldeto.bossjassmanak;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

	private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

	/** The player type stored by name in the default preferences; STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException when the stored string names no PlayerType
		// constant.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
