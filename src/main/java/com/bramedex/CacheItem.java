package com.bramedex;

/**
 * One item of the audio cache: the file it is stored in, whether that file is complete, and the
 * state of its download.
 */
public class CacheItem {

    /**
     * Cache files store these by name(), so renaming a constant makes old files fail to load.
     */
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    // Absolute path of the cached file, or "" when none was assigned yet.
    String path = "";
    // True only when the file at path has been downloaded completely.
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    /**
     * Not written by AudioCacheMap.save, so it is 0 after a load.
     */
    int progress;

    /**
     * Gets the item that stands for nothing: no path, not cached and READY. Each call gives a new
     * object, so a caller that changes it changes no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
