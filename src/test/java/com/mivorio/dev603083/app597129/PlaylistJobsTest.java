/*
 * Drives the episode list screen under Robolectric and checks what its playlist manager broadcasts
 * on each path: a first expansion when no playlist is saved, loading a saved one, expanding again
 * when the saved one is stale or unreadable, refreshing, and sharing an episode. setUp registers a
 * local receiver for the manager's five actions. The receiver records each broadcast in heard as
 * its action suffix plus any status, and the tests clear heard before each launch or refresh and
 * then compare it with the expected sequence. start() launches the launcher and pumps until rows
 * and a save appear. stop() destroys the screen so that the next start() reads the saved file
 * again. ageSavedPlaylist rewrites that file with an older expansion time so tests can land on
 * either side of the one-day limit.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The episode list's jobs: start, first start and later starts through the playlist manager,
 * refresh and share, with the manager's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Name of the saved playlist in the app's private files; savedPlaylist reads it and
     * ageSavedPlaylist overwrites it.
     */
    private static final String FILE = "Podcast34772_playlist.json";
    /**
     * Prefix of the manager's broadcast actions; the receiver cuts it off, so heard holds short
     * names such as PLAYLIST_SAVED.
     */
    private static final String BROADCAST = "com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.broadcast.";
    /**
     * One hour in milliseconds, 3,600,000; as a long it makes hours * HOUR a long product.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /**
     * Prefix of the manager's extras: STATUS on broadcasts, and the resource-id extras of the
     * expand intent.
     */
    private static final String EXTRA = "com.mivorio.dev603083.app597129.PlaylistManager.extra.";

    private AppHost host;
    /**
     * Kept so that tearDown can destroy whichever screen start() left open; stop() sets it back to
     * null so it is not destroyed twice.
     */
    private ActivityController<Activity> controller;
    private Podcast34772 list;
    /** The manager's broadcasts, as "ACTION" or "ACTION STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = AppHost.start();
        // The filter accepts all five manager actions, so an unexpected action still lands in
        // heard and fails the sequence checks.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so the default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, the action BROADCAST + "PLAYLIST_NOT_LOADED" with STATUS
                // "NOT_FOUND" is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND"; without a status
                // only the suffix is kept.
                heard.add(intent.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        host.stopAll();
    }

    private void start() throws Exception {
        // Cleared before the launch, so heard afterwards holds only this launch's broadcasts.
        heard.clear();
        controller = host.launchLauncher();
        list = (Podcast34772) controller.get();
        // Waits up to 10 s for three rows and a save; on timeout the failure message shows what
        // was heard.
        assertTrue(heard.toString(), host.pumpUntil(() -> rows().size() == 3 && heard.contains("PLAYLIST_SAVED"), 10_000));
    }

    private void stop() {
        // Destroying the screen makes the next start() build a new one that loads the playlist
        // again; the pump runs any work still queued.
        controller.pause().stop().destroy();
        controller = null;
        host.pump();
    }

    private RecyclerView recycler() {
        return (RecyclerView) list.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView recycler = recycler();
        // A missing recycler yields an empty list; only attached child views are read, so the
        // result holds the rows currently laid out.
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private Intent sent() {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // intent that was started.
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }

    private MenuItem refreshItem() {
        return shadowOf(list).getOptionsMenu().findItem(R.id.refresh);
    }

    private void refresh() {
        heard.clear();
        // The handler is called with a bare item carrying the refresh id; the real options-menu
        // item must then show its expanded action view, the spinner.
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        assertTrue(refreshItem().isActionViewExpanded());
    }

    @Test
    public void startWithoutPlaylistFileExpandsAndListsEveryEpisodeByTitle() throws Exception {
        start();

        assertEquals(Arrays.asList(list.getResources().getStringArray(R.array.Podcast34772_track_titles)), rows());
        // No saved playlist yet: the load reports NOT_FOUND and the list comes from the expansion.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(list.getFileStreamPath(FILE).exists());

        // Clicking the second row, index 1, must open the episode screen with TRACK_INDEX 1; the
        // default of -1 exposes a missing extra.
        recycler().getChildAt(1).performClick();
        Intent episode = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Podcast34772_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void laterStartsLoadTheSavedPlaylistUntilItIsADayOld() throws Exception {
        start();
        stop();
        // 23 hours is under a day, so the next start loads the saved list instead of expanding.
        long expanded = ageSavedPlaylist(23);

        start();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        stop();
        // Saving the loaded list again keeps the time it was expanded.
        assertEquals(expanded, savedPlaylist().timestamp);
        // 25 hours is over a day, so the next start reports STALE and expands again.
        ageSavedPlaylist(25);

        start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The newly saved expansion time must fall within the last minute.
        assertTrue(System.currentTimeMillis() - savedPlaylist().timestamp < 60_000);
    }

    private Playlist.PlaylistFile savedPlaylist() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        return file;
    }

    /** Dates the saved playlist's expansion the given hours back, and returns that time. */
    private long ageSavedPlaylist(int hours) throws Exception {
        Playlist saved = new Playlist(savedPlaylist(), host.app);
        saved.modified = System.currentTimeMillis() - hours * HOUR;
        // MODE_PRIVATE replaces the whole file instead of appending to it.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        return saved.modified;
    }

    @Test
    public void unreadablePlaylistFileIsExpandedAgain() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Valid JSON that is not a playlist, which makes the load fail with ERROR_LOADING.
            out.write("{\"not\": \"a playlist\"}".getBytes());
        }
        start();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void refreshExpandsAgainAndStopsTheSpinner() throws Exception {
        start();

        refresh();
        // refresh() cleared heard, so only the expansion and the save appear here.
        assertTrue(host.pumpUntil(() -> heard.contains("PLAYLIST_SAVED"), 10_000));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(3, rows().size());

        // The manager loses the playlist to expand: it reports ERROR_EXPANDING and the spinner stops.
        refresh();
        // The playlist is removed after the refresh request but before any pumping, so the queued
        // expansion finds nothing to expand.
        Podcast34772_PlaylistManager.setCurrentPlaylist(null);
        assertTrue(host.pumpUntil(() -> !heard.isEmpty(), 10_000));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard);
        assertFalse(refreshItem().isActionViewExpanded());
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        start();
        // Item 1 of the current playlist matches the second row, which gives the title and uri to
        // compare.
        AudioItem episode = Podcast34772_PlaylistManager.getCurrentPlaylist().getItem(1);

        // From the row's long-press menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // Builds the long-press menu of the second row; its header must be the episode's title.
        recycler().getChildAt(1).createContextMenu(menu);
        assertEquals(episode.title, menu.getHeaderTitle().toString());
        assertTrue(list.onContextItemSelected(item(menu, R.string.audio_context_menu_share)));
        // The shared text is the listening_to string filled with the title, a space and the uri.
        assertEquals(list.getString(R.string.listening_to, episode.title + " " + episode.uri),
                sent().getStringExtra(Intent.EXTRA_TEXT));

        // From the options menu, once the episode plays.
        list.onContextItemSelected(item(menu, R.string.audio_context_menu_stream));
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.pumpUntil(audio::isPlaying, 5_000));
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        String text = sent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(episode.title) && text.endsWith(episode.uri));
    }

    private MenuItem item(ContextMenuBuilder menu, int titleId) {
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares their characters; if two items
            // have the same title, the first one wins.
            if (list.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        // Fails the test with the missing item's title.
        throw new AssertionError("no " + list.getString(titleId));
    }

    @Test
    public void mismatchedTrackArraysExpandToAnEmptyList() {
        // An empty playlist is set first so the manager has a current playlist to fill.
        Podcast34772_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(host.app).build());
        Intent expand = new Intent("com.mivorio.dev603083.app597129.Podcast34772.PlaylistManager.action.EXPAND",
                null, host.app, Podcast34772_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast34772_track_files);
        // The titles come from the play-mode values instead of the episode titles, so they do not
        // pair up with the files; the manager still reports EXPANDED but leaves the playlist with
        // zero items.
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.play_mode_values);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast34772_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast34772_track_types);
        host.app.startService(expand);
        // Waits only for the first broadcast; the assertion then shows that no save followed the
        // expansion.
        assertTrue(host.pumpUntil(() -> !heard.isEmpty(), 10_000));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), heard);
        assertEquals(0, Podcast34772_PlaylistManager.getCurrentPlaylist().size());
    }
}
