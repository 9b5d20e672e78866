/*
 * Reads screen facts from the context's resources: whether the smallest width marks a large
 * screen, and the current display width in pixels.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;

/** Display facts that ColumnGridLayoutManager sizes its columns by. */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Adapts the column count on large screens (smallest width of 600dp or more). */
    public static boolean useAdaptiveColumns(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The width in pixels that the requested column count is meant for: the display's width. */
    public static int getReferenceWidth(Context ctx) {
        // widthPixels follows the current orientation, so it changes on rotation.
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }
}
