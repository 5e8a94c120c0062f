/*
 * onHandleIntent reads the item, folder and type extras and resolves the type label before any
 * work, so both toasts can name the sound kind. setSound opens the input stream, builds one
 * ContentValues for the MediaStore row, and branches on the SDK level to create or copy the file.
 * copy always closes the output it is given, and setSound always closes the input in its finally.
 * Every failure propagates to onHandleIntent as an exception, which picks the broadcast and toast.
 * Toasts go through mainHandler because this work runs on the worker thread.
 */
package com.evletix.duetomadella.populer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets an audio item as the ringtone, notification sound or alarm sound. Started by the screens
 * with the item, its playlist folder and the RingtoneManager type; the work runs on the
 * IntentService worker thread. The item's audio (an asset under the folder, or a remote file) is
 * copied to the public Ringtones, Notifications or Alarms directory, added to the MediaStore and
 * made the default sound for the type (from Android 10 on, scoped storage: the MediaStore creates
 * the file). The result goes out as a local RINGTONE_SET or ERROR broadcast, and a toast tells the
 * user.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";

    /**
     * Created in onCreate on the main looper; showToast posts to it from the worker thread.
     */
    private Handler mainHandler;

    public SetRingtoneService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // If the item extra is missing, item is null and setSound throws NullPointerException,
        // which the RuntimeException catch turns into the error toast and broadcast.
        AudioItem item = intent.getParcelableExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evletix.duetomadella.populer.SetRingtoneService.AUDIO_FOLDER");
        // Any type other than TYPE_NOTIFICATION or TYPE_ALARM falls into the ringtone branch of
        // the three mapping switches below.
        int type = intent.getIntExtra("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);

        // The label is computed outside the try so that the failure toast can use it too.
        String label = getTypeLabel(type);
        try {
            setSound(item, folder, type);
            showToast(getString(R.string.sound_set, item.title, label));
            sendResult("com.evletix.duetomadella.populer.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // Missing asset, failed download, storage or MediaStore refusal, or WRITE_SETTINGS
            // withdrawn after the screen checked it (SecurityException).
            showToast(getString(R.string.unable_to_set_sound, label));
            sendResult("com.evletix.duetomadella.populer.SetRingtoneService.ERROR");
        }
    }

    /**
     * Copies the item's audio into the public directory of the type, adds the copy to the
     * MediaStore flagged for the type and makes it the default sound. Any failing step throws.
     */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String name;
        InputStream in;
        if (item.isAsset()) {
            // For an asset, the file name comes from the last component of item.uri, while the
            // bytes are read from assetPath(folder).
            name = new File(item.uri).getName();
            in = getAssets().open(item.assetPath(folder));
        } else {
            name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) {
                throw new IOException("No file name in " + item.uri);
            }
            in = new URL(item.uri).openStream();
        }

        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The extension is taken after the last dot and lower-cased with Locale.US, so the
            // result does not depend on the device language. For example, "Song.MP3" is looked up
            // as "mp3". A name without a dot, or with an unknown extension, leaves MIME_TYPE
            // unset.
            int dot = name.lastIndexOf('.');
            String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(dot + 1).toLowerCase(Locale.US));
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Marks the row for its use; for example, TYPE_ALARM sets IS_ALARM to true.
            values.put(getFlagColumn(type), true);

            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore creates the file in the public directory named by
                // RELATIVE_PATH and hands out a stream to fill it; the row stays pending till then.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryType(type));
                // The row is inserted pending, and pending rows stay hidden from other apps until
                // IS_PENDING is cleared after the copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                copy(in, resolver.openOutputStream(uri));
                // The values are cleared so the update changes only IS_PENDING and does not resend
                // the other columns.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
                // The directory is created on first use. If it is neither present nor creatable,
                // the method stops before any row or file is touched.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // The row of an earlier copy at the same path would make the insert fail.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()});
                // An existing file of the same name in the directory is overwritten.
                copy(in, new FileOutputStream(file));
                // DATA is set only now, so the delete above and this insert both refer to the same
                // absolute path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }

            // This is reached only after a row exists, so uri is never null here.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } finally {
            // The input stream is closed on every path, including a refused insert or a failed
            // copy.
            in.close();
        }
    }

    // Copies the audio into the output and closes the output.
    private void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // read returns -1 only at end of stream; each pass writes just the count bytes
            // actually read.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when reading fails, so callers hand ownership of the
            // stream to this method.
            out.close();
        }
    }

    private void sendResult(String action) {
        Intent result = new Intent(action);
        // A broadcast carrying CATEGORY_DEFAULT only matches receivers whose filter lists that
        // category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // Toasts need a looper, so they are shown from the main thread.
    private void showToast(final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the service can be destroyed before the
                // posted runnable runs.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * getTypeLabel, getDirectoryType and getFlagColumn share one mapping, with ringtone as the
     * default; a new type has to be added to all three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getFlagColumn(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
