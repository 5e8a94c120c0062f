/*
 * Exercises the audio cache at three levels. First, the in-memory map's change notifications and
 * merge rules. Second, whole cache files written by AudioCacheSaver, read by AudioCacheLoader and
 * patched by AudioCacheUpdater, with their local broadcasts. Third, AudioCacheService joining
 * existing entries on a cache change and re-saving after a late change. Action and extra names are
 * built from the package prefix P, and the services' onHandleIntent is called directly so their
 * work runs on the test thread.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's rules and the saving, loading and updating of cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Every action and extra name used here is this prefix plus a short name.
     */
    private static final String P = "com.evletix.duetomadella.populer.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in cacheFileRoundTrip, in delivery order.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Test
    public void mapTellsEveryChangeAndMergePrefersDownloads() {
        File dir = new File(app.getFilesDir(), "audio_cache");
        // The directory is static, and createPath places each file directly inside it.
        AudioCacheMap.setDirectory(dir.getPath());
        final List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, state) -> told.add(key + " " + state);

        // The key holds a space and a slash in its query, yet the assertion below shows the
        // created file still lands directly in the cache directory.
        String a = "http://localhost:8000/dir/track 1.mp3?x=/y";
        String path = map.createPath(a);
        assertEquals(dir, new File(path).getParentFile());
        map.setStatus(a, CacheItem.CacheState.QUEUED);
        map.setPath(a, path);
        map.setProgress(a, 5);
        map.setKeep(a, true);
        map.setKeep(a, true);
        // Five calls give four notifications: setStatus, setPath, setProgress and the first
        // setKeep change something, while the second setKeep(true) repeats the value and stays
        // silent.
        assertEquals(4, told.size());
        // The last notification comes from setKeep, but it carries the entry's current state,
        // QUEUED.
        assertEquals(a + " QUEUED", told.get(3));
        assertTrue(map.isCached(a));
        assertEquals(path, map.getPath(a));
        // A screen asks for the path by the entry's file name.
        assertEquals(path, map.getPath(map.getItem(a).fileName));
        // An unknown key yields "" rather than null.
        assertEquals("", map.getPath("http://localhost:8000/other.mp3"));

        String b = "http://localhost:8000/b.mp3";
        String c = "http://localhost:8000/c.mp3";
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(a, CacheItem.CacheState.NONE);
        other.setStatus(b, CacheItem.CacheState.DOWNLOADED);
        other.setPath(b, other.createPath(b));
        other.setStatus(c, CacheItem.CacheState.QUEUED);
        map.setStatus(b, CacheItem.CacheState.QUEUED);
        told.clear();
        // Here a's NONE in other does not undo its cached entry, and b's DOWNLOADED replaces
        // QUEUED. The new c is added, so only b and c notify, two in all.
        map.mergeFrom(other);
        assertTrue(map.isCached(a));
        assertTrue(map.isCached(b));
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus(c));
        assertEquals(2, told.size());
    }

    @Test
    public void cacheFileRoundTrip() throws Exception {
        // Local broadcasts are delivered on the main looper, which is why the looper is idled
        // before replies are counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter("AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED",
            "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED"));
        String file = "test_cache.dat";
        String a = "http://localhost:8000/a.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setKeep(a, true);
        map.setPath(a, map.createPath(a));
        map.setProgress(a, 1200);
        map.setStatus("http://localhost:8000/b.mp3", CacheItem.CacheState.QUEUED);
        // Registering the map under the file name is how the saver finds what to write.
        AudioCacheService.registerCacheMap(file, map);

        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", file);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        // Unregistering forces the loader to read the map back from disk instead of returning the
        // registered object.
        AudioCacheService.registerCacheMap(file, null);
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", file)
            .putExtra(P + "extra.MERGE_AND_DELETE", true);
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.getCacheMap(file);
        // Comparing the JSON text checks that keep, path, progress and status all survive the
        // round trip.
        assertEquals(map.toJson().toString(), loaded.toJson().toString());

        // A file that is not the current one is updated on disk.
        AudioCacheService.registerCacheMap(file, null);
        String c = "http://localhost:8000/c.mp3";
        // With no map registered for the file, the updater has to change the file itself.
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
            .putExtra(P + "extra.AUDIO_CACHE_FILENAME", file).putExtra(P + "extra.KEY", c)
            .putExtra(P + "extra.PATH", map.createPath(c)).putExtra(P + "extra.AUTOPLAY", true);
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(update);
        AudioCacheMap updated = AudioCacheLoader.read(app, file);
        assertTrue(updated.isCached(c));
        assertEquals(CacheItem.CacheState.DOWNLOADED, updated.getStatus(c));
        // The existing entry a is still present, so the update adds c to the file's map rather
        // than replacing it.
        assertTrue(updated.isCached(a));

        // A missing file yields FILE_NOT_FOUND and registers no map under its name.
        loader.onHandleIntent(new Intent().putExtra(P + "extra.FILENAME", "missing.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        // The order is the saver's SAVED, the loader's LOADED, the updater's SAVED carrying the
        // key, then FILE_NOT_FOUND; AUTOPLAY is not passed on in the updater's reply.
        assertEquals(4, replies.size());
        assertEquals(P + "AudioCacheSaver.broadcast.SAVED", replies.get(0).getAction());
        assertEquals(P + "AudioCacheLoader.broadcast.LOADED", replies.get(1).getAction());
        assertTrue(replies.get(1).getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        assertEquals(c, replies.get(2).getStringExtra(P + "extra.KEY"));
        assertFalse(replies.get(2).hasExtra(P + "extra.AUTOPLAY"));
        assertEquals(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", replies.get(3).getAction());
        assertNull(AudioCacheService.getCacheMap("missing.dat"));
    }

    /** Entries made before the service is told its cache file join those loaded from the file. */
    @Test
    public void entriesFromBeforeTheFirstCacheFileJoinTheLoadedOnes() throws Exception {
        String file = "first_cache.dat";
        String a = "http://localhost:8000/a.mp3";
        String b = "http://localhost:8000/b.mp3";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setStatus(b, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.write(app, file, saved);

        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.cacheMap.setStatus(a, CacheItem.CacheState.QUEUED);
        // Changing the cache file starts a load of its saved map. After settling, the entry made
        // beforehand and the file's entry must both be present with their states.
        cache.changeCache(file);
        host.settle(500);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(b).state);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(a).state);
    }

    /** A change made after the saver has written the file is saved by a save only-if-changed. */
    @Test
    public void aChangeDuringASaveIsSavedAgain() throws Exception {
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "changed_cache.dat");
        // SAVE_CACHE makes the service start AudioCacheSaver, captured by getNextStartedService
        // and run by hand.
        cache.onStartCommand(save, 0, 1);
        Intent saver = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(saver);
        // The sleep makes the change fall measurably later than the write, not in the same clock
        // millisecond.
        Thread.sleep(5);
        cache.cacheMap.setStatus("http://localhost:8000/a.mp3", CacheItem.CacheState.QUEUED);
        // The saver's SAVED arrives after the change.
        shadowOf(Looper.getMainLooper()).idle();

        // With ONLY_IF_CHANGED, a second saver start is expected only because the map changed
        // after the last write.
        cache.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Intent again = shadowOf(app).getNextStartedService();
        assertNotNull(again);
        assertEquals(AudioCacheSaver.class.getName(), again.getComponent().getClassName());
    }

    /**
     * Each action gets the prefix P, and CATEGORY_DEFAULT is added so the filter matches
     * broadcasts that carry that category.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
}
