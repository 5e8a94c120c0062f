/*
 * Launches one activity of this package, picked by the system property screen, under Robolectric
 * with native graphics. It prints the action bar title and the visible text of each list row that
 * has been laid out, then saves the drawn window as a PNG. The class name is this package plus the
 * property value, so any AppCompatActivity subclass here can be named, and an unknown name fails
 * with ClassNotFoundException.
 */
package com.evletix.duetomadella.populer;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the screen named by -Dscreen (Audio611401, Audio611407 or Audio611516) as Android would,
 * prints its title and rows, and writes a picture of its window to target/screens/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Defaults to Audio611401 when -Dscreen is absent; the value must be a simple class name,
        // not a qualified one.
        String screen = System.getProperty("screen", "Audio611401");
        Host host = new Host();
        @SuppressWarnings("unchecked")
        Class<? extends AppCompatActivity> cls = (Class<? extends AppCompatActivity>)
                Class.forName(Start.class.getPackage().getName() + "." + screen);
        // setup() runs create, start, postCreate, resume and visible in order, so the views exist
        // before the lookups below.
        AppCompatActivity activity = Robolectric.buildActivity(cls).setup().get();
        host.settle(2000);

        // getSupportActionBar() returns null for an activity without an action bar, and this line
        // would then throw.
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // getChildCount counts only rows the RecyclerView has laid out, not every adapter item, so
        // rows off screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + text(list.getChildAt(i)));
        }

        // The decor view is the whole window, action bar included, not just the content view.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Host.draw(window);
        File file = new File("target/screens/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file);
    }

    /**
     * Collects text depth first: a TextView gives its text, or empty when it is not VISIBLE; a
     * ViewGroup joins its children's non-empty parts with " | "; any other view gives empty. For
     * example, a row holding "A", a GONE TextView and a nested group with "B" and "C" gives "A | B
     * | C". Only a TextView's own visibility is checked, so text inside a hidden group still
     * appears.
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty()) {
                    text.append(text.length() > 0 ? " | " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
