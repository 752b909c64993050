package com.bramedex;

/**
 * Implemented by the holders of an audio cache.
 */
public interface CacheListener {

    /**
     * Hears every status change of a cache item.
     */
    interface CacheStatusListener {
        /**
         * Called with the map's lock held, on the thread that changed the status.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
