/*
 * Requests are handled one at a time: onHandleIntent checks for a cancel, skips existing files,
 * then streams the reply into target.part, reporting through reply() as DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR. Cancels are written to cancelTimes from onStartCommand on
 * the main thread and read by isCancelled on the worker thread, which is why that map is
 * concurrent. Each broadcast name is the BROADCAST prefix plus the event, sent through
 * LocalBroadcastManager within this app.
 */
package com.evletix.duetomadella.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one address at a time on a worker thread into a temporary file, which is renamed to
 * the target path once complete, so a file at the target path is always whole. CANCEL is handled
 * in onStartCommand on the main thread: it stops every queued or running job for its address that
 * was requested at or before its time stamp. Every reply carries the extras of the request.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.evletix.duetomadella.populer.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.evletix.duetomadella.populer.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.evletix.duetomadella.populer.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evletix.duetomadella.populer.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.evletix.duetomadella.populer.extra.TIMESTAMP";

    // Latest cancel time of each address.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Entries are never removed, so a cancel keeps stopping later requests of the same address
     * whose time stamp is equal or older.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so the cancel reaches queued and running jobs.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without its own time stamp uses the current time, covering every request
            // made before it.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        // CANCEL is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        // A request without a time stamp counts as time 0, so any recorded cancel for its address
        // stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(uri, timestamp)) {
            reply("CANCELLED", intent);
            return;
        }

        // A file at the target path is complete, so it is kept unless overwriting.
        if (target.exists() && !intent.getBooleanExtra("com.evletix.duetomadella.populer.extra.OVERWRITE", false)) {
            reply("DOWNLOADED", intent);
            return;
        }

        reply("DOWNLOADING", intent);
        // Placed next to the target, so the final renameTo stays within one directory.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.evletix.duetomadella.populer.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Drops parameters and case: text/HTML; charset=utf-8 becomes text/html, the form
            // compared against the unacceptable list.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.evletix.duetomadella.populer.extra.UNACCEPTABLE_MIME_TYPES");
            // Integer division keeps only the status class: 200 and 206 pass, while 304 or 404 end
            // as an ERROR with the message HTTP 304 or HTTP 404.
            if (code / 100 != 2) {
                replyError(intent, "HTTP " + code);
                return;
            }
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                replyError(intent, mimeType);
                return;
            }

            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always report, since now minus 0 exceeds 500.
            long lastSent = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read, so a cancel stops the copy within one
                // buffer of 8192 bytes.
                while (!isCancelled(uri, timestamp) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    if (now - lastSent >= 500) {
                        lastSent = now;
                        // Each report copies the request extras, so receivers can match it to its
                        // request.
                        Intent progress = new Intent().putExtras(intent);
                        progress.putExtra("com.evletix.duetomadella.populer.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.evletix.duetomadella.populer.extra.TOTAL_BYTES", total);
                        reply("PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // Checked again because the loop also ends at end of stream; a cancel that arrived
            // meanwhile still discards the finished file.
            if (isCancelled(uri, timestamp)) {
                part.delete();
                reply("CANCELLED", intent);
            } else if (part.renameTo(target)) {
                reply("DOWNLOADED", intent);
            } else {
                part.delete();
                replyError(intent, "Cannot write " + target.getPath());
            }
        } catch (IOException e) {
            // The .part file is removed on every failure path, so only a successful rename leaves
            // a file behind.
            part.delete();
            replyError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Equal time stamps count as cancelled, so a cancel sent with a request's own time stamp
        // stops that request.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void replyError(Intent request, String message) {
        Intent error = new Intent().putExtras(request);
        error.putExtra("com.evletix.duetomadella.populer.extra.ERROR_MESSAGE", message);
        reply("ERROR", error);
    }

    // Sends a broadcast with the extras of the given intent.
    private void reply(String name, Intent extras) {
        Intent i = new Intent(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(extras);
        broadcastManager.sendBroadcast(i);
    }
}
