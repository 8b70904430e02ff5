package com.mivorio.dev603083.app597129;

import android.content.Context;

/**
 * One entry of the download cache: the local file name of a remote episode, whether that file is
 * complete, and its status.
 */
public class CacheItem {

    /**
     * Each status holds the string resource shown for it; getMessage needs a Context to resolve
     * that resource.
     */
    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        STOPPED(R.string.cache_status_stopped),
        PAUSED(R.string.cache_status_paused);

        private final int messageId;

        CacheStatus(int messageId) {
            this.messageId = messageId;
        }

        public String getMessage(Context context) {
            return context.getString(messageId);
        }
    }

    /**
     * Every caller of empty() gets this one instance, so setting a field on it would change what
     * all of them see.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public String fileName;
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;

    /**
     * The shared item returned for a file the cache does not hold; it is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
