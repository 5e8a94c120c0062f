/*
 * Drives AudioService through start commands with Robolectric's fake media player, where every
 * track lasts 1000 ms. Each test builds a two-track playlist, sends actions through send, and
 * advances the main looper clock with idle so preparing, progress and completion happen. It then
 * checks both the service's own state and the ordered STATE_CHANGED, TRACK_CHANGED and ERROR
 * broadcasts. The tests cover pause and resume, the repeat modes, loading another playlist before
 * playing it, and a failing data source.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.evletix.duetomadella.populer.";
    private static final String A = "http://localhost:8000/a.mp3";
    private static final String B = "http://localhost:8000/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver records the broadcasts in order; received filters and summarises them by action
     * suffix.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every track lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // The category is listed so that broadcasts sent with CATEGORY_DEFAULT match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // A new service is built for each test, after the media info provider is set.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist list(String id) {
        // Both track URIs are http URLs, which the isStreaming assertion in the first test relies
        // on.
        return new Playlist.PlaylistBuilder(id, "list").addTracks(new String[]{A, B},
                new String[]{"Track A", "Track B"}, new String[]{"", ""},
                new String[]{"url", "url"}).build();
    }

    /**
     * Actions that need no track are sent with index -1. idle(0) then runs the work and broadcasts
     * the command posted to the main looper.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances the looper's fake clock, so playback position and track completion move
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> received(String what) {
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(what)) {
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // Each matching broadcast becomes its STATE extra, otherwise its ERROR_MESSAGE,
                // otherwise the suffix itself, so a list of them can be compared as one string.
                result.add(state != null ? state : error != null ? error : what);
            }
        }
        return result;
    }

    @Test
    public void playPausesAndResumesTheSameTrack() {
        Playlist playlist = list(P + "Audio611401");
        service.setPlaylist(playlist);
        send("PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Track B", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        assertEquals(1000, service.getDuration());
        // The notification opens the screen that owns the list.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        // The playlist's id is used as the activity class name that the notification opens.
        assertEquals(playlist.id, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // This advances 400 of the track's 1000 ms before pausing.
        idle(400);

        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        // A position of at least 400 ms shows that PLAY after PAUSE resumes the track rather than
        // restarting it.
        assertTrue(service.getPosition() >= 400);
        // Resuming the same track sends no second TRACK_CHANGED.
        assertEquals(1, received("TRACK_CHANGED").size());
        assertEquals("[Preparing, Playing, Paused, Playing]", received("STATE_CHANGED").toString());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        // The position is -1 once stopped.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist playlist = list("owner");
        service.setPlaylist(playlist);

        // OFF: the last track ends, playback stops there.
        send("PLAY", 1);
        // 1100 ms passes the 1000 ms duration, so the track completes.
        idle(1100);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK: the track starts again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        // Three changes so far: playing index 1, playing index 0, and the ONE_TRACK restart of
        // index 0.
        assertEquals(3, received("TRACK_CHANGED").size());

        // ALL_TRACKS: after the last track comes the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // NEXT moves from index 0 to 1. The track's completion under ALL_TRACKS then wraps to
        // index 0.
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        idle(1100);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void playForAnotherListLoadsItThenPlays() {
        service.setPlaylist(list("first"));
        Intent load = new Intent(P + "Audio611407.PlaylistManager.action.LOAD")
                .setClassName(app, P + "Audio611407_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY");
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "second");
        play.putExtra(P + "extra.TITLE", "Downloaded");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0));
        // The requested list "second" is not the current "first". The service fires the load
        // intent, stays stopped and shows the TITLE extra until that list arrives.
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        assertEquals("Downloaded", service.getNowPlayingText());

        // Another list's load changes nothing; the awaited one is played.
        AudioService.onPlaylistLoaded(list("third"));
        idle(0);
        assertTrue(service.isStopped());
        Playlist second = list("second");
        // The list's id matches the awaited one, so it becomes the playlist and the requested
        // index 1 starts playing.
        AudioService.onPlaylistLoaded(second);
        idle(0);
        assertSame(second, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, second.getCurrentIndex());
    }

    @Test
    public void failureStopsAndBroadcastsError() {
        // setting A as the data source now throws this IOException, so preparing the first track
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("gone"));
        service.setPlaylist(list("owner"));
        send("PLAY", 0);
        assertTrue(service.isStopped());
        // The message names the track's title, and the failure leaves the service stopped rather
        // than skipping to the next track.
        assertEquals("[Unable to play Track A]", received("ERROR").toString());
    }
}
