package com.evletix.duetomadella.populer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Android's part for the tests and the start command: it creates the services the app binds and
 * starts, hands them their intents and lets the main thread and the workers run. The media player is
 * Robolectric's; the provider makes every track playable for a minute.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> starts = new HashMap<>();
    private int startId;

    Host() {
        // LocalBroadcastManager keeps one instance for the process; each test has a new
        // application, so screens of earlier tests must not hear this one's broadcasts.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The screens bind the player with any of its actions; the cache service with none.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), bindable(AudioService.class));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
                cache.getComponent(), bindable(AudioCacheService.class));
    }

    /** Creates a service that the screens bind, and gives its binder. */
    private <T extends Service> IBinder bindable(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls).create();
        services.put(cls.getName(), controller);
        return controller.get().onBind(new Intent(app, cls));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Long-presses a row of the screen's list and reads the entries of its context menu dialog. */
    static Map<String, MenuItem> itemMenu(Activity activity, int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        Map<String, MenuItem> items = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem item = (MenuItem) adapter.getItem(i);
            items.put(item.getTitle().toString(), item);
        }
        dialog.dismiss();
        return items;
    }

    /** Draws a view as the screen shows it (a picture only in NATIVE graphics mode). */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many start intents the service has been handed. */
    int starts(Class<? extends Service> cls) {
        Integer count = starts.get(cls.getName());
        return count == null ? 0 : count;
    }

    /** Runs posted work, started services and their workers until nothing is left or time is up. */
    void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Robolectric lists bind requests with the started services: the screens bind the player
        // with its START action and the cache service with no action.
        boolean bindable = name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName());
        if (bindable && (intent.getAction() == null || intent.getAction().endsWith(".audio.action.START"))) {
            return;
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        starts.merge(name, 1, Integer::sum);
        controller.get().onStartCommand(intent, 0, ++startId);
    }
}
