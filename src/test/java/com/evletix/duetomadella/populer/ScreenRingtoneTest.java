/*
 * Each menu entry is exercised from a row's context menu through to SetRingtoneService, and the
 * system default for that sound type is read back to check it points at row 0's asset. start()
 * fixes the write-settings mode and the storage grant before the screen is built, and registers a
 * receiver that records the service's broadcasts in results. choose() opens a row's menu and picks
 * an entry. The permission dialogs are then driven with click() and answer(), and await() waits
 * for the broadcast. assertDefault() checks the resulting default and its title.
 */
package com.evletix.duetomadella.populer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The item menu's ringtone, notification sound and alarm sound entries, through the screens'
 * permission steps, to SetRingtoneService and the system's default sounds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenRingtoneTest {
    /**
     * Menu entry titles; choose() looks items up by the text of these resources, so they must
     * equal the menu's titles exactly.
     */
    private static final int RINGTONE = R.string.audio_context_menu_ringtone;
    private static final int NOTIFICATION = R.string.audio_context_menu_notification_sound;
    private static final int ALARM = R.string.audio_context_menu_alarm_sound;
    /**
     * Prefix of the service's broadcast actions; start() listens for RINGTONE_SET and ERROR under
     * it.
     */
    private static final String SERVICE = "com.evletix.duetomadella.populer.SetRingtoneService.";

    /**
     * Every test runs once per named screen class; start() loads the class by this name and
     * title() derives row 0's title from it.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio611401"}, {"Audio611407"}, {"Audio611516"}});
    }

    private final String screen;
    private Host host;
    private Activity activity;
    /**
     * Filled in arrival order by the receiver from start(); await() polls its size, so tests index
     * it by how many sounds they have set so far.
     */
    private final List<String> results = new ArrayList<>();

    public ScreenRingtoneTest(String screen) {
        this.screen = screen;
    }

    @Test
    public void eachEntrySetsTheAssetAsThatSound() throws Exception {
        // Both grants are given up front, so each entry goes straight to the service with no
        // dialog.
        start(true, true);
        int[] entries = {RINGTONE, NOTIFICATION, ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] labels = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        // Each pass adds exactly one broadcast, so pass i reads results.get(i); await(i + 1)
        // asserts the exact count, so an extra broadcast from an earlier pass also fails.
        for (int i = 0; i < entries.length; i++) {
            choose(0, entries[i]);
            await(i + 1);
            assertEquals(SERVICE + "RINGTONE_SET", results.get(i));
            assertDefault(types[i]);
            // The toast joins row 0's title and the type's label, e.g. on the first screen's first
            // pass sound_set filled with "Sample 611401" and the ringtone label.
            assertEquals(activity.getString(R.string.sound_set, title(), activity.getString(labels[i])),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withoutGrantsTheDialogsLeadToTheGrantsAndResume() throws Exception {
        // Neither write-settings nor storage is allowed, so the first choice must pass through
        // both steps in turn.
        start(false, false);
        ShadowActivity shadow = shadowOf(activity);
        // Cancel on the write-settings dialog opens nothing.
        choose(0, NOTIFICATION);
        assertEquals(activity.getString(R.string.write_settings_permission_request), message());
        click(DialogInterface.BUTTON_NEGATIVE);
        // peek leaves the started-activity queue untouched, so the positive press below is checked
        // against a fresh queue.
        assertNull(shadow.peekNextStartedActivityForResult());

        choose(0, NOTIFICATION);
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.intent.getData());
        // The system's write-settings screen for this package must be opened for a result, with
        // request code 50.
        assertEquals(50, settings.requestCode);
        // The user allows it on the system screen and comes back: the storage request follows.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result comes back as RESULT_CANCELED, so the screen must resume from the op mode set
        // just before, not from the result code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answer(true);
        await(1);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION);

        // After an earlier refusal the rationale dialog comes first; a refusal sets nothing.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // Write-settings is still allowed, so ALARM skips that dialog and shows the storage
        // rationale first.
        choose(0, ALARM);
        assertEquals(activity.getString(R.string.file_save_permission_request), message());
        click(DialogInterface.BUTTON_POSITIVE);
        answer(false);
        // After the refused prompt the service has still been started only once, by the
        // NOTIFICATION choice.
        host.settle(50);
        assertEquals(1, host.starts(SetRingtoneService.class));
        // The same rationale path, granted this time, leads to the second broadcast.
        choose(0, ALARM);
        click(DialogInterface.BUTTON_POSITIVE);
        answer(true);
        await(2);
        assertDefault(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void liveItemMissingStorageAndNoPhoneAreRefused() throws Exception {
        start(true, true);
        // Row 2 is the live item; it is refused with a toast naming the chosen sound.
        choose(2, NOTIFICATION);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // With storage removed even the asset row is refused; neither refusal may start the
        // service, which is checked after settling.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, ALARM);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        host.settle(50);
        assertEquals(0, host.starts(SetRingtoneService.class));

        // Without a phone no ringtone is offered; the other sounds still are.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // itemMenu builds the row's menu anew, so the phone type set just above applies.
        Map<String, MenuItem> menu = Host.itemMenu(activity, 0);
        assertFalse(menu.containsKey(activity.getString(RINGTONE)));
        assertTrue(menu.containsKey(activity.getString(NOTIFICATION)) && menu.containsKey(activity.getString(ALARM)));
    }

    /**
     * Storage, the write-settings mode and the receiver are set before the activity is built, so
     * the screen's first checks see the chosen grants and no broadcast is missed.
     */
    private void start(boolean canWriteSettings, boolean storage) throws Exception {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(canWriteSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>)
                Class.forName(getClass().getPackage().getName() + "." + screen);
        activity = Robolectric.buildActivity(cls).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Settles up to 50 rounds until the list shows rows 0 to 2, which the tests use.
        for (int i = 0; i < 50 && list.getChildCount() < 3; i++) {
            host.settle(100);
        }
    }

    // The service's worker takes its time (the first MediaStore use longest).
    private void await(int count) {
        // Polls up to 100 rounds, then asserts the exact count, so a missing or an extra broadcast
        // fails.
        for (int i = 0; i < 100 && results.size() < count; i++) {
            host.settle(100);
        }
        assertEquals(count, results.size());
    }

    // What the system's write-settings screen toggles.
    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package; start() uses MODE_ERRORED
        // as the not-allowed state.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    // The system's prompt (the started activity) answers the storage request as Android does.
    private void answer(boolean grant) {
        // The last request must ask for storage and nothing else.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The request shows up as a started activity; its intent is passed back as the result's
        // origin.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        if (grant) {
            // The grant is made before the result arrives, so a permission check the screen makes
            // while handling it agrees with the reported answer.
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // Names and results go under the keys the framework reads a permission prompt's answer
        // from, so the activity treats this result as a permission result.
        Intent data = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {
                        grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, data);
    }

    private String title() {
        // Row 0's expected title, e.g. "Audio611401".substring(5) gives "Sample 611401".
        return "Sample " + screen.substring(5);
    }

    // The default sound of the type is the row 0 asset's copy.
    private void assertDefault(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        assertNotNull(uri);
        // Reads the TITLE of the MediaStore row the default points to; try-with-resources closes
        // the cursor.
        try (Cursor row = activity.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(title(), row.getString(0));
        }
    }

    private String message() {
        // Text of the most recent dialog, whichever dialog that is.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The latest dialog must be a support-library AlertDialog; settling lets whatever the press
     * starts run before the next check.
     */
    private void click(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle(50);
    }


    private void choose(int row, int title) {
        // itemMenu maps each title to its item; the title text is the failure message when the
        // entry is missing.
        MenuItem item = Host.itemMenu(activity, row).get(activity.getString(title));
        assertNotNull(activity.getString(title), item);
        activity.onContextItemSelected(item);
    }
}
