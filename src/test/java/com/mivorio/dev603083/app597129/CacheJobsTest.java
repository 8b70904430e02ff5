/*
 * Robolectric tests of the audio cache's download jobs, driven through the episode list's real
 * long-press menu and checked against files on disk, row status text, toasts and the service's
 * foreground state. menu builds the row's context menu with ContextMenuBuilder, and choose picks
 * an item by its title, selects it and pumps the main thread. download adds a wait until the cache
 * reports the episode stored. host, controller and list are replaced in setUp, and also partway
 * through the restart test, so the helpers always read the current fields. The tests use rows 1
 * and 2, so their views must be laid out after launch.
 */
package com.mivorio.dev603083.app597129;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download jobs of the audio cache, driven from the episode list's row menu against the host's
 * local episode server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /** The second row: a fresh launch plays the first one. */
    private static final int ROW = 1;
    private static final String PATH = "/episode2.mp3";
    /**
     * Address of the second row's episode on the host's local episode server; the cache is keyed
     * by this string.
     */
    private static final String URI = "http://localhost:" + AppHost.PORT + PATH;

    private AppHost host;
    private ActivityController<Activity> controller;
    private Podcast34772 list;

    @Before
    public void setUp() throws Exception {
        // Downloads go to public external storage, so storage is marked mounted before launch; the
        // storage test unmounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = AppHost.start();
        controller = host.launchLauncher();
        list = (Podcast34772) controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the slow answers the cancel test sets up before the host and its services stop.
        host.server.setChunkDelay(0);
        host.stopAll();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out, which would fail in the
        // callers.
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private String rowStatus(int index) {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    /** The row's long-press menu. */
    private ContextMenuBuilder menu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // View.createContextMenu fills the builder as a long press would, through the row's own
        // menu code.
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<String> rowMenu(int index) {
        ContextMenuBuilder menu = menu(index);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(int index, int titleId) {
        ContextMenuBuilder menu = menu(index);
        MenuItem chosen = null;
        // The loop has no break, so if two items share a title, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(list.getString(titleId))) {
                chosen = menu.getItem(i);
            }
        }
        // On failure the message lists the titles the menu did offer.
        assertNotNull("row menu lacks " + list.getString(titleId) + ": " + rowMenu(index), chosen);
        assertTrue(list.onContextItemSelected(chosen));
        // Runs the work that the selection queued on the main thread before the caller checks
        // anything.
        host.pump();
    }

    private String status(CacheItem.CacheStatus status) {
        return status.getMessage(list);
    }

    private File download(int titleId) {
        choose(ROW, titleId);
        // Waits up to 10_000 for the cache to report the file stored, then pumps once more so that
        // UI updates posted at completion have run.
        assertTrue(host.pumpUntil(() -> cache().isCached(URI), 10_000));
        host.pump();
        return new File(cache().getFilePath(URI));
    }

    @Test
    public void downloadFromRowMenu() throws Exception {
        File file = download(R.string.audio_context_menu_download);

        // The file lands in the public Podcasts directory, not in app-private storage.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        // The saved bytes must equal what the episode server serves for PATH.
        assertArrayEquals(AppHost.EpisodeServer.bytes(PATH, 64 * 1024), Files.readAllBytes(file.toPath()));
        assertEquals(status(CacheItem.CacheStatus.DOWNLOADED), rowStatus(ROW));
        // Once downloaded, the row menu offers play and delete and no longer offers download.
        List<String> menu = rowMenu(ROW);
        assertTrue(menu.toString(), menu.contains(list.getString(R.string.audio_context_menu_play)));
        assertTrue(menu.toString(), menu.contains(list.getString(R.string.audio_context_menu_delete)));
        assertFalse(menu.toString(), menu.contains(list.getString(R.string.audio_context_menu_download)));

        row(ROW).performClick();
        host.pump();
        // Clicking the row starts the episode screen; launchStarted fetches the activity that
        // click started.
        Activity episode = host.launchStarted();
        host.pump();
        assertEquals(status(CacheItem.CacheStatus.DOWNLOADED),
                ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        // Asking again for a file in the cache takes the notification away at once.
        assertTrue(cache().download(URI, false, false, null));
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        download(R.string.audio_context_menu_download_and_play);
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.pumpUntil(audio::isPlaying, 5_000));
        assertEquals(URI, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndALaterOneCompletes() throws Exception {
        // A 100 delay between chunks keeps the first download running long enough to be cancelled
        // midway.
        host.server.setChunkDelay(100);
        choose(ROW, R.string.audio_context_menu_download);
        assertTrue(host.pumpUntil(() -> cache().getStatus(URI) == CacheItem.CacheStatus.DOWNLOADING, 5_000));
        File file = new File(cache().getFilePath(URI));
        // Cancelling is held back until the partial file exists, so the test covers removal of a
        // partly written file.
        assertTrue(host.pumpUntil(file::exists, 5_000));
        String queued = URI.replace(PATH, "/episode3.mp3");
        // A second download, on the next row, is requested while the first is still running.
        choose(ROW + 1, R.string.audio_context_menu_download);

        choose(ROW, R.string.audio_context_menu_cancel_download);
        // The rest of the answer comes slowly; then the partial file goes.
        assertTrue(host.pumpUntil(() -> !file.exists(), 30_000));
        host.pump();

        // A cancelled download is not cached, and its status stays CANCELLED rather than returning
        // to NONE.
        assertFalse(cache().isCached(URI));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getStatus(URI));
        assertEquals(status(CacheItem.CacheStatus.CANCELLED), rowStatus(ROW));
        // The queued download goes on, still with its notification, which goes when it ends.
        assertFalse(shadowOf(cache()).isForegroundStopped());
        assertTrue(host.pumpUntil(() -> cache().isCached(queued), 10_000));
        host.pump();
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // With normal speed back, the same row downloads again in full, so a cancelled entry does
        // not block a new download.
        host.server.setChunkDelay(0);
        assertArrayEquals(AppHost.EpisodeServer.bytes(PATH, 64 * 1024),
                Files.readAllBytes(download(R.string.audio_context_menu_download).toPath()));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        File file = download(R.string.audio_context_menu_download);
        assertTrue(file.exists());

        choose(ROW, R.string.audio_context_menu_delete);
        // Deletion is finished only when both the file and the cache entry are gone.
        assertTrue(host.pumpUntil(() -> !file.exists() && !cache().isCached(URI), 5_000));
        host.pump();
        assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        // After deletion the row offers download again.
        assertTrue(rowMenu(ROW).contains(list.getString(R.string.audio_context_menu_download)));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStillClearsTheFile() throws Exception {
        File file = download(R.string.audio_context_menu_download);
        // The service is stopped right after the delete is requested; the file must still
        // disappear afterwards.
        assertTrue(cache().deleteCachedFile(URI));
        host.stopAll();
        assertTrue(host.pumpUntil(() -> !file.exists(), 5_000));
        host.pump();
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        download(R.string.audio_context_menu_download);
        // The index file is deleted first, so its reappearance shows that the first save has
        // written.
        File index = list.getFileStreamPath("audio_cache.dat");
        assertTrue(index.delete());
        cache().setStatus(URI, CacheItem.CacheStatus.STOPPED);
        AudioCacheService.requestSaveCache(list, cache());
        // Starts the saver, but leaves its result waiting on the main thread.
        host.pumpUntil(() -> true, 1_000);
        // Waits up to 500 × 10 = 5,000 ms for the first save to write, then 200 more, before the
        // status is changed behind it.
        for (int i = 0; i < 500 && !index.exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200);
        // This change comes after the first save has written, so only the second request can put
        // PAUSED on disk.
        cache().setStatus(URI, CacheItem.CacheStatus.PAUSED);
        host.pump();

        AudioCacheService.requestSaveCache(list, cache());
        host.pump();
        // The index is read back through a fresh AudioCacheMap, apart from the service, so the
        // check sees only what is on disk.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(list, "audio_cache.dat", new CancelSignal());
        assertEquals(CacheItem.CacheStatus.PAUSED, saved.getStatus(URI));
    }

    @Test
    public void cacheIndexSurvivesARestart() throws Exception {
        File file = download(R.string.audio_context_menu_download);
        // The screen is taken through pause, stop and destroy before the services stop, and the
        // index file must exist on disk afterwards.
        controller.pause().stop().destroy();
        host.pump();
        host.stopAll();
        assertTrue(list.getFileStreamPath("audio_cache.dat").exists());

        // A new process: the index lives on only in the app's files.
        host = AppHost.start();
        controller = host.launchLauncher();
        list = (Podcast34772) controller.get();
        // The new host's cache must report the episode stored again, from the index file alone.
        assertTrue(host.pumpUntil(() -> cache().isCached(URI), 5_000));
        host.pump();

        assertTrue(file.exists());
        assertEquals(status(CacheItem.CacheStatus.DOWNLOADED), rowStatus(ROW));
        assertTrue(rowMenu(ROW).contains(list.getString(R.string.audio_context_menu_delete)));
    }

    @Test
    public void unacceptableAnswersGiveAnErrorAndNoFile() throws Exception {
        String html = "<html>Not here</html>";
        // A 200 answer with an HTML content type must be refused: ERROR status, a toast naming the
        // content type, and no file left behind.
        host.server.respond(PATH, 200, "text/html; charset=utf-8", html.getBytes());
        choose(ROW, R.string.audio_context_menu_download);
        assertTrue(host.pumpUntil(() -> cache().getStatus(URI) == CacheItem.CacheStatus.ERROR, 5_000));
        host.pump();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast != null && toast.toLowerCase().contains("content-type"));
        assertEquals(status(CacheItem.CacheStatus.ERROR), rowStatus(ROW));
        assertFalse(new File(cache().getFilePath(URI)).exists());

        // An empty 404 answer gives a toast containing the code; the toast is reset first so the
        // wait below sees only the new one.
        host.server.respond(PATH, 404, "text/plain", new byte[0]);
        ShadowToast.reset();
        choose(ROW, R.string.audio_context_menu_download);
        assertTrue(host.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5_000));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getStatus(URI));
        assertFalse(cache().isCached(URI));
        assertFalse(new File(cache().getFilePath(URI)).exists());
    }

    @Test
    public void noExternalStorageGivesTheStorageMessage() throws Exception {
        // With download-and-play as the default, the episode screen's play button asks for a
        // download, which needs external storage.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        row(ROW).performClick();
        host.pump();
        Activity episode = host.launchStarted();

        episode.findViewById(R.id.play).performClick();
        host.pump();

        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        // Without storage no job is recorded, the status stays NONE and the server gets no
        // request.
        assertEquals(CacheItem.CacheStatus.NONE, cache().getStatus(URI));
        assertTrue(host.server.requests().isEmpty());
    }
}
