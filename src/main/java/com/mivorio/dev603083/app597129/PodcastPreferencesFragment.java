/*
 * Builds the preference list from an XML resource and keeps the summary of each list preference
 * showing its chosen entry. The listener is registered in onResume and removed in onPause, so
 * summaries track changes only while the screen is in front. onResume also refreshes the play-mode
 * summary to cover changes made in the meantime.
 */
package com.mivorio.dev603083.app597129;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Contains implementation of the preferences.
 */

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    //-----------------------------------
    // F R A G M E N T
    //-----------------------------------

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The key must match the one PodcastPreferences.getDefaultPlayMode reads, and onResume
        // relies on this preference being present in the XML.
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    //--------------------------------------
    // L I F E C Y C L E   M E T H O D S
    //--------------------------------------

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry gives the label of the stored value, not the value itself.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not on this screen give null and fail the instanceof check, as do
        // preferences that are not lists.
        Preference preference = findPreference(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
