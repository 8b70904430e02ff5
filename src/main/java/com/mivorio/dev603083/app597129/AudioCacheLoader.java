package com.mivorio.dev603083.app597129;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file named in the request on a worker thread, registers the map with
 * AudioCacheService under that name and then reports loaded, file not found, cancelled or error by
 * a local broadcast that carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CacheTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread stops when the service is torn down.
        CacheTask running = task;
        if (running != null)
            running.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty name is reported as ERROR without opening any file.
        if ((fileName == null) || fileName.isEmpty()) {
            result = BROADCAST_ERROR;
        } else {
            AudioCacheMap cache = new AudioCacheMap();
            CacheTask running = new CancelSignal();
            task = running;
            try {
                cache.load(this, fileName, running);
                // A cancelled load may hold only some of the entries, so it is never registered.
                if (running.isCancelled()) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCache(fileName, cache);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
            // Cleared after the load so a later onDestroy does not cancel a finished task.
            task = null;
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can match the result to their request, for
        // example by EXTRA_FILENAME.
        if (intent.getExtras() != null)
            resultIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    static final String EXTRA_FILENAME = "com.mivorio.dev603083.app597129.extra.FILENAME";

    public static final String BROADCAST_LOADED = "com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app597129.AudioCacheLoader.broadcast.ERROR";
}
