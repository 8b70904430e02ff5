package com.mivorio.dev603083.app597129;

/**
 * Delete callback holding a service and file name; the result is ignored.
 */
final class AudioCacheService$2 implements FileDeleteTask.DeleteCallback {

    final AudioCacheService val$service;
    final String val$fileName;

    AudioCacheService$2(AudioCacheService audiocacheservice, String fileName) {
        val$service = audiocacheservice;
        val$fileName = fileName;
    }

    @Override
    public final void onResult(boolean result) {
        // the result is not used
    }
}
