/*
 * Builds the screen from the settings XML resource; the framework saves its value to the default
 * shared preferences, so the next getDownloadPath call sees a change.
 */
package com.devlomi.quransound.player;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.devlomi.quransound.R;

/**
 * The one setting: the download folder that PlayerUtils.getDownloadPath() reads.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
