/*
 * Exercises section 37458's list and episode screens through SectionScreenTest and the local
 * server. Rows 0 and 1 are the two expanded feed episodes and row 2 is an extra remote file,
 * matching EP1, EP2 and EXTRA by index. Beyond the common checks, the tests cover a duration of an
 * hour or more, repeat mode surviving a refresh, a position kept across playing another track, and
 * the error text when a download cannot reach the server.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Section 37458: its feed expands to two episodes, followed by one more remote episode file. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37458Test extends SectionScreenTest<Podcast37458> {
    /**
     * Every URL constant is also the key under which the cache stores status and progress.
     */
    private static final String EP1 = "http://localhost:8000/episodes/37458-1.wav";
    private static final String EP2 = "http://localhost:8000/episodes/37458-2.wav";
    private static final String EXTRA = "http://localhost:8000/episodes/37458-extra.wav";

    public Podcast37458Test() {
        super(Podcast37458.class, Podcast37458_Episode.class);
    }

    @Test
    public void feedIsExpandedSavedLoadedAndRefreshed() {
        assertEquals("Why the Sky Is Blue", text(row(0), R.id.title_text));
        // A total of an hour or more is shown with an hours field, unlike the minutes-and-seconds
        // totals of shorter tracks.
        assertEquals("1:02:03", text(row(0), R.id.time_total));
        assertEquals("Counting Stars", text(row(1), R.id.title_text));
        assertEquals("Science Corner Extra", text(row(2), R.id.title_text));
        // Refresh must rewrite the deleted playlist file, which the relaunch below then reads with
        // the server closed.
        assertTrue(screen.getFileStreamPath("Podcast37458_playlist.json").delete());
        option(screen, R.id.refresh);
        assertTrue(screen.getFileStreamPath("Podcast37458_playlist.json").exists());
        web.close();
        launch();
        assertEquals("Counting Stars", text(row(1), R.id.title_text));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndDownloadsToPlay() {
        pick(1, STREAM);
        assertTrue(player().isStreaming() && player().isPlaying());
        idle(3000);
        pick(1, PAUSE);
        // After three seconds of idle playback, the pause leaves the position at 3000 ms or more.
        assertTrue(player().isPaused() && player().getPosition() >= 3000);
        pick(1, REWIND);
        assertEquals(0, player().getPosition());
        assertEquals(0, cache().getProgress(EP2));
        pick(1, STOP);
        assertTrue(player().isStopped());
        // Downloading and playing row 2 makes the cached EXTRA file current, and playback is not a
        // stream.
        pick(2, DOWNLOAD_AND_PLAY);
        assertTrue(cache().isCached(EXTRA));
        assertTrue(player().isPlaying() && !player().isStreaming());
        assertEquals(2, player().currentTrackIndex);
    }

    @Test
    public void tapOpensTheEpisodeAndGotoCurrentTrackFollowsPlayback() {
        row(2).performClick();
        assertEquals(2, started(Podcast37458_Episode.class).getIntExtra("TRACK_INDEX", -1));
        pick(1, STREAM);
        // goto_current_track opens track 1, the one streaming, not row 2 tapped first.
        option(screen, R.id.goto_current_track);
        assertEquals(1, started().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsKept() {
        repeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
        repeat(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        repeat(R.id.repeat_mode_off, Playlist.RepeatMode.OFF);
        option(screen, R.id.repeat_mode_all);
        // The ALL_TRACKS choice must survive a refresh on the player's playlist and a relaunch in
        // storage, while shuffle stays SEQUENTIAL.
        option(screen, R.id.refresh);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        launch();
        assertEquals("ALL_TRACKS", storedRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void listDownloadsDeletesAndCancels() {
        pick(0, DOWNLOAD);
        assertTrue(cache().isCached(EP1));
        assertEquals("Downloaded", text(row(0), R.id.status_text));
        // DOWNLOAD on a cached episode returns false.
        assertFalse(pick(0, DOWNLOAD));
        pick(0, DELETE);
        assertFalse(cache().isCached(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // Forcing DOWNLOADING lets CANCEL apply with nothing really transferring.
        cache().setStatus(EP1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(entry(row(0), CANCEL)));
        assertCancels(EP1);
    }

    @Test
    public void sharesOpensSettingsAndShowsPlaybackErrors() {
        pick(2, SHARE);
        // A share from the context menu and a share while EXTRA plays produce the same text.
        assertEquals("Listening to Science Corner Extra " + EXTRA, shared());
        pick(2, STREAM);
        option(screen, R.id.share);
        assertEquals("Listening to Science Corner Extra " + EXTRA, shared());
        opensSettings(screen);
        // EP1 is set to fail as a data source, so streaming row 0 shows the exception in the track
        // title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("offline"));
        pick(0, STREAM);
        assertEquals("Error: java.io.IOException: offline", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        openEpisode(1);
        assertEpisode("Counting Stars", "How astronomers count what they cannot reach.", "2 of 3");
        assertEquals("25:00", text(episode, R.id.time_total));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        click(R.id.play);
        assertTrue(player().isPlaying() && player().isStreaming());
        // Worked numbers: seek to 20000 ms, then idle 2000 ms, so the progress stored at pause
        // must be 22000 ms or more.
        seek(20000);
        assertTrue(player().getPosition() >= 20000);
        idle(2000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        int kept = cache().getProgress(EP2);
        assertTrue(kept >= 22000);
        option(episode, R.id.stop);
        assertTrue(player().isStopped());
        // Another episode plays before episode 1 is reopened; its seek bar must still show the
        // progress kept for EP2.
        pick(0, STREAM);
        openEpisode(1);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        assertEquals(kept, bar.getProgress());
        click(R.id.play);
        // Play resumes from the kept position rather than from zero.
        assertTrue(player().isPlaying() && player().getPosition() >= kept);
        option(episode, R.id.rewind);
        assertTrue(player().getPosition() < 1000);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void episodeDownloadsDeletesCancelsAndShowsDownloadErrors() {
        openEpisode(0);
        option(episode, R.id.download);
        assertTrue(cache().isCached(EP1));
        assertTrue(pickInEpisode(DELETE));
        assertFalse(cache().isCached(EP1));
        assertEquals("Deleted", text(episode, R.id.status_text));
        // Setting QUEUED makes the episode's CANCEL entry applicable.
        cache().setStatus(EP1, CacheItem.CacheState.QUEUED);
        assertTrue(pickInEpisode(CANCEL));
        // With the server closed and the status reset to NONE, DOWNLOAD is accepted but fails, and
        // the status line shows the connection error.
        web.close();
        cache().setStatus(EP1, CacheItem.CacheState.NONE);
        assertTrue(pickInEpisode(DOWNLOAD));
        assertEquals("Error: Connection refused", text(episode, R.id.status_text));
    }

    @Test
    public void episodePlayModeShareAndSettings() {
        // In download-and-play mode, play on episode 2 caches EXTRA and plays it without
        // streaming.
        downloadAndPlayMode();
        openEpisode(2);
        click(R.id.play);
        assertTrue(cache().isCached(EXTRA));
        assertFalse(player().isStreaming());
        option(episode, R.id.share);
        assertEquals("Listening to Science Corner Extra " + EXTRA, shared());
        opensSettings(episode);
    }
}
