/*
 * Records one audio item as downloaded in a cache file. For the set-downloaded action it loads the
 * file named in the extras, adds the key with its path, marks it downloaded and writes the map
 * back. It then sends a local SAVED, CANCELLED or ERROR broadcast carrying the caller's extras.
 * onStartCommand runs first on the main thread, moving the service to the foreground on Android O
 * and later and cancelling the current load or save when the cancel action arrives. The worker
 * puts a fresh cancel signal into the volatile task field for each step and clears it after the
 * load.
 */
package com.mivorio.dev603083.app597129;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    /**
     * This is volatile because the worker sets it while the main thread reads it in onStartCommand
     * and onDestroy.
     */
    private volatile CacheTask task;
    private LocalBroadcastManager localBroadcastManager;
    private boolean foreground;
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The caller's extras are copied in so a receiver can tell which request was cancelled. A null
     * intent gives a broadcast with no extras.
     */
    private void sendCancelledBroadcast(Intent callingIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (callingIntent != null)
            cancelledIntent.putExtras(callingIntent.getExtras());

        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * This is used for every failure: a missing or empty extra, a load error other than a missing
     * file, or a save error.
     */
    private void sendErrorBroadcast(Intent callingIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (callingIntent != null)
            errorIntent.putExtras(callingIntent.getExtras());

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false).build();

                this.foreground = true;
                this.startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // Cancelling has to happen here on the main thread, because the worker handles
                // intents one by one and a queued cancel would only run after the job it targets.
                if (action.equals(ACTION_CANCEL)) {
                    if (task != null) {
                        task.cancel();
                    }

                    stopForeground(true);
                    foreground = false;

                    stopSelf();
                }
            }
        }

        // The intent is still queued, and onHandleIntent ignores the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Every break handling jumps past the error broadcast below to the foreground cleanup, so
        // a set-downloaded request gets exactly one broadcast.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // The file name, key and path must all be non-empty, or the nested checks fall
                // through to the error broadcast. For example, a key of "" skips both load and
                // save and yields ERROR.
                if (fileName != null && fileName.length() > 0) {

                    String key = intent.getStringExtra(EXTRA_KEY);
                    if (key != null && key.length() > 0) {

                        String path = intent.getStringExtra(EXTRA_PATH);
                        if (path != null && path.length() > 0) {

                            // The map starts empty, so when no cache file exists yet the item
                            // simply becomes its first entry.
                            final AudioCacheMap cache = new AudioCacheMap();

                            // load existing cache file if it's there. The worker keeps its own
                            // reference, as onDestroy may null the field while it runs.
                            CacheTask loading = new CancelSignal();
                            task = loading;
                            try {
                                // FileNotFoundException is ignored so the item is added to the
                                // empty map, while any other IOException ends with ERROR. The
                                // narrower catch must come first because it is a subclass of
                                // IOException.
                                cache.load(this, fileName, loading);

                                // A load stopped by cancel() ends with CANCELLED, and nothing is
                                // written.
                                if (loading.isCancelled()) {
                                    sendCancelledBroadcast(intent);
                                    task = null;
                                    break handling;
                                }

                                task = null;
                            } catch (FileNotFoundException ignored) {
                            } catch (IOException e) {
                                e.printStackTrace();

                                sendErrorBroadcast(intent);
                                task = null;
                                break handling;
                            }

                            // add the item
                            cache.addItem(key, path);
                            // With key "k" and path "p", the entry for "k" ends up flagged as
                            // downloaded with status DOWNLOADED before the whole map is saved.
                            cache.setDownloaded(key, true);
                            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                            if (fileName != null && fileName.length() > 0) {

                                // The save gets its own signal, and isCancelled() is checked after
                                // save returns to choose between CANCELLED and SAVED.
                                CacheTask saving = new CancelSignal();
                                task = saving;
                                try {
                                    cache.save(this, fileName, saving);

                                    if (saving.isCancelled()) {
                                        sendCancelledBroadcast(intent);
                                        break handling;
                                    } else {
                                        task = null;

                                        Intent savedIntent = new Intent();
                                        savedIntent.setAction(BROADCAST_SAVED);
                                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                        if (intent != null)
                                            savedIntent.putExtras(intent.getExtras());

                                        localBroadcastManager.sendBroadcast(savedIntent);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();

                                    sendErrorBroadcast(intent);
                                    break handling;
                                }
                            }

                            // This keeps a finished request from also reaching the error
                            // broadcast.
                            break handling; // saved successfully
                        }
                    }
                }

                // This is reached only when the file name, key or path is null or empty.
                sendErrorBroadcast(intent);

            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }

        // This runs for every intent, cancel and unknown actions included, so the notification is
        // dropped once each queued intent is done.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app597129.AudioCacheUpdater.action.CANCEL";
    public static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev603083.app597129.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * This key differs from AudioCacheSaver.EXTRA_FILENAME, so callers must use this service's own
     * constant.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app597129.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev603083.app597129.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev603083.app597129.extra.PATH";

    /**
     * These action names differ from AudioCacheSaver's, so a receiver registered for one service
     * does not get the other's results.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev603083.app597129.AudioCacheUpdater.broadcast.SAVED";
}
