package com.evneria.AlfarizkiDev;

/**
 * Implemented by AudioCacheService; its listener hears every status change of the active cache.
 */
public interface AudioCacheCallback {

    interface StatusListener {
        /**
         * Called after the status is stored, outside the map's lock.
         */
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
