/*
 * Keeps one active audio cache map in a service and runs the saving, loading, merging and
 * downloading of cache files through helper services, with every reply coming back as a local
 * broadcast. Requests arrive through the bound AudioCacheApi methods or through start intents.
 * Each helper's reply reaches one of four receivers. These match the reply against shared state:
 * savingFile, loadingFile, currentFile, the downloading key set and the activeDownloads counter.
 * The last two decide when the service leaves the foreground. Maps are also kept in a static
 * registry keyed by file name, shared with the helpers. onCreate must run before any broadcast is
 * sent, because it sets up the broadcaster and registers the receivers.
 */
package com.mivorio.dev603083.app597129;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active map lives in cache, and each query or update method passes through to it. When cache
 * is null, each one returns a neutral default instead.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    private AudioCacheSaverReceiver saverReceiver;  // Receives broadcasts from the cache saver service
    private FileDownloaderReceiver downloaderReceiver;  // Receives broadcasts from the file downloader
    private AudioCacheLoaderReceiver loaderReceiver;  // Receives broadcasts from the cache loader service
    private AudioCacheUpdaterReceiver updaterReceiver;  // Receives broadcasts from the cache updater service

    /**
     * Obtained in onCreate and used only to repost the download notification with new progress
     * under the same id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. Because of that, the foreground
     * notification and the progress updates edit one notification rather than stacking new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file whose save is running, or "" when none is running. It is null until
     * onCreate sets it. startSaver uses it to refuse a second save of the same name, and the saver
     * receiver uses it to ignore replies about other files.
     */
    private String savingFile;
    /**
     * Name of the file with a normal (non-merge) load in progress, or "" when none. startLoader
     * uses it to skip duplicate loads, and the loader receiver matches CANCELLED and ERROR replies
     * against it.
     */
    private String loadingFile;
    /**
     * Name under which the live cache is saved and tagged on downloads. An empty value means no
     * cache has been chosen yet, which makes switchFile merge the live entries into the first file
     * selected.
     */
    private String currentFile = "";
    /**
     * A load waiting for the current save to end. Each saver reply starts it and then clears it;
     * startLoader and a matching LOADED reply also clear it.
     */
    private String pendingFile = "";

    /**
     * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
     * none of them can be used before onCreate.
     */
    LocalBroadcastManager broadcaster;

    private long lastChangeTime;  // The time (in ms) of the most recent change to the cache
    private long lastSaveTime;  // The start time (in ms) of the most recent successful cache save
    private long saveStartTime;  // The time (in ms) at which the running save was started

    /**
     * Keys whose download slot is still held. The set is created on the first add and reset to
     * null once emptied, so isDownloading checks for null first.
     */
    private Set<String> downloading;
    /**
     * Number of download() calls whose slot has not been released by finishDownload. While it is
     * above zero the service stays in the foreground.
     */
    private int activeDownloads;

    /**
     * Handles the three saver replies. Each acts only when the named file equals savingFile. Each
     * then clears savingFile and starts the pending load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // A reply for another name, or a late one for a save that has already been
                // replaced, is dropped. For example, if savingFile is "a", a SAVED reply for "b"
                // changes nothing.
                if ((savedFile == null) || !savedFile.equals(savingFile))
                    return;

                // Broadcast the fact that we saved this file
                // A change made while the save ran is later than its start, so it stays unsaved.
                lastSaveTime = saveStartTime;
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FILENAME", savedFile);
                broadcaster.sendBroadcast(broadcastIntent);

                // Clearing the guard lets the next startSaver for this same name go ahead.
                savingFile = "";
                // A pending load is started only after the save has ended. The CANCELLED and ERROR
                // branches below repeat the same hand-off.
                if ((pendingFile != null) && !pendingFile.isEmpty()) {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // Same name filter as for SAVED. A cancel for a save that is no longer tracked is
                // ignored.
                if ((cancelledFile == null) || !cancelledFile.equals(savingFile))
                    return;
                // Broadcast the fact that this file was cancelled
                broadcastCancelled(cancelledFile);
                savingFile = "";
                if ((pendingFile != null) && !pendingFile.isEmpty()) {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // Same name filter again. A generic error is broadcast without naming the file.
                if ((errorFile == null) || !errorFile.equals(savingFile))
                    return;
                // Broadcast the fact that we encountered an error
                broadcastError();
                savingFile = "";
                if ((pendingFile != null) && !pendingFile.isEmpty()) {
                    startLoader(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Handles loader replies. The MERGE_AND_DELETE extra separates two modes. Merge loads, started
     * by loadAndMerge, are not matched against loadingFile. Normal loads are accepted only for the
     * current or the loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // A LOADED reply without a file name cannot be routed, so it is dropped.
                if ((loadedFile == null) || loadedFile.isEmpty())
                    return;

                // Broadcast the fact that this file was loaded
                if (intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.MERGE_AND_DELETE", false)) {
                    // This is a request to merge this cache into the current one
                    if (mergeAndDelete(loadedFile)) {
                        // Stamping the change time makes hasChanges true, so the next save writes
                        // the merged result to disk.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                    }
                } else {
                    // A load that finishes after the user has switched to another file is dropped
                    // here.
                    if (!loadedFile.equals(currentFile))
                        return;

                    // This is the current file - simply switch to it
                    selectCache(loadedFile, true);
                    if (loadedFile.equals(pendingFile))
                        pendingFile = "";
                    // The switch counts as a change, so the merged map is saved on the next
                    // saveCache.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(loadedFile);
                    // Clearing the guard lets the same file be loaded again later.
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // Only a cancel for the tracked load is reported. Cancels for earlier loads are
                // ignored.
                if ((cancelledFile == null) || !cancelledFile.equals(loadingFile))
                    return;
                // Broadcast the fact that this file was cancelled
                broadcastCancelled(cancelledFile);
                loadingFile = "";
            } else if ("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String missingFile = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // In merge mode, a missing file is only recorded, so that loadAndMerge will skip
                // this name from now on. Nothing is broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.MERGE_AND_DELETE", false)) {
                     // This was not found, so there is nothing we can do about it (just save the fact that it was not found)
                    markNotFound(AudioCacheService.this, missingFile);
                } else {
                     // In normal mode, the missing file is reported as a generic error, but only
                     // when it is the tracked load.
                     if ((missingFile == null) || !missingFile.equals(loadingFile))
                         return;
                     // Broadcast the fact that we encountered an error
                     broadcastError();
                     loadingFile = "";
                }
            } else if ("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
                // Errors from merge loads are dropped without any broadcast. Normal-mode errors
                // are reported only for the tracked load.
                if (!intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.MERGE_AND_DELETE", false)) {
                    if ((errorFile == null) || !errorFile.equals(loadingFile))
                        return;
                    // Broadcast the fact that we encountered an error
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Extra status listener, called after each STATUS_CHANGE broadcast in statusListener. When it
     * is null, only the broadcast happens.
     */
    private StatusListener listener;

    /**
     * Asks for a save when there are unsaved changes. With a live instance it calls saveCache
     * directly, which checks hasChanges. Otherwise it starts the service with SAVE_CACHE and
     * ONLY_IF_CHANGED, which makes onStartCommand apply the same check. A null context does
     * nothing.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if (context == null)
            return;
        if (service != null)
            service.saveCache();
        else {
            Intent intent = new Intent("com.mivorio.dev603083.app597129.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev603083.app597129.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which writes finished downloads into caches that
     * were not current. A reply without a key is dropped. SAVED runs the autoplay intent and
     * broadcasts DOWNLOADED. All three actions release the download slot if the key is still
     * tracked.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.KEY");
                if ((key == null) || key.isEmpty())
                    return;
                String path = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.PATH");
                // Autoplay is sent before the DOWNLOADED broadcast. A PendingIntent that has
                // already been cancelled is skipped.
                if (intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent =  intent.getParcelableExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }

                // The slot may already have been released by the downloader receiver. That happens
                // when the live cache held the key, in which case it calls forgetDownload and
                // finishDownload before starting the updater. The tracked check keeps
                // activeDownloads from being decremented twice for one download.
                if (isDownloading(key)) {
                    forgetDownload(key);
                    // Broadcast the fact that we downloaded this file
                    broadcastDownloaded(key, path);
                    finishDownload();

                } else {
                    // Broadcast the fact that we downloaded this file
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.KEY");
                if ((key == null) || key.isEmpty())
                    return;
                // Cancelled or failed updates broadcast nothing here and only release a
                // still-tracked slot.
                if (isDownloading(key)) {
                    forgetDownload(key);
                    finishDownload();
                }
            } else if ("com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.KEY");
                if ((key == null) || key.isEmpty())
                    return;
                if (isDownloading(key)) {
                    forgetDownload(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Hands a finished download to AudioCacheUpdater so that the cache named cacheFileName records
     * it. If any of the three strings is null or empty, nothing starts. The downloader's original
     * extras, such as autoplay and its PendingIntent, are copied first. The three values are then
     * written over them, so they always win.
     */
    private void startUpdater(String cacheFileName, String key, String path, Intent originalIntent) {
        if ((cacheFileName == null) || cacheFileName.isEmpty())
            return;

        if ((key == null) || key.isEmpty())
            return;

        if ((path == null) || path.isEmpty())
            return;

        Intent intent = new Intent("com.mivorio.dev603083.app597129.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev603083.app597129.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.KEY", key);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.PATH", path);
        // The updater is started as a foreground service. When the service is started this way,
        // Android requires it to call startForeground soon after.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Static registry from file name to map, so one map can be shared by every service instance
     * and by the helpers. It is created lazily as a ConcurrentHashMap and is null until the first
     * registerCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Stores a map under a name, replacing any earlier entry. Passing a null map removes the name.
     * A null or empty name is ignored.
     */
    static public void registerCache(String file, AudioCacheMap cache) {
        if (file == null)
            return;
        if (file.length() <= 0)
            return;

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
            if (caches == null)
                return;
        }
        if (cache != null)
            caches.put(file, cache);
        else
            caches.remove(file);
    }

    /**
     * Saves the live cache under currentFile only when there are changes since the last successful
     * save. startSaver ignores the call when currentFile is empty or cache is null.
     */
    private void saveCache() {
        if (hasChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file should not be
     * loaded for merging again. The key is "notfound_" plus the name, the same key that
     * loadAndMerge reads. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if ((file == null) || file.isEmpty())
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        String prefKey = "notfound_" + file;
        editor.putBoolean(prefKey, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for one file. The intent carries only the file name, so the map is
     * put into the static registry under that name first. A save already running for the same name
     * makes the call a no-op.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file == null)
            return;
        if (file.isEmpty())
            return;
        if (cache == null)
            return;

        if (file.equals(savingFile))
            // We're already saving this file
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // Register this cache under the file name
        registerCache(file, cache);

        // Now start the AudioCacheSaver service
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FILENAME", file);
        savingFile = file;
        // The start time is stored, not the finish time. The SAVED reply copies it to
        // lastSaveTime, so a change made while the save runs still counts as unsaved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes file the current cache. If no map is registered under that name, a load is started,
     * and the current map (with merge set) or a new empty map stands in for it until the loaded
     * result is merged in by the loader receiver.
     */
    private void selectCache(String file, boolean merge) {
        AudioCacheMap newCache = getCache(file);
        if (newCache == null) {
            // We haven't got a cache with this name
            if (!merge || (cache == null))
                cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(file, cache);
            startLoader(file);
        } else {
            // A map taken from the registry may not have this service's listeners yet, so they are
            // attached before it becomes the live map.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (merge && (cache != null) && (newCache != cache)) {
                // Merge the previous entries into the new cache
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // currentFile changes in both branches, even while a load for this file is still running
        // in the background.
        currentFile = file;
    }

    /**
     * Example: a change at 1000, a save started at 2000 and a change at 2500. When SAVED arrives,
     * lastSaveTime becomes 2000, so this returns true because 2500 is greater than 2000. Before
     * any change, both values are 0 and it returns false.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Adopts the map that a merge load registered under key as the live map. The old live entries
     * are merged into it, and it is registered under currentFile. The key's file is then deleted,
     * the name is marked not found and dropped from the registry. Returns false for an empty key,
     * for the current file, or when nothing is registered under key.
     */
    private boolean mergeAndDelete(String key) {
        if (key == null)
            return false;
        if (key.length() <= 0)
            return false;
        if (key.equals(currentFile))
            return false;
        AudioCacheMap oldCache = getCache(key);
        if (oldCache == null) {
            return false;
        }
        if (oldCache != null) {
            oldCache.deleteListener = deleteListener;
            oldCache.statusListener = statusListener;
            // Merge any existing items into the existing cache
            if ((oldCache != cache) && (cache != null))
                oldCache.mergeFrom(cache);
            cache = oldCache;
            registerCache(currentFile, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // loaded cache file is expected to live.
        File cacheFile = getFileStreamPath(key);
        String cacheFilePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // The delete runs as a separate task, so this method returns true before the file is
            // gone. Only a failure is reported, as an error broadcast carrying the path.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (!success) {
                        // Broadcast this error
                        broadcastErrorMessage(cacheFilePath, getString(R.string.unable_to_delete_file, cacheFilePath));
                    }
                }
            });
            task.execute(cacheFilePath);
        }
        // Remember this file so that it is not loaded and merged again
        markNotFound(this, key);
        // Once removed from the registry, getCache(key) returns null. A repeated merge reply for
        // the same key therefore returns false.
        if ((key != null) && (key.length() > 0)) {
            if (caches != null)
                caches.remove(key);
        }
        return true;
    }

    /**
     * Creates the builder once, on the "audio_cache" channel that onCreate sets up on Android O
     * and later. It is ongoing, alerts only once and hides the timestamp, so progress updates
     * refresh it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the map registered under file. It returns null for a null or empty name, for an
     * unknown name, or before anything has been registered.
     */
    static public AudioCacheMap getCache(String file) {
        if (file == null)
            return null;
        if (file.length() <= 0)
            return null;
        if (caches == null)
            return null;
        return caches.get(file);
    }

    /**
     * Removes the key from the tracked set and drops the set once it is empty. Removing a key that
     * is not tracked changes nothing.
     */
    private void forgetDownload(String key) {
        if (downloading != null) {
            downloading.remove(key);
            if (downloading.isEmpty())
                downloading = null;
        }
    }

    /**
     * Releases one download slot. The counter is clamped at 0, so an extra call cannot leave it
     * negative. Example: with two downloads running, the first call goes from 2 to 1 and does
     * nothing else. The second goes to 0, saves any changes and calls stopForeground(true), which
     * also removes the notification.
     */
    private void finishDownload() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveCache();
            stopForeground(true);
        }

    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. For
     * example, "/data/audio/song.mp3" gives "song.mp3", and null gives "".
     */
    private static String baseName(String filename) {
        if (filename == null)
            return "";
        int pos = filename.lastIndexOf('/');
        if (pos < 0)
            pos = filename.lastIndexOf('\\');
        if (pos >= 0)
            return filename.substring(pos + 1);
        return filename;
    }

    /**
     * Saves the live map under the given name whether or not it has changed. startSaver ignores
     * the call for an empty name, or when that name is already being saved.
     */
    private void saveCurrentFile(String file) {
        startSaver(file, cache);
    }

    /**
     * Attached to each map the service creates or adopts. It turns each file-delete result into a
     * DELETED broadcast or an ERROR broadcast with a message that includes the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String file, String path, boolean success) {
            if (!success)
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            else
                broadcastDeleted(file, path);
        }
    };
    /**
     * The live map. It must be declared after deleteListener, because Java runs field initializers
     * in order, so an earlier field would pass a null listener. onDestroy sets it to null, which
     * is why each accessor checks it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Creates the set on first use. Adding a key that is already there has no effect.
     */
    private void trackDownload(String key) {
        if (downloading == null)
            downloading = new ArraySet<>();
        downloading.add(key);
    }

    /**
     * Returns -1 when there is no live map.
     */
    @Override
    public final int getProgress(String file) {
        if (cache != null)
            return cache.getProgress(file);
        return -1;
    }

    /**
     * Sends a generic ERROR with an empty FILE extra and no message. The callers use it when no
     * detail is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    public final void setProgress(String file, int progress) {
        if (cache != null)
            cache.setProgress(file, progress);
    }

    public final void setProgressStatus(String file, int progress, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setProgressStatus(file, progress, status);
    }

    public final void setStatus(String file, CacheItem.CacheStatus status) {
        if (cache != null)
            cache.setStatus(file, status);
    }

    /**
     * Reports a finished download with the source URI and the local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Download a file, optionally playing it as soon as it has been downloaded
     *
     * @param file - the URL of the file to be downloaded
     * @param autoplay - whether to play the file once it has been downloaded
     * @return - true if the file is being downloaded, already cached or queued for download (or false otherwise)
     */
    public final boolean downloadAndPlay(String file, boolean autoplay) {
        // Starts a download with no overwrite and no PendingIntent. The autoplay flag only travels
        // with the request.
        return download(file, false, autoplay, null);
    }

    /**
     * Download a file into the cache
     *
     * @param file - the URL of the file to be downloaded
     * @return - true if the file is being downloaded, already cached or queued for download (or false otherwise)
     */
    public final boolean download(String file, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already tracked for this key returns true at once. It takes no new slot and
        // does not touch the notification.
        if (isDownloading(file))
            return true;

        // Start foreground service
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // activeDownloads is incremented, and the service goes to the foreground, before any early
        // return. The already-cached and failure paths below release it with finishDownload().
        activeDownloads++;
        // Entering the foreground reuses one notification id. PROGRESS updates later repost it
        // under the same id.
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null) {
            if ((file != null) && (file.length() > 0)) {
                // A recorded entry whose file still exists is reported as ALREADY_IN_CACHE and
                // releases its slot. If the entry is recorded but the file is gone, the code falls
                // through and downloads again.
                if (!overwrite && cache.isCached(file)) {
                    // We already have this file in cache
                    String path = cache.getFilePath(file);
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        cache.setStatus(file, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", file);
                        intent.putExtra("com.mivorio.dev603083.app597129.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(intent);
                        // File already exists
                        finishDownload();
                        return true;
                    }
                }
                // When storage is unavailable, the request goes to the shared failure exit below,
                // which returns false.
                if (StorageChecker.isAvailable()) {
                    // Queue this file for download
                    cache.setStatus(file, CacheItem.CacheStatus.QUEUED);
                    // The cache folder is created before the download starts, so the downloader
                    // has a place to write.
                    File folder = new File(cache.getFolder());
                    folder.mkdirs();
                    // The path is stored in the map before the request is sent. TO_PATH is then
                    // read back through getFilePath, so the map and the downloader agree on one
                    // path.
                    String path = cache.buildFilePath(file);
                    cache.setPath(file, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", file);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.TO_PATH", cache.getFilePath(file));
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", autoplay);
                    // The download is tagged with the cache name at start time. The downloader
                    // receiver compares the tag with currentFile to decide whether the result
                    // belongs to the live cache or needs an updater.
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.mivorio.dev603083.app597129.extra.OVERWRITE", false);
                    // Passes a list of MIME types for the downloader to refuse; here the list
                    // holds only text/html.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev603083.app597129.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Tracking starts after the service is started. A second download call for
                    // this key then returns early at the top.
                    trackDownload(file);
                    return true;
                }
            }
        }
        // Reached when the live map is null, the name is null or empty, or storage is unavailable.
        // It releases the slot taken above.
        finishDownload();
        return false;
    }

    /**
     * Returns NONE when there is no live map.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String file) {
        if (cache != null)
            return cache.getStatus(file);
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Reports a deleted cache file with its URI and path. Both delete paths use it.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    public final void setDownloaded(String file, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(file, downloaded);
    }

    /**
     * Sets up the broadcaster, the notification channel, the live map and the four receivers. Each
     * receiver is registered only if its field is still null. The saver and loader guards are set
     * to "" here, which is the value their comparisons expect.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The channel is created with low
        // importance, secret on the lock screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared AudioCacheMap.EMPTY instance, is replaced with a private
        // map, so updates never land on the shared empty one.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;
        // Watch out for broadcasts from the FileDownloader service
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app597129.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Watch out for broadcasts from the AudioCacheSaver service
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        // Watch out for broadcasts from the AudioCacheLoader service
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }

        // Watch out for broadcasts from the AudioCacheUpdater service
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * ERROR broadcast carrying a message and the file it concerns.
     */
    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, instead of onBind, when a client binds
        // again.
        return true;  // Allow this to be re-bound
    }

    /**
     * Unregisters the receivers first, so no late reply changes state during shutdown. It then
     * saves any changes while the live map still exists. Finally it detaches the listeners and
     * drops the map. A map registered under a name stays in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCache();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFile when no name is given. SAVE_CACHE saves only when changed if
     * ONLY_IF_CHANGED is set. DOWNLOAD and DELETE forward their extras.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev603083.app597129.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev603083.app597129.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
            if ((file == null) || file.isEmpty()) {
                if ((currentFile != null) && !currentFile.isEmpty())
                    file = currentFile;
            }
            if (intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.ONLY_IF_CHANGED", false)) {
                // With a file name passed in the extras, the live map is saved under that name,
                // which can differ from currentFile.
                if (hasChanges())
                    saveCurrentFile(file);
            } else
                saveCurrentFile(file);
        } else if (action.equals("com.mivorio.dev603083.app597129.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FILENAME");
            if ((file == null) || file.isEmpty()) {
                if ((currentFile != null) && !currentFile.isEmpty())
                    file = currentFile;
            }
            // startLoader skips a null or empty name. So a LOAD_CACHE intent without a name, sent
            // while no file is current, does nothing.
            startLoader(file);
        } else if (action.equals("com.mivorio.dev603083.app597129.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev603083.app597129.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev603083.app597129.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI"));
        }
        return START_NOT_STICKY;  // We don't ask for an automatic service revival
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Attached to each live map. Every status change stamps lastChangeTime, so hasChanges becomes
     * true. It then broadcasts STATUS_CHANGE with the enum name and calls the extra listener, if
     * there is one.
     */
    private AudioCacheApi.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String item, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the status of this item
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev603083.app597129.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev603083.app597129.extra.FILE", item);
            broadcaster.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(item, status);
        }
    };

    /**
     * Starts a normal load for file. A load of the same name that is already running makes this a
     * no-op. Only one name is tracked: starting another load replaces it, so CANCELLED and ERROR
     * replies for the earlier one no longer match.
     */
    final void startLoader(String file) {
        if (file == null)
            return;
        if (file.isEmpty())
            return;

        if (file.equals(loadingFile))
            // We're already loading this file
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        // Now start the AudioCacheLoader service
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FILENAME", file);
        loadingFile = file;
        startService(intent);

        // A pending request for the file being loaded is now satisfied, so it is cleared.
        if (file.equals(pendingFile)) {
            // We're already here
            pendingFile = "";
        }
    }

    /**
     * Starts a merge-mode load for another saved cache. The file name must not be null. Names
     * marked not found and the current file are skipped. loadingFile is not set, because merge
     * replies are routed by the MERGE_AND_DELETE flag. After one successful merge, mergeAndDelete
     * marks the name, so a second call returns early.
     */
    public final void loadAndMerge(String file) {
        if (file.length() > 0) {
            // If this file was previously marked as not found, then do nothing
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                {
                    String prefKey = "notfound_" + file;
                    notFound = prefs.getBoolean(prefKey, false);
                }
            }
            if (notFound)
                return;

            if (file.equals(currentFile))
                // This is the current file
                return;
            // Start a AudioCacheLoader for this file
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev603083.app597129.extra.FILENAME", file);
            intent.putExtra("com.mivorio.dev603083.app597129.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Switch to a different saved cache
     *
     * @param file - the name of the file which holds the desired cache
     */
    public final void switchFile(String file) {
        // A null file is not accepted. Switching to the current file does nothing. When there is
        // no current name, the live entries are merged into the new cache. Otherwise the live map
        // is registered and saved under its old name first, and the new file is selected without
        // merging.
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFile)) {
                    // There is nothing else to do
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    // No current file yet, so merge the current entries into the new cache
                    selectCache(file, true);
                    return;
                }
                // Store the current cache before we lose it
                registerCache(currentFile, cache);
                saveCurrentFile(currentFile);
            }
            selectCache(file, false);
        }
    }

    /**
     * False for a null key and whenever no download is tracked.
     */
    final boolean isDownloading(String key) {
        return (downloading != null) && (key != null) && downloading.contains(key);
    }

    /**
     * Sends CANCEL to FileDownloader only for keys that are QUEUED or DOWNLOADING. The slot is
     * released later, when the CANCELLED reply reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String file) {
        if ((cache != null) && (file != null) && (file.length() > 0)) {
            CacheItem.CacheStatus status = cache.getStatus(file);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev603083.app597129.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", file);
                intent.putExtra("com.mivorio.dev603083.app597129.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev603083.app597129.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a cached entry has been handled, and false when there is no live map, the
     * name is empty, storage is unavailable or the entry is not cached. An existing file is
     * deleted by a background task. If the file is already missing, the entry is reset at once to
     * not downloaded and READY.
     */
    public final boolean deleteCachedFile(final String file) {
        if ((cache != null) && (file != null) && (file.length() > 0)) {
            if (StorageChecker.isAvailable() && cache.isCached(file)) {
                String path = cache.getFilePath(file);
                if ((path != null) && (path.length() > 0)) {
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        final AudioCacheMap target = cache;
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // This callback runs after the delete task finishes and
                                    // updates the cache that held the file when it began.
                                    target.setDownloaded(file, false);
                                    target.setStatus(file, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(file, path);
                                } else
                                    broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        cache.setDownloaded(file, false);
                        cache.setStatus(file, CacheItem.CacheStatus.READY);
                        return true;
                    }
                } else
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no live map, so callers never receive null from this
     * path.
     */
    public final CacheItem getItem(String file) {
        if (cache != null)
            return cache.getItem(file);
        return CacheItem.empty();
    }

    /**
     * False when there is no live map.
     */
    public final boolean contains(String file) {
        if (cache != null)
            return cache.contains(file);
        return false;
    }

    /**
     * False when there is no live map.
     */
    public final boolean isCached(String file) {
        if (cache != null)
            return cache.isCached(file);
        return false;
    }

    /**
     * Returns "" when there is no live map.
     */
    public final String getFilePath(String file) {
        if (cache != null)
            return cache.getFilePath(file);
        return "";
    }
    
    /**
     * Reports that a cache file was loaded, either by switching to it or by merging it.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by file name.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app597129.extra.FILENAME", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles FileDownloader replies. Each action uses the AUDIO_CACHE_FILENAME tag set when the
     * download began. It updates the live map only when the tag equals currentFile, or when the
     * live map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheName = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrent = (audioCacheName != null) && audioCacheName.equals(currentFile);
            if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || (cache.contains(key))) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.TO_PATH");
                        // Update the cache status
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                        // Tracking here also covers a download that is reported as started but is
                        // not yet tracked. The set ignores a key that is already there.
                        trackDownload(key);

                        // Broadcast the status of this item
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || (cache.contains(key))) {
                        String path = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.TO_PATH");
                        // Update the cache status
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =  intent.getParcelableExtra("com.mivorio.dev603083.app597129.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // Read before forgetDownload clears the key. A download tagged for the
                        // current cache releases a slot even if it is no longer tracked.
                        boolean wasDownloading = forCurrent || isDownloading(key);
                        forgetDownload(key);

                        // Broadcast the fact that we downloaded this file
                        broadcastDownloaded(key, path);
                        if (wasDownloading)
                            finishDownload();
                    }
                    // A download tagged for another cache is handed to an updater, even if the
                    // live map was also updated above. Example: a download starts under "a", then
                    // the user switches to "b". The reply is not forCurrent, so an updater records
                    // it in "a".
                    if (!forCurrent) {
                        // Start an AudioCacheUpdater so that the relevant cache gets updated
                        String path = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.TO_PATH");
                        startUpdater(audioCacheName, key, path, intent);
                    }
                }
            } else if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || (cache.contains(key))) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app597129.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app597129.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.TO_PATH");
                        // The notification shows only the file's base name, not the full path.
                        String filename = (path != null) ? baseName(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Reposting under the foreground id replaces the existing notification's
                        // text and progress bar.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || (cache.contains(key))) {
                        // Update the cache status
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        // The downloader reports a cancel twice (on the request and when the
                        // download stops), so only a tracked key releases its slot.
                        if (isDownloading(key)) {
                            forgetDownload(key);
                            finishDownload();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app597129.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (forCurrent || (cache.contains(key))) {
                        // Update the cache status
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);
                        // Broadcast this error
                        String errorMsg = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded with the key. Without one,
                        // the generic ERROR without a file is sent instead.
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev603083.app597129.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE", errorMsg);
                            broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FILE", key);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else
                            broadcastError();

                        // Unlike CANCELLED, an error tagged for the current cache releases a slot
                        // even if the key is no longer tracked.
                        if (forCurrent || isDownloading(key)) {
                            forgetDownload(key);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

}
