/*
 * Declares only the listener type that receives each cache entry's key and its new state.
 */
package com.evletix.duetomadella.populer;

/**
 * Marker for objects that report the cache state of tracks, such as AudioCacheService.
 */
public interface InfoLoader {
    /**
     * Told about every change of a cache entry, with the entry's state after the change.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
