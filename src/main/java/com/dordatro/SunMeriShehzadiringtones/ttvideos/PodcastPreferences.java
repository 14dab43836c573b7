package com.dordatro.SunMeriShehzadiringtones.ttvideos;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    static final String KEY_PLAY_MODE = "play_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored play mode (a PlayMode name), STREAM when none is stored.
     */
    public static PlayMode getPlayMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAY_MODE, null);
        // valueOf throws IllegalArgumentException for a stored name that is no PlayMode constant,
        // so renaming a constant breaks values already stored.
        return value != null ? PlayMode.valueOf(value) : PlayMode.STREAM;
    }
}
