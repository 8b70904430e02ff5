package com.mivorio.dev603083.app597129;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Contains implementation of the preferences.
 */

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    //-----------------------------------
    // F R A G M E N T
    //-----------------------------------

    @Override
    public final void a() {
        // The preference manager is created in super.onCreate; running earlier has nothing to
        // inflate into.
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        boolean rval;
        // The old screen is detached only when a different one is installed.
        if (screen != manager.c) {
            rval = true;
            if (manager.c != null) {
                manager.c.l();
            }

            manager.c = screen;
        } else {
            rval = false;
        }

        if (rval && screen != null) {
            b = true;
            // Posts message 1 once; hasMessages prevents queuing duplicates.
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // Cached for onResume, which assumes the key exists in the inflated screen.
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
    }

    //--------------------------------------
    // L I F E C Y C L E   M E T H O D S
    //--------------------------------------

    @Override
    public void onPause() {
        super.onPause();

        // Unregistered on pause to match the registration in onResume and avoid callbacks while
        // hidden.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the shown summary on each resume since changes made while paused were not
        // observed.
        playModePreference.a((CharSequence)(playModePreference.f().toString()));

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = a(key);
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // Any list preference that changes gets its summary refreshed with its current entry.
            listPreference.a(listPreference.f());
        }
    }
}
