/*
 * Robolectric tests of playback as a user drives it: the main list's row menu, transport buttons
 * and options menu, and the episode screen's buttons, seek bar and menu. Each test starts a fresh
 * host whose list auto-plays row 0, and the clock moves only through host.advance, so positions
 * and track endings are predictable. rowMenu, text and EPISODE2 are static and also used by
 * AudioServiceTest. Assertions read state from AudioService directly and from the screens' text
 * views.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev603083.app597129.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback jobs through the screens: the main list (which auto-plays the first episode on a
 * fresh launch), its row menu, transport buttons and options menu, and the episode screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {

    /**
     * Address of the second row's episode; a track fails to open when an exception is registered
     * for it.
     */
    static final String EPISODE2 = "http://localhost:" + AppHost.PORT + "/episode2.mp3";

    AppHost host;
    Podcast34772 list;
    AudioService audio;

    @Before
    public void launch() throws Exception {
        host = AppHost.start();
        list = (Podcast34772) host.launchLauncher().get();
        audio = host.service(AudioService.class);
    }

    @After
    public void stop() {
        host.stopAll();
    }

    /** Builds the row's context menu as a long press would and selects the item with that title. */
    static void rowMenu(AppHost host, Podcast34772 screen, int row, int titleId) {
        List<MenuItem> items = new ArrayList<>();
        // A dynamic proxy stands in for the menu: each four-argument add is taken as group, id,
        // order and a title resource id, and becomes a RoboMenuItem; any other call returns false
        // if it returns boolean and the proxy otherwise, so chained calls keep going.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args != null && args.length == 4) {
                        RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
                        item.setGroupId((Integer) args[0]);
                        item.setTitle(screen.getString((Integer) args[3]));
                        items.add(item);
                        return item;
                    }
                    return method.getReturnType() == boolean.class ? false : proxy;
                });
        // The screen fills the menu for a row index directly, with no row view needed, unlike
        // CacheJobsTest's helper.
        screen.onCreateItemContextMenu(menu, row);
        String title = screen.getString(titleId);
        // The first item with the wanted title is chosen; if none has it, the AssertionError names
        // the title and the row.
        MenuItem item = items.stream().filter(i -> title.contentEquals(i.getTitle())).findFirst()
                .orElseThrow(() -> new AssertionError(title + " not in the menu of row " + row));
        screen.onContextItemSelected(item);
        host.pump();
    }

    void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void streamFromTheRowMenuShowsTitleAndTime() {
        rowMenu(host, list, 1, R.string.audio_context_menu_stream);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(1, audio.currentTrack);
        assertTrue(audio.isStreaming());

        // Five seconds on the clock shows 0:05, and the title appears both on the list and on the
        // foreground notification.
        host.advance(5000);
        assertEquals("Episode 2: Around the Workshop", text(list, R.id.track_title));
        assertEquals("0:05", text(list, R.id.time_current));
        assertEquals("Episode 2: Around the Workshop", shadowOf(shadowOf(audio).getLastForegroundNotification())
                .getContentTitle().toString());
    }

    @Test
    public void transportButtonsAndRowMenu() {
        // Row 0 is already playing from launch, so three seconds in, pause and play must resume at
        // 3000 or later rather than restart.
        host.advance(3000);
        click(list, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getPlaybackState());
        click(list, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        assertTrue("resumed, not restarted", audio.getCurrentPosition() >= 3000);
        click(list, R.id.next);
        assertEquals(1, audio.currentTrack);
        click(list, R.id.prev);
        assertEquals(0, audio.currentTrack);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        click(list, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());
        // Stopping also ends the service's foreground state.
        assertTrue(shadowOf(audio).isForegroundStopped());

        rowMenu(host, list, 0, R.string.audio_context_menu_stream);
        host.advance(3000);
        rowMenu(host, list, 0, R.string.audio_context_menu_pause);
        assertEquals(PlaybackState.Paused, audio.getPlaybackState());
        rowMenu(host, list, 0, R.string.audio_context_menu_rewind);
        // Rewinding while paused sets the position back to exactly 0.
        assertEquals(0, audio.getCurrentPosition());
        rowMenu(host, list, 0, R.string.audio_context_menu_stop);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void repeatModesAtTheEndOfTheList() {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        // Row 2 is the last of the three; the asserts after each 121_000 advance rely on the track
        // ending within it.
        rowMenu(host, list, 2, R.string.audio_context_menu_stream);
        host.advance(121_000);
        assertEquals(2, audio.currentTrack);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());

        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        host.advance(121_000);
        assertEquals(0, audio.currentTrack);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        // The choice is kept in shared preferences under REPEAT_MODE as the enum name.
        assertEquals("ALL_TRACKS", list.getSharedPreferences("com.mivorio.dev603083.app597129.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        // From row 0 two nexts reach the last row; when it ends under OFF, playback stops there.
        click(list, R.id.next);
        click(list, R.id.next);
        host.advance(121_000);
        assertEquals(2, audio.currentTrack);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());

        // The repeat button goes on from the kept choice: OFF, then ONE_TRACK, then ALL_TRACKS.
        click(list, R.id.indicator_repeat);
        click(list, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void episodeScreenControls() throws Exception {
        // Auto-play is stopped first so the episode screen's play starts row 1 from a stopped
        // state.
        click(list, R.id.stop);
        list.onItemClick(1);
        host.pump();
        Activity episode = host.launchStarted();

        click(episode, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(1, audio.currentTrack);
        host.advance(3000);
        click(episode, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getPlaybackState());
        click(episode, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());

        SeekBar bar = episode.findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user would (fromUser true), asking for 60_000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60_000, true);
        host.pump();
        assertTrue(audio.getCurrentPosition() >= 60_000);

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.rewind));
        host.pump();
        // Rewind must bring the position under 1000, which allows for a little playback after the
        // jump.
        assertTrue(audio.getCurrentPosition() < 1000);
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());

        // A track change in another playlist leaves the shown episode alone.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(list);
        // Same items but a different id, so the service holds a playlist the screen does not show.
        builder.id = "another.podcast";
        builder.items = new ArrayList<>(audio.getPlaylist().items);
        Playlist other = builder.build();
        other.setCurrentIndex(1);
        audio.setPlaylist(other);
        // A NEXT action sent straight to the service moves the other playlist from index 1 to 2.
        host.app.startService(new Intent("com.mivorio.dev603083.app597129.audio.action.NEXT", null, host.app, AudioService.class));
        host.pump();
        assertEquals(2, other.getCurrentIndex());
        // The screen still shows row 1, "2 of 3", because the change happened in another playlist.
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheErrorAndStops() {
        // Robolectric's media player throws this IOException when the data source is set to
        // EPISODE2, so opening the track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE2), new IOException("unreadable"));
        rowMenu(host, list, 1, R.string.audio_context_menu_stream);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());
        // The failure shows as the title line, the error string formatted with the episode's
        // title, and playback ends stopped.
        assertEquals(list.getString(R.string.audio_error_playing, "Episode 2: Around the Workshop"),
                text(list, R.id.track_title));
    }
}
