/*
 * Reports whether the shared external storage can be used right now. Downloads are allowed under
 * exactly the same condition.
 */
package com.mivorio.dev453956.app976468;

import android.os.Environment;

/**
 * Checks of the shared external storage, where the downloaded audio is kept.
 */
public class StorageUtils {
    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY and every other state count as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when downloads may run now, which needs the same writable storage.
     */
    public static boolean canDownload() {
        return isExternalStorageAvailable();
    }
}
