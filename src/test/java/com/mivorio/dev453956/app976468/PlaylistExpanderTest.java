/*
 * Checks Playlist.PlaylistExpander, which fetches each FEED track's feed over HTTP, turns entries
 * with an enclosure into playlist items and passes other track types through as single items. One
 * test reads feed files served by TestHost; the other runs a local HttpServer whose paths give a
 * 404, malformed XML, odd durations or a response held until the test releases it, showing that
 * failures and cancellation make build() return null.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {

    private static Playlist.PlaylistExpander expand(Playlist.PlaylistExpander expander, String url) {
        return expander.addTracks(new String[] {url}, new String[] {"Feed"}, new String[] {"All episodes"}, new String[] {"FEED"});
    }

    @Test
    public void feedEntriesWithEnclosureAndOtherTracksBecomeItems() throws Exception {
        try (TestHost host = new TestHost(0)) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast37451/list", "Morning");
            expander.folder = "Podcast37451/list";
            expander.ownerName = "Podcast37451_Episode";
            // Two feeds and a live stream give five items: the feed entries with enclosures first,
            // then the live track under its given title.
            Playlist playlist = expander.addTracks(
                    new String[] {host.url("feeds/podcast37451.xml"), host.url("feeds/podcast37458.xml"), "http://127.0.0.1:1/live"},
                    new String[] {"Morning Notes", "Science Corner", "Live"}, new String[] {"", "", "Live stream"},
                    new String[] {"FEED", "FEED", "LIVE_STREAM"}).build();
            assertEquals("Podcast37451/list", playlist.id);
            assertEquals("Podcast37451/list", playlist.folder);
            assertEquals("Podcast37451_Episode", playlist.ownerName);
            assertEquals(5, playlist.size());
            AudioItem first = playlist.getItem(0);
            assertEquals("Early Light", first.title);
            assertEquals("A calm start with the day's first thoughts.", first.description);
            assertEquals("http://localhost:8000/episodes/37451-1.wav", first.url);
            assertEquals("Mon, 02 Jun 2025 06:30:00 +0000", first.date);
            assertTrue(first.isDownloadable());
            // Durations given as seconds, mm:ss and h:mm:ss; the entry without enclosure is skipped.
            assertEquals(754, first.duration);
            // 12:05 read as minutes and seconds is 725.
            assertEquals(12 * 60 + 5, playlist.getItem(1).duration);
            assertEquals("Why the Sky Is Blue", playlist.getItem(2).title);
            assertEquals(3723, playlist.getItem(2).duration);
            assertEquals("Live", playlist.getItem(4).title);
            assertTrue(playlist.getItem(4).isLiveStream());
        }
    }

    @Test
    public void unfetchableOrUnparsableFeedFailsOddDurationsDoNotAndCancelStops() throws Exception {
        // requested opens once the /slow request reaches the server; release holds its response
        // until the test has cancelled.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // /durations has one empty duration and one with a fraction; every other path gets an
            // item that is never closed, which is not well-formed XML.
            byte[] body = (path.equals("/durations")
                    ? "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                            + "<item><enclosure url=\"a.wav\"/><itunes:duration/></item>"
                            + "<item><enclosure url=\"b.wav\"/><itunes:duration>1:01.5</itunes:duration></item></channel></rss>"
                    : "<rss><item><enclosure url=\"a.wav\"/></rss>").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A null executor runs the handler on the server's own thread, so a held /slow request
        // blocks every other request until released.
        server.setExecutor(null);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // Neither a 404 nor a feed that does not parse leaves anything to build.
            assertNull(expand(new Playlist.PlaylistExpander("id", null), base + "/missing").build());
            assertNull(expand(new Playlist.PlaylistExpander("id", null), base + "/broken").build());
            Playlist durations = expand(new Playlist.PlaylistExpander("id", null), base + "/durations").build();
            // An empty duration reads as 0, and 1:01.5 as 61, with the fraction dropped.
            assertEquals(0, durations.getItem(0).duration);
            assertEquals(61, durations.getItem(1).duration);

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
            // addTracks blocks on the fetch, so it runs on a worker while this thread cancels it.
            Thread worker = new Thread(() -> expand(expander, base + "/slow"));
            worker.start();
            // Waiting here makes the cancel land while the fetch is in flight.
            requested.await();
            assertTrue(expander.isRunning());
            expander.cancel();
            // The response is released only after cancel, so the fetch finishes but the expander
            // stays cancelled and build() gives null.
            release.countDown();
            worker.join();
            assertTrue(expander.isCancelled());
            assertNull(expander.build());
        } finally {
            // Released again in case an assertion failed while the handler was held, so the server
            // thread can finish before stop.
            release.countDown();
            server.stop(0);
        }
    }
}
