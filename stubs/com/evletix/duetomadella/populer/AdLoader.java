package com.evletix.duetomadella.populer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads no ad and keeps the ad
 * area hidden.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void refreshAd() {
    }
}
