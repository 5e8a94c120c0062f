/*
 * Both settings answer with fixed values, so every caller always sees caching and automatic
 * downloads switched on.
 */
package com.evletix.duetomadella.populer;

/**
 * Cache settings. Caching is on, and queued downloads are requested again when a screen checks its
 * list against the cache.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
