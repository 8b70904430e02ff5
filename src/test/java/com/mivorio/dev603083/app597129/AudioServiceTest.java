/*
 * Robolectric tests of how AudioService starts a track: from the progress kept by
 * AudioCacheService, and from a PLAY pending intent that arrives while the service holds no
 * playlist. Each test starts a fresh AppHost and episode list, then stops row 0 through its row
 * menu, so both tests begin with playback stopped. stopAll in the teardown ends everything the
 * host started. The row-menu helper and the EPISODE2 address are shared with PlaybackJobsTest.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev603083.app597129.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules under the playback jobs: where a track starts, and a PLAY that finds no playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    AppHost host;
    Podcast34772 list;
    AudioService audio;

    @Before
    public void launch() throws Exception {
        host = AppHost.start();
        list = (Podcast34772) host.launchLauncher().get();
        audio = host.service(AudioService.class);
        // Choosing stop on row 0 halts the episode that a fresh launch plays, so each test starts
        // from Stopped.
        PlaybackJobsTest.rowMenu(host, list, 0, R.string.audio_context_menu_stop);
    }

    @After
    public void stop() {
        host.stopAll();
    }

    @Test
    public void aTrackStartsFromItsStoredProgress() {
        // The progress is stored before streaming starts, in the same units as getCurrentPosition,
        // so the >= 30_000 check shows playback began at the kept point rather than at zero.
        host.service(AudioCacheService.class).setProgress(PlaybackJobsTest.EPISODE2, 30_000);
        PlaybackJobsTest.rowMenu(host, list, 1, R.string.audio_context_menu_stream);
        assertEquals(PlaybackState.Playing, audio.getPlaybackState());
        assertTrue(audio.getCurrentPosition() >= 30_000);
    }

    static IntentFilter filter() {
        // Only local broadcasts with this action and a matching category reach the receiver
        // registered below.
        IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app597129.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void withoutItsPlaylistAPlayReloadsItOrReportsTheError() throws Exception {
        List<String> errors = new ArrayList<>();
        // Collects the message extra of every error broadcast, so the test can check there were
        // none, and then exactly one.
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE"));
            }
        }, filter());
        // The playlist is kept before it is cleared, both for building the pending intents and for
        // comparing with the one the service reloads.
        Playlist playlist = audio.getPlaylist();

        // As after a restart of the service: a download-and-play intent arrives with no playlist
        audio.setPlaylist(null);
        // RequestCodes.next gives each pending intent its own request code, so the later send does
        // not reuse this PendingIntent, since Android ignores extras when it matches pending
        // intents.
        Podcast34772.createPlayPendingIntent(list, playlist, 2, "Episode 3", RequestCodes.next()).send();
        // pumpUntil returns false if playback has not started within the 10_000 limit.
        assertTrue(host.pumpUntil(audio::isPlaying, 10_000));
        assertTrue(playlist.isSamePlaylist(audio.getPlaylist()));
        assertEquals(2, audio.currentTrack);
        assertTrue(errors.isEmpty());

        PlaybackJobsTest.rowMenu(host, list, 2, R.string.audio_context_menu_stop);
        audio.setPlaylist(null);
        // With the saved playlist file gone there is nothing to reload from, so this PLAY has to
        // take the error path.
        list.deleteFile("Podcast34772_playlist.json");
        Podcast34772.createPlayPendingIntent(list, playlist, 1, "Episode 2", RequestCodes.next()).send();
        host.pump();
        // Exactly one message is expected, the loading error, and playback ends stopped.
        assertEquals(List.of(list.getString(R.string.audio_error_loading_playlist)), errors);
        assertEquals(PlaybackState.Stopped, audio.getPlaybackState());
    }
}
