/*
 * Drives the app's screens the way a user would, starting from the episode list. The tests check
 * an episode's details, Up navigation, the current-track menu item, the navigation panel across
 * every listed screen, the stored default play mode, and the column count of
 * ColumnGridLayoutManager under different screen qualifiers. tapRow and navigate perform a tap and
 * return what it starts; host.launchStarted then opens the screen the last tap asked for. Each
 * test gets its own AppHost, which tearDown stops.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens' jobs, driven from the launcher screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = AppHost.start();

    @After
    public void tearDown() {
        host.stopAll();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Podcast34772 launchList() {
        Podcast34772 list = host.launch(Podcast34772.class).get();
        // Waits up to 5 s for three rows; the result is not asserted, so later lookups fail
        // instead if the rows are missing.
        host.pumpUntil(() -> ((RecyclerView) list.findViewById(R.id.recycler)).getChildCount() == 3, 5000);
        return list;
    }

    /** Taps the row of the list, as a user would, and opens the screen that the tap asks for. */
    private Podcast34772_Episode tapRow(Podcast34772 list, int position) throws Exception {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Looks the row up by adapter position rather than child index; the holder is null if that
        // position is not laid out.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        return (Podcast34772_Episode) host.launchStarted();
    }

    /** Picks an entry of the screen's navigation panel and returns the intent the pick starts. */
    private static Intent navigate(Activity from, int index) {
        ListView panel = (ListView) from.findViewById(R.id.navigation_list);
        // Clicks the entry at index, built fresh from the adapter, with index passed as both
        // position and id.
        panel.performItemClick(panel.getAdapter().getView(index, null, panel), index, index);
        // Returns the intent the click started, as the shadow recorded it.
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void tapOnEpisodeOpensItUpReturnsAndGotoCurrentTrackOpensThePlayingOne() throws Exception {
        Podcast34772 list = launchList();

        Podcast34772_Episode episode = tapRow(list, 1);
        assertEquals("Episode 2: Around the Workshop", text(episode, R.id.title_text));
        // The track text is the position plus one, then the count: row 1 of three gives "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertEquals("A walk through the tools and projects of the season.", text(episode, R.id.description_text));

        // Up goes back to the list already in the task, and closes the episode screen.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast34772.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Play the third episode, then ask the list for the current track.
        Podcast34772_Episode third = tapRow(list, 2);
        // Plays the third episode; the pump waits up to 5 s and the next line asserts the result
        // separately.
        third.findViewById(R.id.play).performClick();
        host.pumpUntil(() -> host.service(AudioService.class).isPlaying(), 5000);
        assertTrue(host.service(AudioService.class).isPlaying());

        // With episode 3 playing, the current-track item opens that episode's screen.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Podcast34772_Episode current = (Podcast34772_Episode) host.launchStarted();
        assertEquals("Episode 3: Questions and Answers", text(current, R.id.title_text));
        assertEquals("3 of 3", text(current, R.id.track_text));
    }

    @Test
    public void navigationPanelReachesEveryWebsiteScreenAndLeadsBackToTheList() throws Exception {
        Podcast34772 list = launchList();
        // Entry 0 is the list itself, so the loop visits entries 1 to 5 only.
        String[] screens = list.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(6, screens.length);
        assertEquals(0, ((ListView) list.findViewById(R.id.navigation_list)).getCheckedItemPosition());

        for (int i = 1; i < screens.length; i++) {
            Intent open = navigate(list, i);
            // Each entry is a class name relative to the package, joined to it with a dot.
            assertEquals(list.getPackageName() + "." + screens[i], open.getComponent().getClassName());
            // Launches the class named in the intent, using that intent, so the screen starts as
            // the panel asked.
            Activity website = host.launch(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).get();
            // The panel marks the screen shown.
            assertEquals(i, ((ListView) website.findViewById(R.id.navigation_list)).getCheckedItemPosition());

            // Entry 0 on any screen leads back to the list, with CLEAR_TOP set.
            Intent back = navigate(website, 0);
            assertEquals(Podcast34772.class.getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    @Test
    public void preferencesFromEitherMenuShowStoreAndReturnTheDefaultPlayMode() throws Exception {
        Podcast34772 list = launchList();
        Podcast34772_Episode episode = tapRow(list, 0);
        // From the episode screen only the start of PodcastPreferences is checked; the screen
        // opened here comes from the list's menu.
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.launchStarted();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet the summary shows Stream, and the stored mode reads as STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));

        // What the list dialog does when the user picks an entry.
        if (playMode.callChangeListener("DOWNLOAD_AND_PLAY")) {
            playMode.setValue("DOWNLOAD_AND_PLAY");
        }
        host.pump();
        assertEquals("Download, then play", playMode.getSummary().toString());
        // Read through the application rather than the preferences screen, so the choice is
        // visible outside that screen.
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
    }

    private static int spanCountOnThisScreen() {
        // A bare activity built after setQualifiers picks up the current screen, and the manager
        // starts with two spans.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        GridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        // Idling the main looper lets the layout pass run, and that pass is where the manager can
        // change its span count.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void columnGridTakesMoreColumnsOnALandscapeTabletAndKeepsTheCountOnAPhone() {
        // Upright the tablet is 800 wide, two columns of 400; across 1280, three come closest.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        assertEquals(3, spanCountOnThisScreen());
        // The phone has the same orientation but a smaller width, so the two columns passed in
        // stay.
        RuntimeEnvironment.setQualifiers("sw360dp-w640dp-h360dp-land");
        assertEquals(2, spanCountOnThisScreen());
    }
}
