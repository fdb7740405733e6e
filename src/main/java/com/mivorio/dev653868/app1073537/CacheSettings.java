package com.mivorio.dev653868.app1073537;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded tracks are kept, and whether the cache can take them.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * The app's own folder on shared storage (Android/data/PACKAGE/cache/audio), which the app may
     * write without a storage permission.
     */
    static File getCacheDirectory() {
        // The package name is written into the path, not read from the context. The folder sits
        // under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev653868.app1073537/cache/audio");
    }

    /**
     * True when the cache directory exists, or can be made, and can be written; false while the
     * storage is missing or read-only.
     */
    public static boolean isCacheAvailable() {
        File directory = getCacheDirectory();
        // mkdirs is tried only when the directory is missing. canWrite is checked afterwards, so
        // an existing read-only directory gives false.
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /**
     * Queued tracks are downloaded whenever the cache can take them.
     */
    public static boolean isAutoDownloadEnabled() {
        // Same answer as isCacheAvailable; no separate user setting is consulted.
        return isCacheAvailable();
    }
}
