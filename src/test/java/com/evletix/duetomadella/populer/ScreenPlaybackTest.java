/*
 * Checks playback as the user drives it from each screen, reading the AudioService a fresh Host
 * provides in setUp. open builds a screen by name and waits until the service has a playlist and
 * the list shows rows, so every test starts from a screen with rows ready. Helpers tap rows and
 * buttons, select menu items and advance the main looper clock, then read back the service state,
 * the visible controls and the activated row. Several tests close or stop one screen and open
 * another on the same Host, which shows how the service outlives a screen.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Playback as the user drives it from each screen: rows, control buttons, menu, seek bar, the
 * repeat and shuffle modes, and what the screen shows while the service plays or pauses.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * Every test runs once for each named screen class in this package.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio611401"}, {"Audio611407"}, {"Audio611516"}});
    }

    private final String screen;
    private Host host;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;

    public ScreenPlaybackTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // A new Host per test, created before the screen so the screen's services come from it.
        host = new Host();
        open();
    }

    private void open() throws ClassNotFoundException {
        open(screen);
    }

    @SuppressWarnings("unchecked")
    private void open(String name) throws ClassNotFoundException {
        controller = Robolectric.buildActivity((Class<? extends AppCompatActivity>)
                Class.forName(getClass().getPackage().getName() + "." + name)).setup();
        activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Settles in 100 ms steps, at most 50 times (about 5 s), until the service has a playlist
        // and the adapter has rows; the loop ends quietly if they never appear, leaving later
        // assertions to fail.
        for (int i = 0; i < 50 && (service().getPlaylist() == null || list.getAdapter() == null
                || list.getAdapter().getItemCount() == 0); i++) {
            host.settle(100);
        }
        host.settle(200);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void tapRow(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling alone does not bind the row; the explicit layout pass gives the holder for
        // this position a view, since findViewHolderForAdapterPosition gives null for a row that
        // is not laid out.
        list.scrollToPosition(row);
        list.layout(0, 0, list.getWidth(), list.getHeight());
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle(100);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle(100);
    }

    private void menu(int id) {
        // Bypasses the toolbar and hands the screen a bare item, so only the id is matched.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String playing() {
        return service().getCurrentItem().title;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private void idleFor(long millis) {
        // Moves the main looper's clock forward by millis, running every post that falls due
        // within that time, then settles briefly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle(50);
    }

    /**
     * Gives the adapter position of the first activated child, or -1 when no child shown is
     * activated.
     */
    private int activatedRow() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).isActivated()) {
                return list.getChildAdapterPosition(list.getChildAt(i));
            }
        }
        return -1;
    }

    private String title(int row) {
        return service().getPlaylist().getItem(row).title;
    }

    @Test
    public void rowTapPlaysAndButtonsDriveTheService() {
        String sample = "Sample " + screen.substring(5);
        tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(sample, playing());
        assertEquals(sample, text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The foreground notification's tap intent must open this same screen class.
        assertEquals(activity.getClass().getName(), shadowOf(shadowOf(service())
                .getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(sample, playing());

        click(R.id.next);
        assertEquals(title(1), playing());
        assertEquals(title(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(sample, playing());

        tapRow(2);
        assertEquals(title(2), playing());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSetModesToastsAndPreferences() {
        // One preference file is read for all three screens, so the modes set here are stored
        // under that shared name.
        android.content.SharedPreferences prefs = activity.getSharedPreferences(
                "com.evletix.duetomadella.populer.AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());

        // Each tap moves the repeat mode one step on, OFF to ONE_TRACK to ALL_TRACKS and back to
        // OFF, with a matching toast and stored name; the loop assumes it starts from OFF.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(modes[i], service().getRepeatMode());
        }

        // The menu's submenus set the same modes, without a toast.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // The latest toast is still the last repeat toast, showing the menu items posted none.
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playingRowAndShuffleStateAreDrawnApart() {
        tapRow(1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        Bitmap playingRow = Host.draw(list.findViewHolderForAdapterPosition(1).itemView);
        Bitmap otherRow = Host.draw(list.findViewHolderForAdapterPosition(0).itemView);
        // Compares a single pixel near the top-left corner, where the playing row's drawing
        // differs from the other row's.
        assertNotEquals(otherRow.getPixel(1, 1), playingRow.getPixel(1, 1));

        Bitmap shuffleOff = Host.draw(activity.findViewById(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertFalse(shuffleOff.sameAs(Host.draw(activity.findViewById(R.id.indicator_shuffle))));
    }

    @Test
    public void playbackMovesOnAtTheEndOfATrackByTheRepeatMode() {
        // Every source reports a 1000 ms length with no preparation delay, so each idleFor(1200)
        // runs one track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        int last = service().getPlaylist().size() - 1;
        tapRow(0);
        idleFor(1200);
        assertEquals(title(1), playing());
        assertEquals(title(1), text(R.id.track_title));

        click(R.id.indicator_repeat); // ONE_TRACK
        idleFor(1200);
        assertEquals(title(1), playing());
        assertEquals(AudioService.PlaybackState.Playing, service().getState());

        click(R.id.indicator_repeat); // ALL_TRACKS
        // From track 1, last - 1 track ends reach the last track, and one more end wraps to track
        // 0.
        for (int i = 1; i < last; i++) {
            idleFor(1200);
        }
        assertEquals(title(last), playing());
        idleFor(1200);
        assertEquals(title(0), playing());

        click(R.id.indicator_repeat); // OFF
        // With repeat off, the last track's end stops playback instead of wrapping.
        tapRow(last);
        idleFor(1200);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void seekBarSeeksThePlayingTrack() {
        tapRow(0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        // Calls the listener directly with fromUser true, as a drag would; progress is in
        // milliseconds, so 30000 reads as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle(50);
        assertEquals(30000, service().getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void currentTimeBlinksWhilePausedAndStandsStillWhilePlaying() {
        tapRow(0);
        // Four checks at 500 ms steps while playing: the current time must stay shown throughout.
        for (int i = 0; i < 4; i++) {
            idleFor(500);
            assertEquals(View.VISIBLE, visibility(R.id.time_current));
        }
        click(R.id.pause);
        // While paused, the current time switches between invisible and visible every 500 ms.
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        idleFor(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertTrue(service().getPosition() > 0);
    }

    @Test
    public void aScreenOpenedAgainShowsThePausedTrackAndResumesIt() throws Exception {
        tapRow(1);
        click(R.id.pause);
        // The screen is destroyed while the track is paused; the service held by host keeps its
        // state for the screen opened next.
        controller.pause().stop().destroy();
        host.settle(100);
        open();
        assertEquals(title(1), text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(1, activatedRow());
        idleFor(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(title(1), playing());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void anotherScreensTrackLeavesThisScreenIdleUntilARowIsTapped() throws Exception {
        ActivityController<? extends AppCompatActivity> mine = controller;
        mine.pause().stop();
        // Opens a different screen: Audio611407 when this screen is Audio611401, otherwise
        // Audio611401.
        open(screen.equals("Audio611401") ? "Audio611407" : "Audio611401");
        tapRow(0);
        String theirs = playing();
        controller.pause().stop();
        controller = mine;
        activity = mine.get();
        mine.restart().resume();
        host.settle(1500);
        // Back on this screen, the service holds the other screen's track, so the title shows "No
        // track" and the play button stays up.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        int current = activatedRow();
        click(R.id.next);
        // Next plays the track the other screen left in the service and moves this screen's
        // highlight down one row.
        assertEquals(theirs, playing());
        assertEquals(current + 1, activatedRow());

        tapRow(1);
        // Tapping a row here loads this screen's playlist, whose id ends with "." and the screen's
        // name.
        assertTrue(service().getPlaylist().id.endsWith("." + screen));
        assertEquals(title(1), text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorInTheTitle() {
        // Row 1's url is made to throw on setting the data source, so playing it stops and the
        // title shows the error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "http://localhost:8000/audio" + screen.substring(5) + ".mp3"), new IOException("gone"));
        tapRow(1);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play " + title(1), text(R.id.track_title));
    }
}
