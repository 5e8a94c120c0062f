/*
 * Helpers that give the app's label resource id and turn it into the app name.
 */
package com.evletix.duetomadella.populer;

import android.content.Context;

/**
 * The app's name, the fallback of the share text.
 */
final class AppInfo {
    private AppInfo() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int resId) {
        // 0 means the manifest label has no resource id, so the label is loaded through the
        // package manager.
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
