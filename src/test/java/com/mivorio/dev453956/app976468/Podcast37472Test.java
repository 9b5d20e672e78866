/*
 * Tests section 37472, a fixed two-episode list without a refresh item, on top of
 * SectionScreenTest. Besides the menu, download and share paths the other sections also cover, it
 * checks two things. The repeat mode survives destroying and relaunching the list screen. The
 * episode screen's resume position in the cache is kept across pause, stop and a new stream, and
 * is cleared by a rewind.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** Section 37472: a fixed list of two remote episodes. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37472Test extends SectionScreenTest<Podcast37472> {
    /**
     * Episode URLs for rows 0 ("Coastal Road") and 1 ("Mountain Huts").
     */
    private static final String EP1 = "http://localhost:8000/episodes/37472-1.wav";
    private static final String EP2 = "http://localhost:8000/episodes/37472-2.wav";

    public Podcast37472Test() {
        super(Podcast37472.class, Podcast37472_Episode.class);
    }

    @Test
    public void opensWithItsEpisodesAndATapOpensOne() {
        assertEquals("Coastal Road", text(row(0), R.id.title_text));
        assertEquals("Mountain Huts", text(row(1), R.id.title_text));
        // A fixed list has nothing to reload, so the options menu has no refresh item at all.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        row(1).performClick();
        assertEquals(1, started(Podcast37472_Episode.class).getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndGoesToTheCurrentTrack() {
        pick(1, STREAM);
        assertTrue(player().isStreaming());
        // 3000 ms of looper time while streaming puts the paused position at 3000 or beyond.
        idle(3000);
        pick(1, PAUSE);
        assertTrue(player().isPaused());
        assertTrue(player().getPosition() >= 3000);
        pick(1, REWIND);
        assertEquals(0, player().getPosition());
        // A rewind clears the cached resume point as well as the player position.
        assertEquals(0, cache().getProgress(EP2));
        option(screen, R.id.goto_current_track);
        assertEquals(1, started().getIntExtra("TRACK_INDEX", -1));
        pick(1, STOP);
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatModeIsKeptAcrossARestart() {
        repeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
        // The activity runs through pause, stop and destroy, and the services settle; the next
        // launch() builds a new screen that must read ONE_TRACK back from storage.
        controller.pause().stop().destroy();
        host.settle();
        launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        repeat(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("ALL_TRACKS", storedRepeatMode());
    }

    @Test
    public void listDownloadsCancelsAndDeletes() {
        pick(0, DOWNLOAD);
        assertTrue(cache().isCached(EP1));
        assertEquals("Downloaded", text(row(0), R.id.status_text));
        pick(0, DELETE);
        assertFalse(cache().isCached(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // DOWNLOADING makes Cancel available, and the entry goes straight to the screen so the
        // CANCEL intent is next in the queue.
        cache().setStatus(EP1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(entry(row(0), CANCEL)));
        assertCancels(EP1);
    }

    @Test
    public void sharesAndOpensSettings() {
        pick(0, SHARE);
        assertEquals("Listening to Coastal Road " + EP1, shared());
        pick(1, STREAM);
        option(screen, R.id.share);
        assertEquals("Listening to Mountain Huts " + EP2, shared());
        opensSettings(screen);
    }

    @Test
    public void aPlaybackErrorShowsItsMessage() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("offline"));
        pick(0, STREAM);
        assertEquals("Error: java.io.IOException: offline", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        row(0).performClick();
        // The date is set on the manager's current playlist after the tap and before the episode
        // screen is built from the tap's intent, so the screen shows it.
        Podcast37472_PlaylistManager.getCurrentPlaylist().getItem(0).date = "Mon, 01 Jan 2024 10:00:00 +0000";
        openEpisode(started());
        assertEpisode("Coastal Road", "Driving along the coast.", "1 of 2");
        assertFalse(text(episode, R.id.date_text).isEmpty());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Seek to 20000 ms, then 2000 ms of playback: the pause must store at least 22000.
        SeekBar bar = seek(20000);
        assertTrue(player().getPosition() >= 20000);
        idle(2000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        int kept = cache().getProgress(EP1);
        assertTrue(kept >= 22000);
        option(episode, R.id.stop);
        assertTrue(player().isStopped());
        // Stop leaves the stored resume point alone, and streaming again starts at least that far
        // in.
        assertEquals(kept, cache().getProgress(EP1));
        pick(0, STREAM);
        assertTrue(player().getPosition() >= kept);
        option(episode, R.id.rewind);
        // The rewind can land slightly above 0 while playing, so only under 1000 ms is required;
        // the stored progress and the bar are exactly 0.
        assertTrue(player().getPosition() < 1000);
        assertEquals(0, cache().getProgress(EP1));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void episodeDownloadsDeletesCancelsAndGoesToTheCurrentTrack() {
        pick(1, STREAM);
        openEpisode(0);
        option(episode, R.id.download);
        assertTrue(cache().isCached(EP1));
        option(episode, R.id.delete);
        assertFalse(cache().isCached(EP1));
        assertEquals("Deleted", text(episode, R.id.status_text));
        // The second download queues a service, and clearing the started services makes the cancel
        // the next intent that assertCancels reads.
        shadowOf(episode).clickMenuItem(R.id.download);
        shadowOf(host.app).clearStartedServices();
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertCancels(EP1);
        // Row 1 was streamed at the start, so go-to-current switches this episode screen to
        // "Mountain Huts".
        option(episode, R.id.goto_current_track);
        assertEquals("Mountain Huts", text(episode, R.id.title_text));
    }

    @Test
    public void episodePlayModeShareSettingsAndStorageError() {
        // The mode is set before the episode opens, so play downloads instead of streaming; with
        // storage removed the tap only shows the toast.
        downloadAndPlayMode();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openEpisode(0);
        click(R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.play);
        assertTrue(cache().isCached(EP1));
        // In this mode the remounted tap leaves EP1 cached and the player not playing.
        assertFalse(player().isPlaying());
        option(episode, R.id.share);
        assertEquals("Listening to Coastal Road " + EP1, shared());
        opensSettings(episode);
    }
}
