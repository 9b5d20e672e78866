/*
 * Small theme lookups: an attribute's resource id in the current theme, the primary text color of
 * a given theme, and a tint derived from a color. A caller can chain them, resolving the toolbar
 * theme id, reading its text color and then tinting.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Looks up the toolbar theme and the control tint the episode screens derive from it. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that attr points to in the context's theme, or 0 when it is not set. */
    public static int resolveThemeAttribute(Context ctx, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so the id of the final resource is
        // returned. A plain value such as a literal color yields 0.
        return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary text color of the given theme, white when it has none. */
    public static int resolveThemeValue(Context ctx, int themeResId) {
        TypedArray a = new ContextThemeWrapper(ctx, themeResId).obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            // In finally, so the array is recycled even if getColor throws.
            a.recycle();
        }
    }

    /** The control tint for a text color: its RGB at about 87% opacity (alpha 0xDF). */
    public static int resolveColor(int color) {
        // For example, 0xFF212121 becomes 0xDF212121; any alpha the input had is discarded.
        return (color & 0x00FFFFFF) | 0xDF000000;
    }
}
