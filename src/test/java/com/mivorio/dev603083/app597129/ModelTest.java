/*
 * Robolectric tests of Playlist and AudioItem on their own, with no host running. The first test
 * walks track navigation through each repeat mode, then through shuffle. The second saves a
 * playlist with PlaylistFile, loads it back, and sends an AudioItem through a Parcel, checking
 * that nothing is lost on either path. The helpers build items whose uri and title derive only
 * from a number, so items built twice from the same number compare alike.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The playlist rules that playback and the saved playlist rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /**
     * Robolectric's application context, used by the builders and for the private file the second
     * test writes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static AudioItem item(int n) {
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = "http://localhost:" + AppHost.PORT + "/episode" + n + ".mp3";
        builder.title = "Episode " + n;
        return builder.build();
    }

    /**
     * A playlist with id "list" holding episodes 1 to size.
     */
    private Playlist playlist(int size) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "list";
        builder.items = new ArrayList<>();
        for (int i = 1; i <= size; i++) {
            builder.items.add(item(i));
        }
        return builder.build();
    }

    @Test
    public void navigationFollowsRepeatAndShuffleModes() {
        Playlist playlist = playlist(3);
        // A new playlist has no current track (-1); index 3 of three items is out of range, so
        // selecting it fails and getItem returns null.
        assertEquals(-1, playlist.getCurrentIndex());
        assertFalse(playlist.selectTrack(3));
        assertNull(playlist.getItem(3));
        // indexOf is 0-based: episode 2 sits at index 1.
        assertEquals(1, playlist.indexOf(item(2).uri));

        // OFF: the ends stay put.
        assertFalse(playlist.previous());
        assertTrue(playlist.selectTrack(2));
        // At the last index an automatic next fails under OFF and the index stays 2.
        assertFalse(playlist.next(Playlist.SkipType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS: both ends wrap.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From index 2, next wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.next(Playlist.SkipType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: a track that ends plays again; the user still skips on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.selectTrack(0);
        // An automatic next repeats index 0, while a manual one moves on to 1.
        assertTrue(playlist.next(Playlist.SkipType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.SkipType.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        // SHUFFLE: always another valid track.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Over 30 manual skips, each shuffle pick differs from the track before and is a valid
        // index.
        for (int i = 0; i < 30; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.next(Playlist.SkipType.MANUAL));
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }

        // A one-item playlist with the same id "list" counts as the same, so sameness does not
        // depend on the items.
        assertTrue(playlist.isSamePlaylist(playlist(1)));
        assertFalse(playlist.isSamePlaylist(null));
    }

    @Test
    public void playlistFileAndParcelKeepEveryField() throws Exception {
        Playlist playlist = playlist(2);
        AudioItem full = new AudioItem("song.mp3", "Song", "About it", "Artist", "Album", "2020",
                "Mon, 01 Jun 2020 10:00:00 GMT", 95, AudioItem.ItemType.LIVE_STREAM);
        // The fully filled item is appended at index 2 and selected, so the current index is saved
        // as well.
        playlist.items.add(full);
        playlist.selectTrack(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.folder = "episodes";
        // try-with-resources closes the stream, so the whole file is written before it is loaded.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("saved", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "saved");
        Playlist loaded = new Playlist(file, context);
        // The file's timestamp carries the playlist's modified value.
        assertEquals(playlist.modified, file.timestamp);
        assertEquals(playlist.items, loaded.items);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Arrays.asList(playlist.id, playlist.name, playlist.folder, playlist.repeatMode, playlist.shuffleMode, playlist.activityClassName),
                Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.repeatMode, loaded.shuffleMode, loaded.activityClassName));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(full, 0);
        // The read position must go back to 0 after writing, or the read would start past the
        // data.
        parcel.setDataPosition(0);
        assertEquals(full, parcel.readParcelable(AudioItem.class.getClassLoader()));
        parcel.recycle();
    }
}
