package com.mivorio.dev603083.app597129;

/**
 * A handle on a running cache load or save that another thread can cancel.
 */
public interface CacheTask {
    /**
     * May be called from another thread; the work stops at its next check.
     */
    void cancel();

    boolean isCancelled();
}
