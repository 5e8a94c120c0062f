/*
 * Resolves theme attributes either to the resource id they point at or to a colour, and wraps a
 * context in another theme. The colour helpers all end in the private resolveColor. It requests a
 * one-element attribute array, so index 0 is always the wanted attribute, and it falls back to the
 * given colour when the theme lacks it.
 */
package com.evletix.duetomadella.populer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at, or 0 when it is not set. */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points to another attribute yields
        // the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        // A new wrapper is returned each call; the given theme is applied on top of the context's,
        // which itself is left unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    static int getTextColor(Context context) {
        // The fallback colour is used only when the current theme does not define
        // textColorPrimary.
        return resolveColor(context, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /** The colour of normal controls in the context's theme, or the fallback. */
    static int getControlColor(Context context, int fallback) {
        return resolveColor(context, R.attr.colorControlNormal, fallback);
    }

    static int resolveColor(Context context, int attr) {
        // A missing attribute yields 0.
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally so it returns to the pool whether or not
            // getColor throws; it must not be read afterwards.
            a.recycle();
        }
    }
}
