package com.syroza.syroza_air.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.syroza.syroza_air.R;

/**
 * Settings kept in the default SharedPreferences: the stream server's address and port, and the
 * sound and vibration of push notifications.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
