/*
 * Reads the stored player choice from the default shared preferences and maps it onto a PlayerType
 * constant.
 */
package com.mivorio.dev653890.app652487;

import android.content.Context;
import android.preference.PreferenceManager;

/** Playback settings kept in the default shared preferences. */
public final class PodcastPreferences {

    /**
     * Private because the class only holds static helpers.
     */
    private PodcastPreferences() {
    }

    /** The PLAYER_TYPE setting, STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // Matching names by hand means a stored string that fits no constant falls through to
        // STREAM instead of throwing.
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) return type;
        }
        return PlayerType.STREAM;
    }
}
