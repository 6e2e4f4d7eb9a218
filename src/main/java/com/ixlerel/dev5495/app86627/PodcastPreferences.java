/*
 * Builds the settings screen in code with one list preference for the play mode, and reads that
 * choice back for other classes. Both sides use KEY_PLAY_MODE in the default shared preferences.
 */
package com.ixlerel.dev5495.app86627;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * The podcast settings screen: the play mode, stored in the default shared preferences.
 */
public class PodcastPreferences extends PreferenceActivity {
    static final String KEY_PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        ListPreference playMode = new ListPreference(this);
        playMode.setKey(KEY_PLAY_MODE);
        playMode.setTitle(R.string.preferences_play_mode);
        // ListPreference puts the chosen entry's label in place of %s, so the summary shows the
        // current mode.
        playMode.setSummary("%s");
        playMode.setEntries(R.array.play_mode_entries);
        // Stored values are the enum names, in the same order as the entries array, so getPlayMode
        // can turn them back with valueOf.
        playMode.setEntryValues(new String[] {PlayMode.STREAM.name(), PlayMode.DOWNLOAD.name()});
        playMode.setDefaultValue(PlayMode.STREAM.name());
        screen.addPreference(playMode);
        setPreferenceScreen(screen);
    }

    public static PlayMode getPlayMode(Context context) {
        // Falls back to STREAM when nothing is stored yet, matching the screen's default value.
        return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayMode.STREAM.name()));
    }
}
