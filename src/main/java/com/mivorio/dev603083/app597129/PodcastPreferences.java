/*
 * Hosts the preferences screen. The activity inflates its layout, places
 * PodcastPreferencesFragment in the content container, and sets up the toolbar as the action bar
 * with an up button that closes the screen. The static getDefaultPlayMode reads the play mode that
 * the fragment's list stores under DEFAULT_PLAY_MODE.
 */
package com.mivorio.dev603083.app597129;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored; valueOf throws if the stored text is not a
     * PlayMode name.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            playMode = PlayMode.valueOf(sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        }

        return playMode;
    }

    //--------------------------------------
    // L I F E C Y C L E   M E T H O D S
    //--------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Display the fragment as the main content.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        // The toolbar becomes the action bar only if the layout contains one; otherwise whatever
        // action bar the theme provides is configured below.
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.show();
            supportActionBar.setDisplayShowCustomEnabled(false);
            supportActionBar.setDisplayShowTitleEnabled(true);

            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);

            supportActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    //---------------------------------------
    // M E N U
    //---------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up or home finishes the activity rather than navigating to a parent, and the event still
        // goes on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------
    // L I F E C Y C L E   M E T H O D S
    //--------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // AdLoader is told each time the activity stops.
        AdLoader.onActivityStopped(this);
    }
}
