/*
 * Receives the outcome of a FileDeleteTask run for one cached file of an AudioCacheService, and
 * drops it, whether or not the delete succeeded.
 */
package com.mivorio.dev603083.app597129;

final class IgnoringDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String fileName;

    IgnoringDeleteCallback(AudioCacheService service, String fileName) {
        this.service = service;
        this.fileName = fileName;
    }

    @Override
    public final void onResult(boolean result) {
        // the result is not used
    }
}
