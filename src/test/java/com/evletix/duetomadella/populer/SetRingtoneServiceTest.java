/*
 * SetRingtoneService is run directly, with no screen, to check what it writes. Each run calls
 * onHandleIntent on the test thread, then idles the main looper so the local broadcast reaches the
 * receiver from setUp(). After a run the default for the type is read back, and its MediaStore row
 * is checked for the type flag, title, folder and published state, and its bytes against the
 * source. A url item is served by a local HTTP server. A missing asset must only broadcast ERROR.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SetRingtoneService on Robolectric's SDK 35 device: its MediaStore (FakeMediaProvider, scoped
 * storage rules) and Settings.System, read back through RingtoneManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder the item uri is resolved against; the test also reads the same file from it to
     * compare bytes.
     */
    private static final String FOLDER = "Audio611401/playlist_1052841_845159_611401";

    private SetRingtoneService service;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // Only create() is run; tests call onHandleIntent themselves instead of starting the
        // service.
        service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evletix.duetomadella.populer.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void run(String uri, AudioItem.TrackType trackType, int type) {
        // "Track" is the title the MediaStore row must carry.
        AudioItem item = new AudioItem(uri, "Track", "", trackType);
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so idling is needed before results is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemBecomesDefaultSoundOfEachType() throws IOException {
        // The three arrays are aligned by index: the type, its standard folder and its MediaStore
        // flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        ContentResolver resolver = service.getContentResolver();
        byte[] asset = read(service.getAssets().open(FOLDER + "/audio611401.wav"));
        for (int i = 0; i < types.length; i++) {
            run("audio611401.wav", AudioItem.TrackType.ASSET, types[i]);

            assertEquals("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET", results.get(i));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(service, types[i]);
            // One query checks the type's flag, the title, the folder and IS_PENDING.
            Cursor row = resolver.query(uri, new String[]{flags[i], MediaStore.MediaColumns.TITLE,
                    MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING}, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals("Track", row.getString(1));
            assertTrue(row.getString(2).startsWith(dirs[i]));
            // IS_PENDING 0 means the row was published after writing.
            assertEquals(0, row.getInt(3));
            row.close();
            assertArrayEquals(asset, read(resolver.openInputStream(uri)));
        }

        // A url item is fetched over HTTP and replaces the ringtone.
        final byte[] remote = "remote audio".getBytes("UTF-8");
        // Port 0 lets the system pick a free port, read back for the url below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, remote.length);
                exchange.getResponseBody().write(remote);
                exchange.close();
            }
        });
        server.start();
        try {
            run("http://127.0.0.1:" + server.getAddress().getPort() + "/audio611401.mp3",
                    AudioItem.TrackType.URL, RingtoneManager.TYPE_RINGTONE);
        } finally {
            // The server stops even if the run throws.
            server.stop(0);
        }
        // The fourth broadcast, after the three asset runs.
        assertEquals("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET", results.get(3));
        assertArrayEquals(remote, read(resolver.openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE))));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Copies in 8192-byte chunks until end of stream, then closes the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void missingAssetSendsError() {
        run("missing.wav", AudioItem.TrackType.ASSET, RingtoneManager.TYPE_ALARM);

        // Exactly one broadcast, ERROR, and no alarm default written.
        assertEquals(Collections.singletonList("com.evletix.duetomadella.populer.SetRingtoneService.ERROR"), results);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
    }
}
