/*
 * Drives each of the three audio screens through Robolectric as a user would: it opens the screen,
 * reads the rows of its list, taps a row, long-presses for the item menu, shares, and taps the
 * toolbar. start builds the screen and a fresh Host, so every test calls it first, and the After
 * method tears the screen down again. row, text, longPress and sharedText read what the screen
 * shows or sends, and the tests compare that with titles built from the screen's number. One share
 * intent is consumed per sharedText call, so each share must be followed by exactly one read.
 */
package com.evletix.duetomadella.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issues 2 and 3 through the three screens as Android runs them: start, rows, row tap, item menu,
 * share and "go to current track".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenListTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Every test runs once for each screen name, and the name labels the run; each name must
        // be a class in this package.
        return Arrays.asList(new Object[][] {{"Audio611401"}, {"Audio611407"}, {"Audio611516"}});
    }

    private final String screen;
    private final String number;
    private Host host;
    private ActivityController<? extends AppCompatActivity> controller;
    private AppCompatActivity activity;

    public ScreenListTest(String screen) {
        this.screen = screen;
        // Drops the five-letter prefix, so "Audio611401" gives "611401", from which expected
        // titles such as "Sample 611401" are built.
        this.number = screen.substring(5);
    }

    @SuppressWarnings("unchecked")
    private void start() throws Exception {
        host = new Host();
        // Resolved by name in the test's own package, so a screen class that is renamed or moved
        // breaks this cast at run time.
        Class<? extends AppCompatActivity> cls = (Class<? extends AppCompatActivity>)
                Class.forName(getClass().getPackage().getName() + "." + screen);
        // setup() takes the screen through create, start and resume to visible, so the rows and
        // toolbar exist before any test reads them.
        controller = Robolectric.buildActivity(cls).setup();
        activity = controller.get();
        host.settle(1000);
    }

    /** Gone like a finished screen, so its receivers hear no later test's broadcasts. */
    @After
    public void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Takes a child index, not an adapter position; the two agree only while the list is
        // unscrolled and its first row sits at the top.
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // A hidden or gone field reads as "", so a row whose description is not shown compares
        // equal to an empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Long-presses a row and gives the entries of the context menu dialog it shows. */
    private List<MenuItem> longPress(int position) {
        // performLongClick is true only if the row handled the press; the context menu then shows
        // as the newest dialog, whose list entries are the menu items.
        assertTrue(row(position).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((MenuItem) adapter.getItem(i));
        }
        // Dismissed before returning so no open dialog is left behind when the caller selects an
        // item or long-presses again.
        dialog.dismiss();
        return items;
    }

    private static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }

    private String sharedText() {
        // Each call takes the oldest started intent not yet read, so a second share in the same
        // test reads its own intent rather than the first.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(sent);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startsWithTitleControlsAndTheFixedRows() throws Exception {
        start();
        assertEquals("Audio " + number, activity.getSupportActionBar().getTitle().toString());
        for (int id : new int[] {R.id.play, R.id.seekbar, R.id.track_title}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // No server: Audio611516's playlist entry is left out, its other rows show.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Sample " + number, text(row(0), R.id.title));
        assertEquals("A short sample shipped with the app", text(row(0), R.id.description));
        assertEquals("Remote " + number, text(row(1), R.id.title));
        assertEquals("Live " + number, text(row(2), R.id.title));
        assertEquals("A live stream", text(row(2), R.id.description));
    }

    @Test
    public void rowTapStartsTheTrackInTheService() throws Exception {
        start();
        assertTrue(row(0).performClick());
        host.settle(300);
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Sample " + number, service.getCurrentItem().title);
    }

    @Test
    public void longPressShowsTheItemEntries() throws Exception {
        start();
        // Only the first five entries are fixed here; further entries, such as the offline ones
        // ScreenOfflineTest checks, may follow.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(longPress(1)).subList(0, 5));
        // Without telephony there is no ringtone entry.
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Set on the already-running screen; the menu is built anew on each long press, so the
        // change shows on the next press.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (String title : titles(longPress(0))) {
            assertFalse(title, title.contains("ringtone"));
        }
    }

    /**
     * Selects the entry titled "Share", if there is one; without it nothing is sent and sharedText
     * fails on its null check.
     */
    private String contextShare(int position) {
        for (MenuItem item : longPress(position)) {
            if (item.getTitle().toString().equals("Share")) {
                activity.onContextItemSelected(item);
            }
        }
        return sharedText();
    }

    @Test
    public void contextShareSendsTheTextBuiltFromTheItem() throws Exception {
        start();
        // Row 1 has no artist or year, so the text is "Listening to ", the title, a space and the
        // item's url.
        assertEquals("Listening to Remote " + number + " http://localhost:8000/audio" + number + ".mp3",
                contextShare(1));
        // Reads the screen's private field named "playlist" by reflection, so renaming that field
        // breaks this test.
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(activity);
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).year = "1999";
        // With artist and year set, row 0 gains " (Artist, 1999)" and no url follows it.
        assertEquals("Listening to Sample " + number + " (Artist, 1999)", contextShare(0));
        // With an empty title, the share text falls back to the item's url alone, as the next
        // assertion shows for row 2.
        playlist.getItem(2).title = "";
        assertEquals("Listening to http://localhost:8000/live" + number, contextShare(2));
    }

    /** Taps an item of the toolbar's menu. */
    private void toolbarItem(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // True only when the menu has an item with this id and its action ran.
        assertTrue(menu.performIdentifierAction(id, 0));
    }

    @Test
    public void toolbarShareAndGotoCurrentTrack() throws Exception {
        start();
        // No track yet: the app name.
        toolbarItem(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());

        // Tapping row 0 makes "Sample " plus the number the current track, which the next share
        // then names in place of the app name.
        row(0).performClick();
        host.settle(300);
        toolbarItem(R.id.share);
        assertEquals("Listening to Sample " + number, sharedText());

        toolbarItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
