/*
 * Tests the background tasks behind Track info directly, without a screen. HttpInfoTask and
 * AssetInfoTask read file tags through the shadow metadata retriever. RemoteInfoTask fetches
 * listener stats from a local HTTP server. Every callback is appended to calls, and finish waits
 * for the background work and then drains the main looper so the posted callbacks run before the
 * asserts. The failure test checks each error code followed by the shared empty stats object.
 */
package com.mivorio.dev453956.app976468;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** Calls the listeners got, in order: "error url code", then the stats. */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Records RemoteInfoTask results in calls: errors as "error url code", stats as the object
     * itself.
     */
    private final RemoteInfoTask.DownloadListener listener = new RemoteInfoTask.DownloadListener() {
        public void onResult(ListenerStats stats) {
            calls.add(stats);
        }

        public void onError(String url, int code) {
            calls.add("error " + url + " " + code);
        }
    };

    /** Waits for the background work, then runs the callback it posted to the UI thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Fails with a timeout rather than hanging if the background work never ends.
        task.get(10, TimeUnit.SECONDS);
        // Idling the main looper runs the result callback that the task posted to the UI thread.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private TrackInfo trackInfo(AsyncTask<?, ?, ?> task) throws Exception {
        finish(task);
        // Exactly one callback is expected; the cast fails if it is something other than track
        // info.
        assertEquals(1, calls.size());
        return (TrackInfo) calls.get(0);
    }

    @Test
    public void remoteFileTags() throws Exception {
        try (TestHost host = new TestHost(0)) {
            String url = host.url("episodes/37471-1.wav");
            // Shadow metadata is keyed by data source, here the URL the task will open.
            ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");
            HttpInfoTask task = new HttpInfoTask(calls::add);
            task.execute(url);
            TrackInfo info = trackInfo(task);
            assertEquals("Artist", info.artist);
            assertEquals("Album", info.album);
            // No year was registered, so the field stays null.
            assertNull(info.year);
        }
    }

    @Test
    public void assetFileTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The key is built from the descriptor, offset and length, so it matches what the task
        // hands the retriever for this asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()), METADATA_KEY_YEAR, "2001");
        AssetInfoTask task = new AssetInfoTask(calls::add);
        task.execute(fd);
        assertEquals("2001", trackInfo(task).year);
    }

    @Test
    public void liveStreamStats() throws Exception {
        try (TestHost host = new TestHost(0)) {
            RemoteInfoTask task = new RemoteInfoTask(listener);
            task.execute(host.url("live.wav"));
            finish(task);
            assertEquals(1, calls.size());
            ListenerStats stats = (ListenerStats) calls.get(0);
            assertEquals("3 1 12 64 9 128 Test Tone & Friends", stats.currentListeners + " " + stats.serverStatus + " "
                    + stats.peakListeners + " " + stats.maxListeners + " " + stats.uniqueListeners + " " + stats.bitrate
                    + " " + stats.getSongTitle());
        }
    }

    /** A page that is no stats line (-1) or a missing page (-3) is final; a dead server (-2) may pass. */
    @Test
    public void failuresStillEndInEmptyResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // A one-element array so the handler lambda can see the status the loop sets.
        int[] status = {200};
        server.createContext("/", exchange -> {
            byte[] body = "<html><body>offline</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // -2 must come last: it stops the server, and the server is never restarted.
        for (int code : new int[] {-1, -3, -2}) {
            // 404 unless the case below changes it: 200 serves an HTML page that holds no stats
            // line, and a stopped server leaves nothing to answer.
            status[0] = 404;
            if (code == -1) {
                status[0] = 200;
            } else if (code == -2) {
                server.stop(0);
            }
            calls.clear();
            RemoteInfoTask task = new RemoteInfoTask(listener);
            task.execute(url);
            finish(task);
            assertEquals("error " + url + " " + code, calls.get(0));
            // After the error, listeners must still get the shared empty stats object itself, not
            // a copy.
            assertSame(ListenerStats.empty(), calls.get(1));
        }
        // A file whose tags cannot be read gives a null info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        calls.clear();
        HttpInfoTask task = new HttpInfoTask(calls::add);
        task.execute(url);
        // The single callback carries null, so trackInfo returns null.
        assertNull(trackInfo(task));
    }

    /**
     * Asset path, opened through the asset manager in assetFileTags.
     */
    private static final String ASSET = "Podcast37470/podcast_playlist_976468_453956_37470/intro.wav";
}
