/*
 * The track-info flow is checked on each screen: a row's long-press menu, the progress dialog
 * while metadata is fetched, and the info dialog with its sections. Asset and url tags come from
 * Robolectric's metadata retriever, registered under the names it gives each source. A live
 * station's figures come from a page on port 8000. The ManagedDialogs shadow hands showDialog and
 * removeDialog to Activity's real code, so the dialogs are prepared, removed and restored across
 * recreate() as on a device. Screen fields such as the playlist, the pending task and the last
 * failed uri are read by reflection.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/** Track info as a user reaches it on each screen: item menu, wait dialog, info dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenTrackInfoTest.ManagedDialogs.class)
public class ScreenTrackInfoTest {

    /**
     * Android's own managed dialogs: Robolectric's showDialog prepares a dialog only when it creates
     * it, its removeDialog does not dismiss, and it saves no dialog with the activity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * direct = true makes calls reach Activity's own methods rather than this shadow, so
         * forwarding does not loop back into it.
         */
        @ForType(value = Activity.class, direct = true)
        interface Real {
            boolean showDialog(int id, Bundle args);
            void removeDialog(int id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio611401"}, {"Audio611407"}, {"Audio611516"}});
    }

    /**
     * Expected multi-line sections are joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private final String screen;
    /**
     * The screen name minus its first five characters, e.g. "611401"; it appears in titles and
     * urls.
     */
    private final String n;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;
    /**
     * Whatever a test binds on port 8000; stop() closes it so the next test can bind the port
     * again.
     */
    private AutoCloseable server;

    public ScreenTrackInfoTest(String screen) {
        this.screen = screen;
        this.n = screen.substring(5);
    }

    @Before
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // Robolectric names a descriptor source after the descriptor object; name an asset by its
        // offset in the package, so a test can tag it before the screen opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
        Host host = new Host();
        controller = Robolectric.buildActivity((Class<? extends AppCompatActivity>)
                Class.forName(getClass().getPackage().getName() + "." + screen)).setup();
        activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Settles up to 100 rounds until rows 0 to 2 exist.
        for (int i = 0; i < 100 && list.getChildCount() < 3; i++) {
            host.settle(100);
        }
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.close();
        }
        // Undoes the descriptor naming set in start().
        DataSource.reset();
    }

    @Test
    public void assetAndUrlItemsShowTheirTags() throws Exception {
        // Row 0's tags are registered under the asset's source name before the screen reads it;
        // row 1's are keyed by its url string instead.
        DataSource source = assetSource();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        // No server is bound in this test; row 1's tags come only from the retriever entry for
        // this url.
        String url = "http://localhost:8000/audio" + n + ".mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // The wait dialog shows at once, and it must be gone by the time the info dialog shows.
        Dialog wait = trackInfo(0);
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        Dialog info = infoDialog();
        assertFalse(wait.isShowing());
        assertEquals("Sample " + n, text(info, R.id.title_text));
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Record", text(info, R.id.album_text));
        assertEquals("A short sample shipped with the app", text(info, R.id.description_text));
        // Row 0 has no year tag, so both the year text and its heading are hidden.
        assertNull(text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertNull(text(info, R.id.shoutcast_text));
        info.dismiss();

        trackInfo(1);
        info = infoDialog();
        // Row 1 gets only a year, so its artist section stays hidden.
        assertEquals("1999", text(info, R.id.year_text));
        assertNull(text(info, R.id.artist_text));
    }

    @Test
    public void liveItemShowsStationLines() throws Exception {
        LocalServer local = bind(LocalServer::new);
        server = local;
        // The assertions below expect the comma fields as listeners 12, online state 1, peak 40,
        // max 100, unique 9, bitrate 128, then the song shown under the title.
        local.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Band - Song</body></html>");

        trackInfo(2);
        Dialog info = infoDialog();
        assertEquals("Live " + n + NL + NL + "Band - Song", text(info, R.id.title_text));
        assertEquals("Stream online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.artist_text));
        // A successful fetch leaves no failed uri recorded.
        assertNull(field("lastFailedInfoUri"));
    }

    @Test
    public void anotherPageIsRecordedAndNotAskedAgain() throws Exception {
        LocalServer local = bind(LocalServer::new);
        server = local;
        local.serve("/7.html", "text/html", "<html><body>No such page</body></html>");
        String live = "http://localhost:8000/live" + n;

        trackInfo(2);
        Dialog info = infoDialog();
        assertEquals("Live " + n, text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(live, field("lastFailedInfoUri"));
        info.dismiss();

        trackInfo(2);
        // One idle is enough for the second request: the info dialog shows without a new fetch,
        // and the page is still hit only once.
        shadowOf(Looper.getMainLooper()).idle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Live " + n, text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(1, local.hits("/7.html"));
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch() throws Exception {
        // A station that takes the connection and never answers.
        ServerSocket silent = bind(() -> new ServerSocket(8000, 5, InetAddress.getByName("127.0.0.1")));
        server = silent;
        Dialog wait = trackInfo(2);
        // The task is read before cancelling because the screen clears the field, as checked
        // below.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field(taskField());
        wait.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(task.isCancelled());
        assertNull(field(taskField()));
        assertFalse(wait.isShowing());
        // No info dialog followed: the cancelled wait is still the latest dialog.
        assertSame(wait, ShadowDialog.getLatestDialog());
    }

    @Test
    public void waitWithNothingPendingShowsError() throws Exception {
        // Dialog id 3 is shown directly, without choosing track info first; after one idle it must
        // be closed and the error toasted.
        activity.showDialog(3);
        Dialog wait = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(wait.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialogAndPendingFetchSurviveRotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(assetSource(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        trackInfo(0);
        // The first recreate happens while the fetch is pending, so its result must reach the new
        // activity's info dialog.
        controller.recreate();
        activity = controller.get();
        assertEquals("Band", text(infoDialog(), R.id.artist_text));

        // The second recreate happens with the info dialog showing; it must come back owned by the
        // new activity with the same texts.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing() && info.getOwnerActivity() == activity);
        assertEquals("Band", text(info, R.id.artist_text));
        assertEquals("Sample " + n, text(info, R.id.title_text));
    }

    /** The source Robolectric names for the asset of row 0 (folder/uri in the package). */
    private DataSource assetSource() throws Exception {
        Playlist list = (Playlist) field("playlist");
        // Opens row 0's asset the way the screen does; only the offset and length are used after
        // closing, and with start()'s transform the source is named "package@" plus the offset.
        AssetFileDescriptor afd = activity.getAssets().openFd(list.folder + "/" + list.getItem(0).uri);
        afd.close();
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Long-presses a row and picks "Track info" from its menu; gives the wait dialog. */
    private Dialog trackInfo(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The long press opens the context menu as an AlertDialog whose list items are the
        // MenuItems.
        list.getChildAt(row).performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListAdapter items = ((android.app.AlertDialog) menu).getListView().getAdapter();
        MenuItem choice = null;
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                choice = item;
            }
        }
        // The menu is dismissed before dispatching, so the latest dialog afterwards is the one the
        // choice opens.
        menu.dismiss();
        activity.onContextItemSelected(choice);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main thread until the info dialog shows, and gives it. */
    private static Dialog infoDialog() throws InterruptedException {
        // Up to 500 rounds with 20 ms sleeps, so at least 10 s, since the fetch finishes off the
        // main thread; only a dialog holding title_text counts, not the wait dialog.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d.isShowing() && d.findViewById(R.id.title_text) != null) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no info dialog");
    }

    /** The text of a dialog section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Any visibility but VISIBLE, GONE or INVISIBLE, counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Opens a server on port 8000, waiting while another test run holds the port. */
    private static <T> T bind(Callable<T> server) throws Exception {
        // Only BindException is retried: up to 600 tries 200 ms apart, about two minutes.
        for (int i = 0; ; i++) {
            try {
                return server.call();
            } catch (BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private String taskField() {
        // The field holding the running fetch is named differently on each screen.
        return screen.equals("Audio611401") ? "currentTask" : screen.equals("Audio611407") ? "pendingTask" : "metadataTask";
    }

    private Object field(String name) throws Exception {
        // getDeclaredField looks only at the screen class itself, not its superclasses.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }
}
