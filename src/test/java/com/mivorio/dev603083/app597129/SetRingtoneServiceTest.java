/*
 * Starts SetRingtoneService for an episode served by the host's local server and checks the
 * result. The service must copy the file into a new MediaStore notification entry and make that
 * entry the default notification sound. A local receiver records the service's RINGTONE_SET and
 * ERROR broadcasts. The test pumps until one of them arrives, then checks the single insert's
 * columns, the copied bytes and the default sound's URI.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Setting an episode as the default notification sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's actions and its extras.
     */
    private static final String PREFIX = "com.mivorio.dev603083.app597129.SetRingtoneService.";
    /**
     * Path of the episode on the local server, also used to get the bytes the server sends for it.
     */
    private static final String PATH = "/episode2.mp3";

    private AppHost host;

    @Before
    public void setUp() {
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    @Test
    public void episodeBecomesTheDefaultSoundOfItsType() {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        // Listening for ERROR as well means a failure shows up in the broadcast list instead of as
        // a silent timeout.
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        // The episode points at the host's port; the null fields and 0 are left unset, and the
        // type is EPISODE.
        AudioItem episode = new AudioItem("http://localhost:" + AppHost.PORT + PATH, "Episode 2", "", "Host",
                null, null, null, 0, AudioItem.ItemType.EPISODE);
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", episode);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        // TYPE_NOTIFICATION selects the notification columns and the notification default that the
        // assertions check.
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // The host's MediaStore: its first entry, and where the copy written through it lands.
        ShadowContentResolver resolver = shadowOf(host.app.getContentResolver());
        // The URI of entry id 1, the entry the test expects the service's insert to produce.
        Uri sound = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes written through the resolver to that URI land in copy, so copy holds the file as
        // the service wrote it.
        resolver.registerOutputStream(sound, copy);

        host.app.startService(intent);
        // The host stops pumping when all is quiet; the copy runs on the service's own thread.
        long end = System.currentTimeMillis() + 20_000;
        // Calls pumpUntil in slices of at most 1 s until a broadcast arrives or 20 s have passed.
        while (broadcasts.isEmpty() && System.currentTimeMillis() < end) {
            host.pumpUntil(() -> !broadcasts.isEmpty(), 1_000);
        }

        // Exactly one broadcast, RINGTONE_SET, and no ERROR.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        // The entry goes in the notifications directory and is marked as a notification sound
        // only, not a ringtone.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(true, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(false, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The copy must equal, byte for byte, the 64 KiB body the server sends for this path.
        assertArrayEquals(AppHost.EpisodeServer.bytes(PATH, 64 * 1024), copy.toByteArray());
        // The default notification sound is now the inserted entry.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
