/*
 * An IntentService that downloads one URI to a file for each queued intent and reports every stage
 * through local broadcasts, each carrying the request's extras plus the source URI. onStartCommand
 * runs on the main thread before an intent is queued, so it handles cancel requests immediately by
 * setting the cancel flags of the running download. onHandleIntent then takes intents one at a
 * time on the worker thread, reads their extras and calls downloadFile. downloadFile holds a wifi
 * lock, opens the connection through FileFetcher and writes into the file with
 * DownloadProgressListener as the callback. The flags and current request fields are shared across
 * these threads, which is why they are volatile.
 */
package com.mivorio.dev603083.app597129;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The callback of the current download. The cancel paths set its flag, which onProgress
     * returns to FileFetcher.
     */
    DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel request or onDestroy, and reset at the start of each download.
     * onHandleIntent checks it after downloadFile returns.
     */
    private volatile boolean cancelled;

    /**
     * URI of the running download, null between downloads. Cancel requests must match it.
     */
    private volatile String currentUri;

    /**
     * TIMESTAMP extra of the running request, 0 when absent. It lets onStartCommand ignore cancel
     * requests older than this download.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when an existing file is kept. Returns null on a null
     * argument or on an IOException, after an ERROR broadcast. The IllegalArgumentException for an
     * unguessable filename is not caught here.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        if (file.isDirectory()) {
            // The download path is only the folder, determine filename from url
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // With overwrite off, an existing file is returned without any network access or
        // DOWNLOADING broadcast.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Hold a wifi lock while downloading.
        WifiManager wifiManager = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Not reference-counted, so the single release in the finally block frees the lock
            // however often it was acquired.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the download still proceeds without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            final String targetPath = file.getAbsolutePath();

            // Broadcast that the download started
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            // Extras are copied first, so these keys override any same-named entries from the
            // request.
            broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.TO_PATH", targetPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Begin download. The callback will respond to updates and cancellations. We'll throw if unable
            // to download so we can broadcast an error.
            progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
            {
                // The listener is stored in the field before the transfer starts, so a cancel
                // arriving on the main thread can reach it.
                DownloadProgressListener callback = this.progressListener;
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");

                HttpURLConnection connection = FileFetcher.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // A null connection skips the download yet still returns the file, so the caller
                // reports it as downloaded.
                if (connection != null) {
                    // Raised as FileNotFoundException, which is an IOException, so the catch below
                    // broadcasts the error and returns null.
                    if (unacceptableMimeTypes != null && FileFetcher.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }

                    FileFetcher.download(connection, file, callback);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            file = null;
        } finally {
            // Runs on every exit, including the uncaught IllegalArgumentException, so the lock is
            // never left held.
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return file;
    }

    /**
     * The source URI is put after the request extras, so it wins over any same-named key.
     */
    private void broadcastCancelled(String uri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Like the other broadcasts, the request extras come first, then the URI and message, which
     * override them.
     */
    private void broadcastError(String uri, String msg, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());

        broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.ERROR_MESSAGE", msg);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is delivered, so every broadcast helper can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a download still running on the worker thread, so progress broadcasts stop and it
        // finishes as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is not a download.
        if ("com.mivorio.dev603083.app597129.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Published before downloading, so a cancel handled in onStartCommand can match it.
        currentUri = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        timestamp = intent.getLongExtra("com.mivorio.dev603083.app597129.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app597129.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to overwriting when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app597129.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The download has ended, so a later cancel no longer matches it.
        String fromUri = currentUri;
        currentUri = null;

        // Checked before the success path, so a cancelled download sends CANCELLED instead of
        // DOWNLOADED, even if a file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means an error broadcast was already sent, so nothing more is reported.
        if (downloadedFile != null) {
            // Broadcast that the download finished
            String downloadedPath = downloadedFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.TO_PATH", downloadedPath);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.mivorio.dev603083.app597129.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app597129.extra.FROM_URI");
                long requestTimestamp = intent.getLongExtra("com.mivorio.dev603083.app597129.extra.TIMESTAMP", 0);

                // If there's a timestamp, make sure we have one as well and it is equal-to or newer-than the one we have
                boolean oldRequest = requestTimestamp != 0 && timestamp != 0 && requestTimestamp < timestamp;

                // A null URI cancels whatever is running. An empty URI never matches anything. Any
                // other URI must equal the running one and must not be an old request.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && !oldRequest)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Only the running download stops; the queued ones still follow.
                    broadcastCancelled(currentUri, intent);
                }
            }
        }

        // Cancel intents still reach the queue through super, where onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reports progress for one download and carries its cancel flag back to FileFetcher through
     * onProgress.
     */
    private final class DownloadProgressListener implements FileFetcher.FetchCallback {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        DownloadProgressListener(String uri, Intent intent) {
            fromUri = uri;
            originalIntent = intent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total, but at least 2 MiB. Example: a total of 104857600 bytes gives
            // 5242880. A total of 0, before setTotalBytes is called, gives 2097152.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if (!cancelled) {
                // Broadcast the download progress
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev603083.app597129.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.PROGRESS_BYTES", bytesDownloaded);
                broadcastIntent.putExtra("com.mivorio.dev603083.app597129.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
