package com.mivorio.dev603083.app597129;

/**
 * A CacheTask that only carries the cancel flag; the work polls isCancelled().
 */
public class CancelSignal implements CacheTask {
    /**
     * Volatile so a cancel from another thread is seen by the polling thread.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
