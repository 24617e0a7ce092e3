/*
 * Reads app preference values from the default SharedPreferences, here the chosen player type.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        // Missing values default to STREAM; a stored name matching no constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
