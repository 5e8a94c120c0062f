/*
 * Tests the tasks that fetch track details. LiveInfoTask reads a station's status page over a
 * local HTTP server and reports to a TrackListener, while InfoTask and AssetInfoTask read tags
 * through the shadowed MediaMetadataRetriever and report to a TrackInfoCallback. Both listeners
 * append a label to calls and keep the last result in a field, so each test checks the order of
 * the callbacks as well as their content. Every test must run its task through finish before
 * asserting, because the callbacks only arrive once the main looper is drained.
 */
package com.evletix.duetomadella.populer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set by startServer; stays null in tests that start no server, which stopServer allows for.
     */
    private HttpServer server;
    private final List<String> calls = new ArrayList<>();
    /**
     * The last metadata passed to onTrackLoaded; after a failure the tests expect the shared
     * TrackMetadata.empty() instance here.
     */
    private TrackMetadata loaded;
    /**
     * The last TrackInfo passed to onTrackInfo, which is null for a file without tags.
     */
    private TrackInfo tags;

    private final LiveInfoTask.TrackListener listener = new LiveInfoTask.TrackListener() {
        @Override
        public void onTrackLoaded(TrackMetadata metadata) {
            calls.add("loaded");
            loaded = metadata;
        }

        @Override
        public void onTrackFailed(String uri, int state) {
            // The state codes seen in these tests are -3 when the page is not a status line and -1
            // when the connection is refused.
            calls.add("failed " + uri + " " + state);
        }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add("info");
            tags = info;
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** A SHOUTcast v1 server: the page for browsers only, audio for any other agent. */
    private String startServer(final String body) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only agents containing Mozilla get the status page, so liveTaskReadsStationPage
            // passes only if the task sends such a User-Agent.
            boolean browser = agent != null && agent.contains("Mozilla");
            exchange.getResponseHeaders().set("Content-Type", browser ? "text/html" : "audio/mpeg");
            byte[] bytes = (browser ? body : "ID3audio").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URI names the stream, not /7.html. The task has to reach /7.html from it by itself,
        // because any other path finds no context and gets a 404.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Waits at most 15 seconds, then throws TimeoutException; an exception in the background
        // work comes back wrapped in an ExecutionException.
        task.get(15, SECONDS);
        // The task's completion callbacks are queued on the main looper, and idle runs them on the
        // test thread so that calls is filled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveTaskReadsStationPage() throws Exception {
        // The asserts expect the fields in this order: current listeners, status, peak, max,
        // unique, bitrate, then title. The title keeps its own commas, and &amp; is decoded to &.
        String uri = startServer("<html><body>12,1,40,100,9,128,Band - Song, Part 2 &amp; more"
                + "</body></html>");
        finish(new LiveInfoTask(listener).execute(uri));

        assertEquals(Arrays.asList("loaded"), calls);
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.streamStatus);
        assertEquals(40, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Band - Song, Part 2 & more", loaded.getSongTitle());
    }

    @Test
    public void liveTaskReportsFailuresThenEmpty() throws Exception {
        String uri = startServer("<html><body>Not a status page</body></html>");
        finish(new LiveInfoTask(listener).execute(uri));
        // In both failure cases the failure is reported first and a load of the empty metadata
        // follows, so the listener still gets onTrackLoaded.
        assertEquals(Arrays.asList("failed " + uri + " -3", "loaded"), calls);
        assertSame(TrackMetadata.empty(), loaded);

        calls.clear();
        loaded = null;
        // Binding a socket and then closing it leaves a local port that refuses connections, which
        // exercises the connect-failure path.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String closed = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
        socket.close();
        finish(new LiveInfoTask(listener).execute(closed));
        assertEquals(Arrays.asList("failed " + closed + " -1", "loaded"), calls);
        assertSame(TrackMetadata.empty(), loaded);
    }

    @Test
    public void infoTaskReadsTagsOrNull() throws Exception {
        // Nothing listens on this port; the shadow retriever answers from metadata registered
        // under this exact URL string.
        String url = "http://127.0.0.1:8000/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        finish(new InfoTask(callback).execute(url));
        assertEquals(Arrays.asList("Song", "Band", "Record", "1999"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));

        // Nothing is registered for this path, and the task is expected to report null rather than
        // a TrackInfo with null fields.
        finish(new InfoTask(callback).execute("/sdcard/untagged.mp3"));
        assertEquals(Arrays.asList("info", "info"), calls);
        assertNull(tags);
    }

    @Test
    public void assetInfoTaskReadsTagsAndClosesDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 zero bytes give the descriptor real content; the asset window below, offset
            // 16 and length 32, covers bytes 16 to 47.
            out.write(new byte[64]);
        }
        final boolean[] closed = {false};
        // Records close() instead of closing: the shadow's close needs java.io opened on JDK 17.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The metadata is keyed by descriptor, offset and length. The test therefore checks that
        // the task passes the asset's start offset 16 and length 32 to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        finish(new AssetInfoTask(callback).execute(afd));

        assertEquals(Arrays.asList("info"), calls);
        assertEquals("Band", tags.artist);
        // A key that was not registered comes back as null, not as an empty string.
        assertNull(tags.title);
        // The task must close the descriptor it was given once it has read it.
        assertTrue(closed[0]);
    }
}
