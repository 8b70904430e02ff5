package com.mivorio.dev603083.app597129;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the download cache can be written.
 */
public final class StorageChecker {
    private StorageChecker() {
    }

    /**
     * Only MEDIA_MOUNTED counts, so a read-only mount gives false.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
