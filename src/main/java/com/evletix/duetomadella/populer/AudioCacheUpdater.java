/*
 * IntentService that records one finished download in a cache file. It takes the registered map or
 * loads it from disk, marks the entry, writes it back with AudioCacheSaver.write and reports SAVED
 * or ERROR.
 */
package com.evletix.duetomadella.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * the entry KEY kept and DOWNLOADED with the file PATH, in the map registered for
 * AUDIO_CACHE_FILENAME or else the one read from that file, and saves it there. Answers SAVED
 * (KEY, PATH) or ERROR (KEY). It is started with startForegroundService, so it shows a
 * notification while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_KEY = "com.evletix.duetomadella.populer.extra.KEY";
    private static final String EXTRA_PATH = "com.evletix.duetomadella.populer.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.evletix.duetomadella.populer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is ignored and gets no broadcast.
            return;
        }

        String filename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // Without a registered map the file is read from disk. A missing or unreadable file
            // ends in ERROR, and nothing is written.
            if (map == null) {
                map = AudioCacheLoader.read(this, filename);
            }
            // On a registered map each setter stores and reports its own change, so that map's
            // listener sees keep, then state, then file name.
            map.setKeep(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // setPath keeps only the file's name, so PATH must lie in the cache directory.
            map.setPath(key, path);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        // AUTOPLAY is not echoed, so AudioCacheService does not start the track a second time.
        Intent i = new Intent("com.evletix.duetomadella.populer.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Both answers carry KEY and PATH.
        i.putExtra(EXTRA_KEY, key);
        i.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
