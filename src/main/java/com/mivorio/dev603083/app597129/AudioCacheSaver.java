/*
 * Writes an in-memory audio cache, looked up by the file name in the intent's extras, to storage
 * on the IntentService worker thread. It then sends a local SAVED, CANCELLED or ERROR broadcast
 * that carries the caller's extras. Before that, onStartCommand runs on the main thread: on
 * Android O and later it moves the service to the foreground, and it acts on the cancel action at
 * once. The volatile task field links the two threads, because the worker stores its cancel signal
 * there and the main thread cancels it.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * The worker thread writes this in onHandleIntent and the main thread reads it in
     * onStartCommand and onDestroy, which is why it is volatile.
     */
    private volatile CacheTask task;
    /**
     * This is true only while startForeground is in effect. Below Android O the service never
     * enters the foreground, so it stays false there.
     */
    private boolean foreground;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * AudioCacheUpdater uses the same channel id and notification id, so both services share one
     * channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Low importance with lights,
        // vibration and badge off and the content hidden on the lock screen keeps the saving
        // notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Any save still running is cancelled when the service is torn down.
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
                // Cancel is handled here on the main thread because the worker takes intents one
                // at a time. A cancel queued for onHandleIntent would only be seen after the save
                // it targets had finished.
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

        // IntentService queues the intent, the cancel intent included, for onHandleIntent on its
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);

        // If the cache lookup returns null or the file name is null or empty, nothing is saved and
        // only ERROR is broadcast.
        if (cache != null && fileName != null && fileName.length() > 0) {

            // The worker keeps its own reference, as onDestroy may null the field while it runs.
            CacheTask saving = new CancelSignal();
            task = saving;
            try {
                cache.save(this, fileName, saving);

                // save receives the signal, and isCancelled() is checked after it returns to
                // choose between CANCELLED and SAVED.
                if (saving.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction(BROADCAST_CANCELLED);
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null)
                        cancelledIntent.putExtras(intent.getExtras());

                    localBroadcastManager.sendBroadcast(cancelledIntent);
                } else {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null)
                        savedIntent.putExtras(intent.getExtras());

                    localBroadcastManager.sendBroadcast(savedIntent);

                }

            } catch (IOException e) {
                // A failed write is reported as ERROR instead of being rethrown, so the foreground
                // cleanup below still runs.
                e.printStackTrace();

                Intent errorIntent = new Intent();
                errorIntent.setAction(BROADCAST_ERROR);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                    errorIntent.putExtras(intent.getExtras());

                localBroadcastManager.sendBroadcast(errorIntent);
            }

        } else {
            Intent errorIntent = new Intent();
            errorIntent.setAction(BROADCAST_ERROR);
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
                errorIntent.putExtras(intent.getExtras());

            localBroadcastManager.sendBroadcast(errorIntent);
        }

        // This runs after every outcome, so the notification is removed once each queued intent
        // has been handled.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    private static final String ACTION_CANCEL = "com.mivorio.dev603083.app597129.AudioCacheSaver.action.CANCEL";

    /**
     * This key differs from AudioCacheUpdater.EXTRA_FILENAME, so callers must use the constant of
     * the service they start.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev603083.app597129.extra.FILENAME";

    static final String BROADCAST_CANCELLED = "com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.mivorio.dev603083.app597129.AudioCacheSaver.broadcast.SAVED";
}
