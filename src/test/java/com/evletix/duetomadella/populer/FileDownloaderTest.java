package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from a local server, alone and as AudioCacheService requests them.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.evletix.duetomadella.populer.";
    private final List<String> replies = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<String> accepts = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    started.countDown();
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(new byte[10000]);
            } catch (Exception e) {
                // The client has gone.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void cacheServiceDownloadIsKeptAndPlayedFromTheFile() {
        Host host = new Host();
        listen(host.app, "AudioCache.broadcast.");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = base + "a.mp3";
        cache.onStartCommand(download(uri, null), 0, 1);
        host.settle(1500);

        assertEquals("[STATUS_CHANGE, STATUS_CHANGE, STATUS_CHANGE, DOWNLOADING, "
            + "STATUS_CHANGE, STATUS_CHANGE, DOWNLOADED]", replies.toString());
        assertEquals("[audio/*]", accepts.toString());
        File file = new File(cache.getFilePath(uri));
        assertEquals(20000, file.length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again with autoplay, the saved copy is played without a download.
        Intent play = new Intent(host.app, AudioService.class).setAction(P + "audio.action.PLAY");
        PendingIntent autoPlay = PendingIntent.getService(host.app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(download(uri, autoPlay), 0, 2);
        assertEquals(P + "audio.action.PLAY", shadowOf(host.app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(1, accepts.size());
    }

    @Test
    public void htmlReplyAndCancelLeaveNoFile() throws Exception {
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        listen(downloader, "FileDownloader.broadcast.");
        File page = new File(downloader.getFilesDir(), "page");
        downloader.onHandleIntent(job(base + "page.html", page));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[DOWNLOADING, ERROR]", replies.toString());
        assertFalse(page.exists());

        replies.clear();
        final File slow = new File(downloader.getFilesDir(), "slow");
        Thread worker = new Thread(() -> downloader.onHandleIntent(job(base + "slow.mp3", slow)));
        worker.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
            .putExtra(P + "extra.FROM_URI", base + "slow.mp3")
            .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
        release.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DOWNLOADING", replies.get(0));
        assertEquals("CANCELLED", replies.get(replies.size() - 1));
        assertFalse(replies.contains("DOWNLOADED"));
        assertFalse(slow.exists());
        assertFalse(new File(slow.getPath() + ".part").exists());
    }

    private Intent download(String uri, PendingIntent autoPlay) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
            .putExtra(P + "extra.AUTOPLAY", autoPlay != null).putExtra(P + "extra.AUTOPLAY_INTENT", autoPlay);
    }

    private Intent job(String uri, File to) {
        ArrayList<String> html = new ArrayList<>();
        html.add("text/html");
        return new Intent().putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", to.getPath())
            .putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis() - 1000)
            .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", html);
    }

    // Records the last part of each local broadcast whose action starts with the prefix.
    private void listen(Context context, final String prefix) {
        String[] names = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "PROGRESS",
            "CANCELLED", "ERROR"};
        String[] actions = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            actions[i] = prefix + names[i];
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                replies.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, AudioCacheTest.filter(actions));
    }
}
