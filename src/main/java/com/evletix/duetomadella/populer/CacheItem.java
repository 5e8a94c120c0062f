/*
 * Holds the state of one cached track in public fields; copy() gives a detached instance, and
 * empty() a shared default with no file, state NONE and zero progress.
 */
package com.evletix.duetomadella.populer;

/**
 * One entry of an AudioCacheMap: whether the downloaded file is kept, the name of that file in
 * the cache directory, the download or playback state, and the stored playback position.
 */
public class CacheItem {
    /**
     * Download and playback states of a cached track. NONE means nothing is cached or queued.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Shared by every caller of empty(), so any change to its public fields would show up for all
     * of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean keep;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * The shared item returned when there is no entry. It must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies field by field, so the caller can change the result without touching this entry or
     * EMPTY.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.fileName = fileName;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
