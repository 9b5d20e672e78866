// Stand-in for the analytics service: nothing is reported; it only looks up the names the screens show.
package com.mivorio.dev453956.app976468;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/** Names the app and its screens for the screens' texts. */
public final class AnalyticsHelper {

    /**
     * Holds only static lookups, so no instance is made.
     */
    private AnalyticsHelper() {
    }

    /** The string resource of the app label (the manifest gives it as @string/app_name). */
    public static int getLabelId(Context ctx) {
        // Read from ApplicationInfo rather than from R, so it follows whatever label resource the
        // manifest sets.
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context ctx, int labelId) {
        // Resolved against the context's current locale and configuration.
        return ctx.getString(labelId);
    }

    /** The index of a screen class in R.array.activity_000_classes, 0 when it is not listed. */
    public static int getActivityIndex(Context ctx, String activityClassName) {
        // indexOf matches the whole class name string exactly and gives -1 when no entry matches.
        int index = Arrays.asList(ctx.getResources().getStringArray(R.array.activity_000_classes)).indexOf(activityClassName);
        // -1 becomes 0, so an unlisted screen reads as the first listed one.
        return Math.max(index, 0);
    }

    /** The manifest label of the screen at that index of R.array.activity_000_classes, else the app label. */
    public static String getActivityName(Context ctx, int index) {
        String className = ctx.getResources().getStringArray(R.array.activity_000_classes)[index];
        PackageManager pm = ctx.getPackageManager();
        try {
            // The ComponentName pairs this app's package with the listed class; flag 0 asks for no
            // extra metadata, only the activity's own manifest entry.
            return pm.getActivityInfo(new ComponentName(ctx, className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the listed class is not declared as an activity of this package.
            return getLabel(ctx, getLabelId(ctx));
        }
    }
}
