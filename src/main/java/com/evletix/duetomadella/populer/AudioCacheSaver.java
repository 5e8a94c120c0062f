/*
 * IntentService that writes a registered cache map to disk through a temporary file and reports
 * the result. AudioCacheUpdater shares write, and savingNotification gives both services their
 * foreground notification.
 */
package com.evletix.duetomadella.populer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME with AudioCacheService.registerCacheMap to the app's
 * private file of that name, one request at a time on a worker thread, and answers SAVED or ERROR
 * with the FILENAME. It is started with startForegroundService, so it shows a notification while
 * it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.evletix.duetomadella.populer.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request calls startForeground at once, before IntentService queues the
        // intent, as a service launched with startForegroundService must.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR also covers a filename that has no registered map.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR.
            }
        }

        Intent i = new Intent("com.evletix.duetomadella.populer.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, unlike the loader, which returns every extra.
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        // true removes the notification once the queue is empty and the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Writes the map as JSON to a temporary private file and renames it to filename. Writers of
     * both the saver and the updater take turns.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        String temp = filename + ".tmp";
        // MODE_PRIVATE replaces any temp file left by an earlier failed write.
        OutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
        try {
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // The rename comes only after the stream is closed, so readers of filename see either the
        // old content or the whole new one, never a partial write. A failed rename leaves the old
        // file in place and is reported as IOException.
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Cannot rename " + temp);
        }
    }

    // The foreground notification of the saver and the updater, on AudioCacheService's channel.
    static Notification savingNotification(Context context) {
        // setOnlyAlertOnce keeps repeated posts of this notification from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }
}
