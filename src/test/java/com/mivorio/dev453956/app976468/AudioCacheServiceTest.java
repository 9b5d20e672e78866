/*
 * Exercises AudioCacheService and its helper services under Robolectric. Each test creates a fresh
 * service and registers a receiver for the cache and progress broadcasts. It starts downloads,
 * loads or saves, then runs whichever service the app started on the test thread through runNext,
 * and idles the main looper so local broadcasts arrive. Downloads fetch from TestHost or from a
 * loopback HttpServer that serve sets up per path. Assertions check the cache state, the files on
 * disk and the broadcasts heard.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app976468.CacheItem.CacheState;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes the app's actions; E prefixes the extras FileDownloader reads.
     */
    private static final String P = "com.mivorio.dev453956.app976468.";
    private static final String E = P + "extra.";
    /**
     * Name of the per-section index that the merge test writes and expects to be removed.
     */
    private static final String OLD_INDEX = "Podcast37451_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in order; only the progress test clears it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;
    private HttpServer server;

    @Before
    public void setUp() {
        // A fresh manager keeps receivers from earlier tests from hearing this test's broadcasts.
        AppHost.freshBroadcasts();
        // Downloads need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets the static entry for this index name, so the service does not start from an index
        // held in memory by an earlier test.
        AudioCacheService.putCache("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // Without CATEGORY_DEFAULT in the filter, broadcasts carrying that category would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Created but never started; tests call its methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the service the app just started on this thread, then delivers its broadcasts. */
    private void runNext() {
        // Something must have been started; with no intent, getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        } else if (name.equals(AudioCacheLoader.class.getName())) {
            Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
        } else {
            // Any other class is treated as AudioCacheSaver, which also receives a start command
            // with start id 1 before its intent is handled.
            Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().startCommand(0, 1).handleIntent();
        }
        // Delivers the broadcasts the service posted while handling the intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 tries of 10 ms, about 10 s. On timeout it returns silently and the next
        // assertion reports the failure.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    private boolean heard(String action) {
        // Matches only AudioCache broadcasts, not FileDownloader progress.
        return heard.stream().anyMatch(intent -> intent.getAction().equals(P + "AudioCache.broadcast." + action));
    }

    private String serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the server listens on loopback only.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            server.start();
        }
        // Each path may be registered once per test; createContext throws IllegalArgumentException
        // on a repeat.
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static HttpHandler body(String type, long length, byte[] bytes) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // In this server a length of 0 sends a chunked body of unknown size, and -1 sends
            // none.
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    private File download(TestHost host, String path) {
        String url = host.url(path);
        // startDownload must accept the url, then runNext performs the download in place.
        assertTrue(acs.startDownload(url, false, false, null));
        runNext();
        return new File(acs.getFilePath(url));
    }

    @Test
    public void downloadedEpisodeIsCached() throws Exception {
        try (TestHost host = new TestHost(0)) {
            String url = host.url("episodes/37451-1.wav");
            File file = download(host, "episodes/37451-1.wav");
            assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));
            // The DOWNLOADED broadcast must have arrived by the time runNext has idled the looper.
            assertTrue(acs.isCached(url) && heard("DOWNLOADED"));
            assertArrayEquals(Files.readAllBytes(new File(TestHost.ROOT, "episodes/37451-1.wav").toPath()),
                    Files.readAllBytes(file.toPath()));
            // Asked again, the cached episode is not fetched and the service leaves the foreground.
            assertTrue(acs.startDownload(url, false, false, null));
            assertTrue(shadowOf(acs).isForegroundStopped());
        }
    }

    @Test
    public void deletedEpisodeLeavesCache() throws Exception {
        try (TestHost host = new TestHost(0)) {
            File file = download(host, "episodes/37453-1.wav");
            assertTrue(acs.deleteCache(host.url("episodes/37453-1.wav")));
            // Deleting finishes asynchronously, so the test waits for DELETED before checking the
            // file.
            await(() -> heard("DELETED"));
            assertFalse(file.exists() || acs.isCached(host.url("episodes/37453-1.wav")));
        }
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() throws Exception {
        CountDownLatch resume = new CountDownLatch(1);
        // Sends 3 MiB, then blocks until resume is released or 10 s pass, keeping the download
        // mid-transfer.
        String url = serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3 << 20]);
                out.flush();
                resume.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 << 20]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        acs.startDownload(url, false, false, null);
        // startCommand instead of handleIntent, so the download runs off the test thread while the
        // test goes on.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        File file = new File(acs.getFilePath(url));
        // The file appearing shows the download has begun writing.
        await(file::exists);

        acs.cancelDownload(url);
        // Delivers the intent cancelDownload started, as start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy(); // as the system does after stopSelf
        // Released only after destroy, so the server finishes its body after the download was
        // cancelled.
        resume.countDown();
        await(() -> !file.exists());
        assertFalse(file.exists());
        // Passes only if the partial file was removed and the state is CANCELLED rather than
        // ERROR.
        assertEquals(CacheState.CANCELLED, acs.getStatus(url));
    }

    @Test
    public void savedIndexLoadsInNewService() throws Exception {
        String url = "http://127.0.0.1/a.mp3";
        // Loading the current index starts a loader service, which runNext runs.
        acs.setCurrentFile("audio_cache.dat");
        runNext(); // no index yet
        acs.setProgressStatus(url, 1234, CacheState.PAUSED);
        acs.setKeepFile(url, true);
        // Saving goes through a separate service, so the SAVED broadcast only comes after runNext.
        AudioCacheService.requestSave(app, acs);
        runNext();
        assertTrue(heard("SAVED"));

        controller.destroy();
        // Cleared again, so the new service has to read the saved file instead of an in-memory
        // copy.
        AudioCacheService.putCache("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        acs.setCurrentFile("audio_cache.dat");
        runNext();
        // Progress and state survive a restart of the service, proving they went through the file.
        assertEquals(1234, acs.getProgress(url));
        assertEquals(CacheState.PAUSED, acs.getStatus(url));
        assertTrue(acs.isCached(url) && heard("LOADED"));
    }

    @Test
    public void oldSectionIndexIsMergedOnce() throws Exception {
        String url = "http://127.0.0.1/old.mp3";
        // Writes an index in the old per-section file directly, holding one kept url.
        AudioCacheMap old = new AudioCacheMap();
        old.setKeepFile(url, true);
        old.save(app, OLD_INDEX, new CacheDownloadTask());
        acs.setCurrentFile("audio_cache.dat");
        runNext();

        // The merge must move the old entry into the current index and remove the old file.
        acs.mergeAndLoad(OLD_INDEX);
        runNext();
        assertTrue(acs.isCached(url));
        await(() -> !app.getFileStreamPath(OLD_INDEX).exists());
        assertFalse(app.getFileStreamPath(OLD_INDEX).exists());
        acs.mergeAndLoad(OLD_INDEX);
        // With the old file gone, a second merge starts no service at all.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadsEndInErrorWithoutFile() throws Exception {
        // Three failures in turn: a 500 status with no body, an HTML page served for an mp3, and a
        // body that breaks off after 10 bytes.
        String[] urls = {
                serve("/gone.mp3", exchange -> {
                    exchange.sendResponseHeaders(500, -1);
                    exchange.close();
                }),
                serve("/page.mp3", body("Text/HTML; charset=utf-8", 0, "<html></html>".getBytes())),
                serve("/cut.mp3", exchange -> {
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write(new byte[10]);
                    exchange.getResponseBody().flush();
                    // Throwing from the handler ends the exchange mid-body, so the client sees a
                    // cut connection.
                    throw new IOException("connection lost");
                })};
        for (String url : urls) {
            acs.startDownload(url, false, false, null);
            runNext();
            // The url is the assertion message, naming which case failed.
            assertEquals(url, CacheState.ERROR, acs.getStatus(url));
            assertFalse(url, new File(acs.getFilePath(url)).exists());
        }
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        String url = serve("/kept.mp3", body("audio/mpeg", 3, "new".getBytes()));
        // Placed where the service saves kept.mp3, so a download of that url finds it already
        // there.
        File file = new File(new AudioCacheMap().getCacheDir(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());
        acs.startDownload(url, false, false, null);
        runNext();
        assertEquals(CacheState.DOWNLOADED, acs.getStatus(url));
        // The download still ends DOWNLOADED, but the server's "new" bytes never replace the file.
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void progressComesEveryFivePercentButNotUnderTwoMiB() throws Exception {
        // 50 MiB with a known length, so progress comes every five percent: 52428800 / 20 =
        // 2621440 bytes.
        String big = serve("/big.mp3", body("audio/mpeg", 50 << 20, new byte[50 << 20]));
        // 3 MiB in a chunked body with no length, so the 2 MiB step applies instead.
        String unknown = serve("/unknown.mp3", body("audio/mpeg", 0, new byte[3 << 20]));
        // Expected first report for each url: 2621440 bytes for the known length, 2097152 for the
        // unknown.
        long[] chunks = {(50 << 20) / 20, 2 << 20};
        String[] urls = {big, unknown};
        for (int i = 0; i < 2; i++) {
            heard.clear();
            Intent intent = new Intent(app, FileDownloader.class);
            // Drives FileDownloader directly with its extras, bypassing the cache service.
            intent.putExtra(E + "FROM_URI", urls[i]);
            intent.putExtra(E + "TO_PATH", new File(app.getFilesDir(), "f" + i).getPath());
            Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            long first = heard.get(0).getLongExtra(E + "PROGRESS_BYTES", 0);
            // The first report must come at or past the threshold, and less than 8192 bytes after
            // it.
            assertTrue(first + " after " + chunks[i], first >= chunks[i] && first < chunks[i] + 8192);
        }
    }
}
