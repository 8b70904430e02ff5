package com.mivorio.dev603083.app597129;

/**
 * Read side of the audio download cache, as the list and its rows see it.
 */
public interface AudioCacheApi {

    /**
     * Told of every change to an entry of the cache, with the entry's status after the change.
     */
    interface StatusListener {
        /**
         * Called with the status after the change; the previous status is not passed.
         */
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    /** The saved playback position of file in ms, or -1 when none is known. */
    int getProgress(String file);

    /** The cache status of file, NONE when the cache does not know it. */
    CacheItem.CacheStatus getStatus(String file);
}
