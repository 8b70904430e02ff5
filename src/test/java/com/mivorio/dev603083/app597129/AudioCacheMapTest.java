package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules of the cache index that the download jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedIndexLoadsBackAndACancelledSaveKeepsTheOldFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.addItem("http://a/1.mp3", "/x/1.mp3");
        map.setDownloaded("http://a/1.mp3", true);
        map.setProgressStatus("http://a/1.mp3", 4200, CacheItem.CacheStatus.DOWNLOADED);
        // setStatus alone creates an entry, with no file path and not cached.
        map.setStatus("http://a/2.mp3", CacheItem.CacheStatus.CANCELLED);
        map.save(context, "index.dat", new CancelSignal());

        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        new AudioCacheMap().save(context, "index.dat", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "index.dat", new CancelSignal());
        assertTrue(loaded.isCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", loaded.getFilePath("http://a/1.mp3"));
        assertEquals(4200, loaded.getProgress("http://a/1.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus("http://a/1.mp3"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, loaded.getStatus("http://a/2.mp3"));
        assertFalse(loaded.isCached("http://a/2.mp3"));
        // An entry with a status but no progress reports -1.
        assertEquals(-1, loaded.getProgress("http://a/2.mp3"));
        // An unknown uri gives NONE, not null.
        assertEquals(CacheItem.CacheStatus.NONE, loaded.getStatus("http://a/3.mp3"));

        // A missing index file throws FileNotFoundException rather than loading as empty.
        try {
            new AudioCacheMap().load(context, "absent.dat", new CancelSignal());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void theLaunchersFirstSwitchKeepsTheEntriesGatheredBeforeItAndMergesTheLoadedOnes() throws Exception {
        AudioCacheMap stored = new AudioCacheMap();
        stored.setStatus("http://a/2.mp3", CacheItem.CacheStatus.CANCELLED);
        stored.save(context, "audio_cache.dat", new CancelSignal());
        AppHost host = AppHost.start();
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.QUEUED);

        // The list screen switches the service to audio_cache.dat when it binds.
        host.launchLauncher();
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getStatus("http://a/1.mp3"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus("http://a/2.mp3"));
        host.stopAll();
    }

    @Test
    public void mergeTakesNewerEntriesButKeepsCompleteDownloadsAndTellsTheListener() {
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.addItem("done", "/x/done.mp3");
        loaded.setDownloaded("done", true);
        loaded.setStatus("other", CacheItem.CacheStatus.QUEUED);

        AudioCacheMap recent = new AudioCacheMap();
        recent.setStatus("done", CacheItem.CacheStatus.PLAYING);
        recent.setStatus("other", CacheItem.CacheStatus.DOWNLOADING);
        recent.setProgress("other", 1500);

        List<String> changes = new ArrayList<>();
        loaded.statusListener = (file, status) -> changes.add(file + "=" + status);
        loaded.mergeFrom(recent);

        assertTrue(loaded.isCached("done"));
        assertEquals("/x/done.mp3", loaded.getFilePath("done"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, loaded.getStatus("other"));
        assertEquals(1500, loaded.getProgress("other"));
        // The merge must report each status it changes to the listener.
        assertTrue(changes.toString(), changes.contains("other=DOWNLOADING"));

        changes.clear();
        // Together these two calls must give exactly one notice.
        loaded.setStatus("other", CacheItem.CacheStatus.DOWNLOADING);
        loaded.setDownloaded("other", true);
        assertEquals(List.of("other=DOWNLOADING"), changes);
    }
}
