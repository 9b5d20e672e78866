/*
 * Runs each section's PlaylistManager, an IntentService, on the LOAD, EXPAND, SAVE and CANCEL jobs
 * the screens send, and records the local broadcasts each job sends as short "NAME STATUS ID"
 * strings. run builds a fresh service for every job, so anything carried from one job to the next
 * lives outside the instance. saveShell writes an empty saved playlist with a chosen age, so
 * LOAD's freshness rules can be exercised.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The eight PlaylistManagers' jobs, sent as the screens send them, seen through their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev453956.app976468.";
    private static final String E = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Action and component both come from the section name; Class.forName fails the test if that
     * section has no manager class.
     */
    private Intent job(String section, String action) throws Exception {
        return new Intent(P + "Podcast" + section + ".PlaylistManager.action." + action, null, app,
                Class.forName(P + "Podcast" + section + "_PlaylistManager"));
    }

    private Intent load(String section, long maxAge) throws Exception {
        return job(section, "LOAD").putExtra(E + "FILENAME", "Podcast" + section + "_playlist.json")
                .putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String section) throws Exception {
        Intent intent = job(section, "EXPAND").putExtra(E + "FILENAME", "Podcast" + section + "_playlist.json")
                .putExtra(E + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // TRACK_TYPES maps to the "types" array and the others to their lower-case name, so
            // FILES looks up Podcast37451_track_files; a missing array would give id 0.
            String name = "Podcast" + section + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(E + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    /** Runs the job on a new service instance, first giving it `cancel` if not null; returns the broadcasts as "NAME STATUS ID". */
    @SuppressWarnings("unchecked")
    private List<String> run(Intent intent, Intent cancel) throws Exception {
        // Everything before "action.", such as P + "Podcast37451.PlaylistManager.", is also the
        // start of the manager's broadcast names.
        String prefix = intent.getAction().substring(0, intent.getAction().indexOf("action."));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The broadcast name after the prefix, then STATUS and PLAYLIST_ID where present,
                // e.g. "PLAYLIST_NOT_LOADED STALE".
                String text = i.getAction().substring(prefix.length() + "broadcast.".length());
                for (String key : new String[] {"STATUS", "PLAYLIST_ID"}) {
                    text += i.hasExtra(E + key) ? " " + i.getStringExtra(E + key) : "";
                }
                got.add(text);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        if (cancel == null) {
            // Without cancel the controller delivers the job through the normal IntentService path
            // and then destroys the service.
            Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        } else {
            // With cancel, onStartCommand hands the cancel to the instance first, then reflection
            // calls the protected onHandleIntent on this thread with the real job, so the job
            // meets an instance that has already seen the cancel.
            IntentService service = Robolectric.buildIntentService(cls, cancel).create().get();
            service.onStartCommand(cancel, 0, 1);
            Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        }
        // Local broadcasts go through the main looper, so they are flushed before the receiver is
        // removed; removing it keeps later runs from adding to this list.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        return got;
    }

    /** The empty playlist a screen publishes before it expands, saved dated `age` ms ago. */
    private String saveShell(String section, long age) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Podcast" + section + "/podcast_playlist_976468_453956_" + section;
        builder.detailActivityClassName = P + "Podcast" + section + "_Episode";
        // A built playlist with no tracks, saved through PlaylistLoader under the file name LOAD
        // reads.
        new Playlist.PlaylistLoader(builder.build()).save(app, "Podcast" + section + "_playlist.json");
        File file = app.getFileStreamPath("Podcast" + section + "_playlist.json");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        // Rewrites the first timestamp field to now minus age, the value LOAD compares with its
        // max age.
        Files.write(file.toPath(), text.replaceFirst("\"timestamp\":\\d+",
                "\"timestamp\":" + (System.currentTimeMillis() - age)).getBytes("UTF-8"));
        // The path becomes the playlist id the broadcasts carry.
        return builder.path;
    }

    @Test
    public void loadExpandSaveAndCancelInEverySection() throws Exception {
        try (TestHost host = new TestHost(8000)) {
            for (String s : new String[] {"37451", "37453", "37458", "37468", "37469", "37470", "37471", "37472"}) {
                assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load(s, 86400000L), null));
                String id = saveShell(s, 2 * 86400000L);
                // The shell is two days old and the limit one day, so LOAD reports STALE; with a
                // limit of 0 the next line loads the same file.
                assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load(s, 86400000L), null));
                assertEquals(Arrays.asList("PLAYLIST_LOADED " + id), run(load(s, 0), null));
                // SAVE_AFTER_EXPANDING makes the expand job send PLAYLIST_SAVED right after
                // PLAYLIST_EXPANDED.
                assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + id, "PLAYLIST_SAVED"), run(expand(s), null));
                app.deleteFile("Podcast" + s + "_playlist.json");
                // With the file deleted, a fresh instance given only SAVE still writes it, so the
                // expanded playlist outlives the instance that built it.
                assertEquals(Arrays.asList("PLAYLIST_SAVED"),
                        run(job(s, "SAVE").putExtra(E + "FILENAME", "Podcast" + s + "_playlist.json"), null));

                Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
                loader.open(app, "Podcast" + s + "_playlist.json");
                Playlist saved = loader.readPlaylist(app);
                int expected = 0;
                for (String type : app.getResources().getStringArray(expand(s).getIntExtra(E + "TRACK_TYPES_RES_ID", 0))) {
                    // Each FEED track yields two items from the test feeds and every other type
                    // one, so two feeds and one live stream would give five.
                    expected += type.equals("FEED") ? 2 : 1;
                }
                assertEquals(expected, saved.size());
                assertEquals(id, saved.folder);
                assertEquals("Podcast" + s + "_Episode", saved.ownerName);

                // A CANCEL delivered before the job turns LOAD into an ERROR with status
                // CANCELLED_LOADING and no playlist id.
                assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(load(s, 0), job(s, "CANCEL")));
            }
        }
    }

    @Test
    public void unfetchableFeedOrUnreadableFileFails() throws Exception {
        String id = saveShell("37451", 0);
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + id), run(load("37451", 0), null));
        // Nothing serves the feed at localhost:8000 here.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING " + id), run(expand("37451"), null));
        // "{}" parses as JSON but has none of a saved playlist's fields, and LOAD reports
        // ERROR_LOADING.
        Files.write(app.getFileStreamPath("Podcast37451_playlist.json").toPath(), "{}".getBytes("UTF-8"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load("37451", 0), null));
    }
}
