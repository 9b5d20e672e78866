package com.mivorio.dev453956.app976468;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: resolves a section's MAIN/LAUNCHER entry from the manifest, starts it as Android does
 * with the podcast host's stand-in served on port 8000, lets its playlist load, and prints the
 * screen's title and rows. Run with {@code mvn -B test -Dtest=StartApp [-Dsection=37451]}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Defaults to section 37451 when no -Dsection is passed.
        String section = System.getProperty("section", "37451");
        AppHost host = new AppHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // Matches the entry whose class name ends in ".Podcast" plus the section number and fails
        // with a clear message when none does.
        ActivityInfo entry = host.app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .map(resolved -> resolved.activityInfo)
                .filter(info -> info.name.endsWith(".Podcast" + section))
                .findFirst().orElseThrow(() -> new AssertionError("no launcher entry for section " + section));
        TestHost standIn = null;
        try {
            standIn = new TestHost(8000);
        } catch (IOException alreadyServed) {
            // The stand-in is served by another process.
        }
        try {
            // The activity gets the launcher intent with its own class set, as a real launch
            // would; setup runs it through create, start and resume.
            Activity screen = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class),
                    launcher.setClassName(entry.packageName, entry.name)).setup().get();
            host.settle();
            System.out.println(screen.getTitle());
            RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Each row gets a fresh view holder with a throwaway parent, so rows are bound one
                // by one without a real RecyclerView layout.
                RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(screen), adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                StringBuilder line = new StringBuilder();
                for (int id : new int[] {R.id.title_text, R.id.date_text, R.id.time_total, R.id.status_text}) {
                    TextView text = row.itemView.findViewById(id);
                    // Views a row layout lacks, and empty texts, are skipped, so each line holds
                    // only what the row shows.
                    if (text != null && text.getText().length() > 0) {
                        line.append(text.getText()).append("  ");
                    }
                }
                System.out.println("  " + line.toString().trim());
            }
        } finally {
            if (standIn != null) {
                standIn.close();
            }
        }
    }
}
