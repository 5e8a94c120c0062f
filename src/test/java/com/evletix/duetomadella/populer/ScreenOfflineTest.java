/*
 * Exercises saving a remote track for offline use from each screen's item menu, against a small
 * HTTP server on local port 8000. start registers no cache map, builds the screen and takes the
 * AudioCacheService from a fresh Host; offers and choose then read and select item-menu entries by
 * their resolved title. Each test opens its server through onPort8000, which waits for the port to
 * free, and closes it again at the end. The download, play, cancel, delete and restart paths are
 * checked through the cache entry's keep flag and state, the file on disk, and the server's hit
 * count.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Offline use through the screens: their item menu reaches AudioCacheService, which downloads the
 * url item from the local server, and the screens' cache check repairs the entries.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenOfflineTest {
    /**
     * Resource ids of the item-menu titles; offers and choose match entries by the resolved
     * string, so changing a title string changes what these find.
     */
    private static final int SAVE = R.string.audio_context_menu_save_offline;
    private static final int PLAY_NOW = R.string.audio_context_menu_play_now;
    private static final int CANCEL = R.string.audio_context_menu_cancel_download;
    private static final int DELETE = R.string.audio_context_menu_delete_download;
    private static final int PLAY = R.string.audio_context_menu_play;
    private static final int PAUSE = R.string.audio_context_menu_pause;
    private static final int STOP = R.string.audio_context_menu_stop;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio611401"}, {"Audio611407"}, {"Audio611516"}});
    }

    private final String screen;
    private final String path;
    private final String uri;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private AudioCacheService cache;

    public ScreenOfflineTest(String screen) {
        this.screen = screen;
        path = "/audio" + screen.substring(5) + ".mp3";
        uri = "http://localhost:8000" + path;
    }

    @Test
    public void saveForOfflineKeepsTheFilePlaysItAndDeletes() throws Exception {
        // try-with-resources closes the server even when an assertion fails, freeing port 8000 for
        // the next test.
        try (LocalServer server = onPort8000(LocalServer::new)) {
            server.serve(path, "audio/mpeg", new byte[3000]);
            start();
            // Row 0 is an asset, row 2 a live stream: neither can be saved.
            assertFalse(offers(0, SAVE) || offers(0, PLAY_NOW) || offers(2, SAVE) || offers(2, PLAY_NOW));
            assertTrue(offers(1, SAVE) && offers(1, PLAY_NOW));
            assertFalse(offers(1, DELETE) || offers(1, CANCEL));

            choose(1, SAVE);
            host.settle(1500);
            // hits is read as the number of requests made for the path; exactly one shows the save
            // downloaded the file once.
            assertEquals(1, server.hits(path));
            assertTrue(cache.getCacheItem(uri).keep);
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
            File file = new File(cache.getFilePath(uri));
            // 3000 is the size of the body served above, so a partial or padded file fails here.
            assertEquals(3000, file.length());
            assertTrue(offers(1, DELETE));
            assertFalse(offers(1, SAVE) || offers(1, PLAY_NOW));

            // Played from the menu, the saved copy plays without another request.
            choose(1, PLAY);
            host.settle(500);
            AudioService player = host.service(AudioService.class);
            assertTrue(player.isPlaying());
            assertFalse(player.isStreaming());
            // The count staying at 1 after playback, with isStreaming false, shows the saved file
            // was played and the server was not asked again.
            assertEquals(1, server.hits(path));

            // Pause, restart and stop act on the item playing and are offered only there.
            assertFalse(offers(1, PLAY) || offers(0, PAUSE) || offers(0, STOP));
            choose(1, PAUSE);
            host.settle(300);
            assertTrue(player.isPaused());
            // Progress and position are first set to nonzero values, 1200 and 5000, so that the
            // reset entry has something to bring back to 0.
            cache.setItemProgress(uri, 1200);
            player.seekTo(5000);
            host.settle(100);
            choose(1, R.string.audio_context_menu_reset_progress);
            host.settle(100);
            assertEquals(0, cache.getCacheItem(uri).progress);
            assertEquals(0, player.getPosition());
            choose(1, STOP);
            host.settle(300);
            assertTrue(player.isStopped());

            // Delete removes the file and clears the keep flag, after which the menu offers saving
            // again instead of deleting.
            choose(1, DELETE);
            host.settle(500);
            assertFalse(file.exists());
            assertFalse(cache.getCacheItem(uri).keep);
            assertTrue(offers(1, SAVE));
            assertFalse(offers(1, DELETE));
        }
    }

    @Test
    public void downloadAndPlayPlaysTheSavedFile() throws Exception {
        try (LocalServer server = onPort8000(LocalServer::new)) {
            server.serve(path, "audio/mpeg", new byte[3000]);
            start();
            choose(1, PLAY_NOW);
            host.settle(1500);
            AudioService player = host.service(AudioService.class);
            assertEquals(1, server.hits(path));
            assertTrue(cache.isCached(uri));
            assertTrue(player.isPlaying());
            assertEquals(uri, player.getCurrentItem().uri);
            assertFalse(player.isStreaming());
        }
    }

    @Test
    public void cancelIsOfferedWhileQueuedAndStopsTheDownload() throws Exception {
        // HeldServer sends half the body and then waits, so the download stays in progress long
        // enough to be cancelled.
        try (HeldServer server = onPort8000(() -> new HeldServer(path))) {
            start();
            choose(1, SAVE);
            // Not yet handed to the downloader: queued.
            assertTrue(offers(1, CANCEL));
            assertFalse(offers(1, SAVE));
            host.settle(500);
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(uri).state);
            // Cancel is chosen while the server still holds back the second half; releasing it
            // afterwards lets the connection finish, and neither the file nor a ".part" file
            // beside it may remain.
            choose(1, CANCEL);
            host.settle(200);
            server.release.countDown();
            host.settle(800);
            File file = new File(cache.getFilePath(uri));
            assertFalse(file.exists());
            assertFalse(new File(file.getPath() + ".part").exists());
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
            assertTrue(offers(1, SAVE));
        }
    }

    @Test
    public void restartUnbindsLoadsTheSavedMapAndChecksTheFiles() throws Exception {
        try (LocalServer server = onPort8000(LocalServer::new)) {
            server.serve(path, "audio/mpeg", new byte[3000]);
            start();
            choose(1, SAVE);
            host.settle(1500);
            File file = new File(cache.getFilePath(uri));
            assertTrue(file.exists());

            // Stopping the screen must drop both of its service bindings, and restarting it must
            // bind both again.
            controller.pause().stop();
            assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
            assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
            // The check run on the next start keeps an entry whose file is there...
            controller.restart().resume();
            host.settle(500);
            assertTrue(cache.getCacheItem(uri).keep);
            assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());

            // Unbound, the service is destroyed; a new process loads the saved map.
            controller.pause().stop().destroy();
            // onDestroy is called directly on the cache service, and start then registers no map,
            // so the next screen must read the entries back from what was saved.
            cache.onDestroy();
            start();
            assertTrue(offers(1, DELETE));

            // ...and drops the keep flag of one whose file is gone.
            assertTrue(file.delete());
            // A full stop and restart cycle runs the screen's cache check again, which now finds
            // the file deleted.
            controller.pause().stop().restart().resume();
            host.settle(500);
            assertFalse(cache.getCacheItem(uri).keep);
        }
    }

    private void start() throws Exception {
        // A fresh process: no cache map is registered yet.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host = new Host();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName(getClass().getPackage().getName() + "." + screen);
        controller = Robolectric.buildActivity(cls).setup();
        activity = controller.get();
        // Taken only after setup, when the screen has started the service.
        cache = host.service(AudioCacheService.class);
        host.settle(1000);
    }


    private boolean offers(int row, int title) {
        // Host.itemMenu maps the item menu's titles to its items, so this is a lookup by the
        // resolved title string.
        return Host.itemMenu(activity, row).containsKey(activity.getString(title));
    }

    private void choose(int row, int title) {
        MenuItem item = Host.itemMenu(activity, row).get(activity.getString(title));
        // The title is passed as the message, so a missing entry names itself in the failure.
        assertNotNull(activity.getString(title), item);
        activity.onContextItemSelected(item);
    }

    // Other test runs may hold the playlists' port for a while.
    private static <T> T onPort8000(Callable<T> open) throws Exception {
        // Retries only a BindException, 100 ms apart: the 601st attempt, at tries 600, rethrows
        // after about 60 s of waiting; any other exception propagates at once.
        for (int tries = 0; ; tries++) {
            try {
                return open.call();
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Answers the path with half of its 20000 bytes, the rest only once released; other paths 404.
     */
    private static final class HeldServer extends Thread implements AutoCloseable {
        /**
         * Counted down by the test to send the rest of the body, or by close.
         */
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Bound in a field initializer, which runs before the constructor body, so a busy port
         * throws BindException out of the constructor and onPort8000 retries.
         */
        private final ServerSocket socket = new ServerSocket(8000, 50, InetAddress.getByName("127.0.0.1"));
        private final String path;

        HeldServer(String path) throws IOException {
            this.path = path;
            // path is set before the thread starts, so run always sees it.
            start();
        }

        @Override
        public void run() {
            while (true) {
                // One request per connection; the client socket is closed when the response ends.
                try (Socket client = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String request = in.readLine();
                    // The headers are read up to the blank line so the response is only written
                    // after the whole request has arrived.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                        // Headers are ignored.
                    }
                    OutputStream out = client.getOutputStream();
                    // The trailing space in the match keeps a longer path that merely starts with
                    // this one from being answered.
                    if (request != null && request.startsWith("GET " + path + " ")) {
                        // Content-Length announces all 20000 bytes while only 10000 follow before
                        // the wait, so the client reads half and then blocks for the rest.
                        out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 20000\r\n\r\n").getBytes());
                        out.write(new byte[10000]);
                        out.flush();
                        release.await();
                        out.write(new byte[10000]);
                    } else {
                        out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                    }
                } catch (IOException | InterruptedException e) {
                    if (socket.isClosed()) {
                        return;
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Released first so a handler waiting in await can return, then the socket is closed
            // to end the accept loop; without the release that handler would wait forever.
            release.countDown();
            socket.close();
        }
    }
}
