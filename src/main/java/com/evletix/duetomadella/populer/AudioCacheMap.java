/*
 * Thread-safe map from a track address to its CacheItem, kept in insertion order. Readers get
 * copies. Writers go through edit and put, which copy the entry, change it, and store and report
 * it only when a field differs. mergeFrom folds a map loaded from disk into this one and hands a
 * file that lost the merge to DeleteTask. toJson and fromJson give the form that AudioCacheSaver
 * writes and AudioCacheLoader reads.
 */
package com.evletix.duetomadella.populer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries keyed by the track's address. Every change of an entry is told to the status
 * listener. Downloaded files live in one directory of the app, set by AudioCacheService when it is
 * created; an entry holds only the name of its file there. The methods are synchronized because
 * the saver and updater threads read and change maps too.
 */
public class AudioCacheMap {
    /**
     * Told when the map has deleted a file in the background.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Sentinel map. It never changes.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so every map, including those read from disk, resolves file names against the same
     * directory.
     */
    private static volatile String directory = "";

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Both listeners are read once into a local before use, so another thread can swap them while
     * a change or a delete is being reported.
     */
    volatile DeleteCallback deleteCallback;
    volatile InfoLoader.StatusListener statusListener;

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    static void setDirectory(String path) {
        directory = path;
    }

    final String getDirectory() {
        return directory;
    }

    final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or the shared empty item when there is none.
     */
    final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Copies keep callers from changing stored entries outside the lock, and a missing key
        // never yields null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    final synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * True when the entry has a downloaded file: kept or DOWNLOADED, with a file name.
     */
    final synchronized boolean isCached(String key) {
        return isCached(getItem(key));
    }

    /**
     * The absolute path of the entry's file, "" when it has none. A name that is not a key and
     * holds no separator is taken as a file name in the directory, so an entry's fileName gives
     * its path as well.
     */
    final synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        // An entry with no file name gives "". A missing key that contains '/', such as an
        // address, also gives "", so only a bare name is joined to the directory.
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    /**
     * The path a download of the address is saved to: a name made from the address's hash and last
     * segment, inside the directory.
     */
    final String createPath(String key) {
        String address = key.replaceAll("[?#].*", "");
        String name = address.substring(address.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 64) {
            name = name.substring(name.length() - 64);
        }
        // The hash is taken over the full key, query included, so addresses that differ only in
        // their query get different prefixes unless their hashes collide.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    final synchronized void setStatus(String key, CacheItem.CacheState state) {
        // edit returns a copy, so put can compare the stored entry with the changed one. Changing
        // the stored entry in place would make the two equal, and the change would never be
        // reported.
        CacheItem item = edit(key);
        item.state = state;
        put(key, item);
    }

    final synchronized void setKeep(String key, boolean keep) {
        CacheItem item = edit(key);
        item.keep = keep;
        put(key, item);
    }

    final synchronized void setPath(String key, String path) {
        CacheItem item = edit(key);
        // Only the last path segment is kept, and getPath rebuilds the full path from the
        // directory, so the file must lie inside it.
        item.fileName = new File(path).getName();
        put(key, item);
    }

    final synchronized void setProgress(String key, int progress) {
        CacheItem item = edit(key);
        item.progress = progress;
        put(key, item);
    }

    /**
     * Copies the other map's entries into this one. An entry of this map stays unless only the
     * other one has a downloaded file; when both have different files the other file is deleted.
     */
    final synchronized void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // Ours is replaced when it is absent, or when it has no file and theirs does. For
            // example, ours not cached and theirs DOWNLOADED with song.mp3 takes theirs, and the
            // listener hears of it through put.
            if (ours == null || (!isCached(ours) && isCached(theirs))) {
                put(key, theirs);
            } else if (isCached(ours) && isCached(theirs) && !ours.fileName.equals(theirs.fileName)) {
                // When both are cached under different names, ours wins and their file is removed
                // in the background. Equal names leave the file alone, since both entries use it.
                deleteFile(key, new File(directory, theirs.fileName).getPath());
            }
        }
    }

    /**
     * Copies of all entries, in the order they were added.
     */
    final synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Not synchronized itself: snapshot holds the lock only while copying, and the JSON is built
     * from that copy.
     */
    final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                .put("keep", item.keep)
                .put("fileName", item.fileName)
                .put("state", item.state.name())
                .put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            // Entries go straight into items and not through put, so loading notifies no listener.
            // A missing field throws JSONException, and an unknown state name makes valueOf throw
            // IllegalArgumentException.
            CacheItem item = new CacheItem();
            item.keep = entry.getBoolean("keep");
            item.fileName = entry.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    // A copy of the entry to change, or a new one.
    private CacheItem edit(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : new CacheItem();
    }

    private static boolean isCached(CacheItem item) {
        return (item.keep || item.state == CacheItem.CacheState.DOWNLOADED) && item.fileName.length() > 0;
    }

    // Stores a changed entry and tells the listener. EMPTY never changes.
    private void put(String key, CacheItem item) {
        CacheItem old = items.get(key);
        // EMPTY is never written, so the shared sentinel stays empty. An unchanged entry is
        // neither stored nor reported.
        if (this == EMPTY || (old != null && old.keep == item.keep && old.fileName.equals(item.fileName)
            && old.state == item.state && old.progress == item.progress)) {
            return;
        }
        items.put(key, item);
        InfoLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }

    private void deleteFile(final String key, final String path) {
        if (new File(path).exists()) {
            new DeleteTask(new DeleteTask.Callback() {
                @Override
                public final void onComplete(boolean deleted) {
                    DeleteCallback callback = deleteCallback;
                    if (callback != null) {
                        callback.onDelete(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }
}
