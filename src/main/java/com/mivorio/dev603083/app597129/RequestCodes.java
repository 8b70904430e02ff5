package com.mivorio.dev603083.app597129;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        // Starts again at 1 in each new process, so codes repeat across restarts.
        return last.incrementAndGet();
    }
}
