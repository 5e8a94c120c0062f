/*
 * IntentService that loads one cache map from a private JSON file, registers it with
 * AudioCacheService and reports the outcome as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. AudioCacheUpdater also calls read when no map is registered.
 */
package com.evletix.duetomadella.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map on a worker thread and registers it with
 * AudioCacheService.registerCacheMap before answering LOADED. A missing file is answered with
 * FILE_NOT_FOUND, a bad one with ERROR. Every answer carries the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evletix.duetomadella.populer.extra.FILENAME");
        // Stays FILE_NOT_FOUND unless the file exists. registerCacheMap runs only after a full
        // parse, so a bad file never replaces a registered map.
        String result = "FILE_NOT_FOUND";
        if (getFileStreamPath(filename).exists()) {
            try {
                AudioCacheService.registerCacheMap(filename, read(this, filename));
                result = "LOADED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        Intent i = new Intent("com.evletix.duetomadella.populer.AudioCacheLoader.broadcast." + result);
        // Because of this category, a receiver's filter must list CATEGORY_DEFAULT to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so the receiver gets back whatever it sent.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Reads a map written by AudioCacheSaver.write.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The whole byte buffer is decoded at once, so multi-byte UTF-8 characters that
            // straddle two reads stay intact.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
        } finally {
            in.close();
        }
    }
}
