/*
 * Robolectric tests for section 37451's list screen and its episode screen, driven through shared
 * helpers inherited from SectionScreenTest. Each test starts from a screen whose rows hold two
 * episodes and then the live stream. The tests act through context menu entries, options menu
 * items, clicks and row taps. They then check the list views, the player state, cached progress
 * and files, toasts, and the intents that were started or shared.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Section 37451: its feed expands to two episodes, followed by its live stream. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37451Test extends SectionScreenTest<Podcast37451> {
    /**
     * URL of the first episode (row 0); the cache and progress checks below are keyed by it.
     */
    private static final String EP1 = "http://localhost:8000/episodes/37451-1.wav";
    /**
     * Source of the live stream (row 2); it is used both to inject a playback failure and to match
     * shared text.
     */
    private static final String LIVE = "http://localhost:8000/live.wav";

    public Podcast37451Test() {
        // Passes the list screen and the episode screen classes to the base class.
        super(Podcast37451.class, Podcast37451_Episode.class);
    }

    @Test
    public void opensExpandsLoadsAndRefreshesTheFeed() {
        assertEquals("Early Light", text(row(0), R.id.title_text));
        assertEquals("12:34", text(row(0), R.id.time_total));
        assertEquals("Coffee and Plans", text(row(1), R.id.title_text));
        assertEquals("Morning Notes Live", text(row(2), R.id.title_text));
        // Deleting the stored playlist file first proves that the refresh option writes it again.
        assertTrue(screen.getFileStreamPath("Podcast37451_playlist.json").delete());
        option(screen, R.id.refresh);
        assertTrue(screen.getFileStreamPath("Podcast37451_playlist.json").exists());
        // After web.close(), the relaunch must still list the second episode.
        web.close();
        launch();
        assertEquals("Coffee and Plans", text(row(1), R.id.title_text));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() {
        pick(0, STREAM);
        assertTrue(player().isStreaming());
        idle(3000);
        pick(0, PAUSE);
        assertTrue(player().isPaused());
        // Idling 3000 ms while streaming must have advanced the position by at least that much.
        assertTrue(player().getPosition() >= 3000);
        pick(0, REWIND);
        assertEquals(0, player().getPosition());
        // Rewind also resets the progress saved for the episode, not only the player position.
        assertEquals(0, cache().getProgress(EP1));
        pick(0, STOP);
        assertTrue(player().isStopped());
    }

    @Test
    public void tapOpensTheEpisodeAndGotoCurrentTrackFollowsPlayback() {
        row(1).performClick();
        // The -1 default makes the check fail if the TRACK_INDEX extra is missing.
        assertEquals(1, started(Podcast37451_Episode.class).getIntExtra("TRACK_INDEX", -1));
        pick(2, PLAY);
        option(screen, R.id.goto_current_track);
        assertEquals(2, started().getIntExtra("TRACK_INDEX", -1));
        // From the live stream's screen (no duration), a paused episode shows its whole saved position.
        pick(0, STREAM);
        pick(0, PAUSE);
        cache().setProgress(EP1, 3000);
        openEpisode(2);
        option(episode, R.id.goto_current_track);
        assertEquals("Early Light", text(episode, R.id.title_text));
        assertEquals(3000, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsStored() {
        pick(0, STREAM);
        repeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
        repeat(R.id.repeat_mode_off, Playlist.RepeatMode.OFF);
        repeat(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        launch();
        assertEquals("ALL_TRACKS", storedRepeatMode());
    }

    @Test
    public void listDownloadsCancelsAndDeletes() {
        pick(0, DOWNLOAD);
        assertTrue(cache().isCached(EP1));
        assertEquals("Downloaded", text(row(0), R.id.status_text));
        // A second download of an episode that is already cached reports that the item was not
        // handled.
        assertFalse(pick(0, DOWNLOAD));
        pick(0, DELETE);
        assertFalse(cache().isCached(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // The status is forced to DOWNLOADING so that the cancel entry has a running download to
        // act on.
        cache().setStatus(EP1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(entry(row(0), CANCEL)));
        assertCancels(EP1);
    }

    @Test
    public void sharesAndOpensSettings() {
        pick(1, SHARE);
        String text = shared();
        // Only the prefix and suffix are checked, because the text in parentheses between the
        // title and the URL is not fixed.
        assertTrue(text, text.startsWith("Listening to Coffee and Plans (") && text.endsWith(") http://localhost:8000/episodes/37451-2.wav"));
        pick(2, PLAY);
        option(screen, R.id.share);
        // Sharing the live stream gives just its title and URL, with no parenthesised part.
        assertEquals("Listening to Morning Notes Live " + LIVE, shared());
        opensSettings(screen);
    }

    @Test
    public void aPlaybackErrorShowsItsMessage() {
        // The shadow player throws this IOException when the live source is used, so the title
        // view shows "Error: " followed by the exception's text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("offline"));
        pick(2, PLAY);
        assertEquals("Error: java.io.IOException: offline", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        openEpisode(0);
        assertEpisode("Early Light", "A calm start with the day's first thoughts.", "1 of 3");
        assertFalse(text(episode, R.id.date_text).isEmpty());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Seeking to 20000 and then idling 2000 ms means the pause must save at least 22000.
        SeekBar bar = seek(20000);
        idle(2000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(cache().getProgress(EP1) >= 22000);
        option(episode, R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals(0, bar.getProgress());
        assertEquals(0, cache().getProgress(EP1));
        option(episode, R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeDownloadsDeletesAndCancels() {
        openEpisode(0);
        option(episode, R.id.download);
        assertTrue(cache().isCached(EP1));
        option(episode, R.id.delete);
        assertFalse(cache().isCached(EP1));
        assertEquals("Deleted", text(episode, R.id.status_text));
        shadowOf(episode).clickMenuItem(R.id.download);
        // Clears the services recorded by the download click, so assertCancels sees only what the
        // cancel starts.
        shadowOf(host.app).clearStartedServices();
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertCancels(EP1);
    }

    @Test
    public void episodePlayModeShareSettingsAndStorageError() {
        downloadAndPlayMode();
        // With storage removed, pressing play only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openEpisode(0);
        click(R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // After storage is mounted again in the mode set by downloadAndPlayMode, play leaves the
        // episode cached while the player is not playing.
        click(R.id.play);
        assertTrue(cache().isCached(EP1));
        assertFalse(player().isPlaying());
        option(episode, R.id.share);
        String text = shared();
        assertTrue(text, text.startsWith("Listening to Early Light (") && text.endsWith(") " + EP1));
        opensSettings(episode);
    }
}
