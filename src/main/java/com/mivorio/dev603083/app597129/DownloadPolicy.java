package com.mivorio.dev603083.app597129;

/**
 * Whether queued downloads are started without the user asking again.
 */
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isAutoDownloadAllowed() {
        // Always true here, so queued downloads never wait for the user.
        return true;
    }
}
