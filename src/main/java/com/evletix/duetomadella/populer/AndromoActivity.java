/*
 * Base activity that lays out the screen through the subclass's setContentView(), installs an
 * optional toolbar as the action bar and shows the Up arrow when isParentReachable() says so.
 * After creation it hands on the toolbar colours and posts onDelayedAdLoad to the main thread. Up
 * resolves getParentClassNamesArray() in order through findParentClass, opens the first match and
 * finishes this screen. ReachabilityChecker runs the same lookup.
 */
package com.evletix.duetomadella.populer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the list screens. onCreate sets the content view through the subclass's setContentView()
 * and sets up the toolbar. Up navigation goes to the first parent class name that resolves to an
 * activity of this package.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    protected boolean getHandleCustomWindowColor() { return false; }

    protected boolean isDetailActivity() { return false; }

    protected boolean isToolbarEnabled() { return false; }

    protected String getActivityTypeForAnalytics() { return ""; }

    protected String getActivityTitleForAnalytics() { return ""; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar exists only once the subclass's layout
        // is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Null when the theme has no action bar and no toolbar was installed, and then the Up
        // arrow is skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclasses inflate their controls after super.onCreate, so the toolbar colours are handed
     * on once creation is complete.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // Posting to the decor view queues the call behind the work already waiting on the main
        // thread, so the ad load comes after creation has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Toolbar colours for the subclass: -1 means none, use the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Posted once the screen is created, so that subclasses can load their ad after start-up.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Adds the base's menu items (none) and returns the platform result. It calls
     * super.onCreateOptionsMenu(menu), not onCreateOptionsMenu(menu), which the subclass overrides.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP brings an existing instance of the parent forward and closes the
                // activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // This screen finishes even when no parent resolves, so Up then acts like Back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the first name, in array order, that loads, is an Activity subclass and starts with
     * this package's name plus a dot. With package com.evletix.duetomadella.populer, the name
     * com.evletix.duetomadella.populer.Audio611401 passes and android.app.Activity does not.
     * Returns null for a null array or when nothing matches.
     */
    private Class<?> findParentClass(String[] classNames) {
        if (classNames != null) {
            for (String className : classNames) {
                try {
                    Class<?> cls = Class.forName(className);
                    if (android.app.Activity.class.isAssignableFrom(cls)
                            && className.startsWith(getPackageName() + ".")) {
                        return cls;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this build: try the next one.
                }
            }
        }
        return null;
    }

    /**
     * Tells whether a parent screen can be reached; the answer is kept once known. The style tag is
     * not used.
     */
    public static class ReachabilityChecker {
        private Boolean reachable;

        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.findParentClass(activity.getParentClassNamesArray()) != null;
            }
            return reachable;
        }
    }
}
