/*
 * Checks section 37469's list and episode screens through SectionScreenTest. The section is a
 * fixed list of two bundled asset files, tone-1.wav and tone-2.wav, followed by a live stream.
 * Assets play from the app rather than as streams, cannot be downloaded, and keep their progress
 * under their relative file name. The stream at row 2 is used to check playback errors.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Section 37469: a fixed list of two bundled asset files and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37469Test extends SectionScreenTest<Podcast37469> {
    /**
     * Only row 2's stream goes to the local server; rows 0 and 1 are assets.
     */
    private static final String LIVE = "http://localhost:8000/live.wav";

    public Podcast37469Test() {
        super(Podcast37469.class, Podcast37469_Episode.class);
    }

    @Test
    public void opensItsFixedListWithoutRefresh() {
        assertEquals("Old Town Gate", text(row(0), R.id.title_text));
        assertEquals("River Bridges", text(row(1), R.id.title_text));
        assertEquals("History Walks Live", text(row(2), R.id.title_text));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsAssets() {
        // An asset offers no download, so DOWNLOAD returns false.
        assertFalse(pick(0, DOWNLOAD));
        pick(0, PLAY);
        assertTrue(player().isPlaying() && !player().isStreaming());
        idle(3000);
        pick(0, PAUSE);
        // After three seconds of playback, the pause leaves the position at 3000 ms or more.
        assertTrue(player().isPaused() && player().getPosition() >= 3000);
        pick(0, REWIND);
        assertTrue(player().getPosition() < 1000);
        // Progress for an asset is keyed by its relative file name, and rewind sets it to zero.
        assertEquals(0, cache().getProgress("tone-1.wav"));
        pick(0, STOP);
        assertTrue(player().isStopped());
    }

    @Test
    public void tapOpensTheEpisodeAndGotoCurrentTrackFollowsPlayback() {
        row(2).performClick();
        assertEquals(2, started(Podcast37469_Episode.class).getIntExtra("TRACK_INDEX", -1));
        pick(1, PLAY);
        // goto_current_track opens the playing asset, track 1, not the stream tapped before.
        option(screen, R.id.goto_current_track);
        assertEquals(1, started().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsKeptAcrossARestart() {
        repeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
        repeat(R.id.repeat_mode_off, Playlist.RepeatMode.OFF);
        option(screen, R.id.repeat_mode_all);
        // The relaunch must bring back ALL_TRACKS on the player's playlist, keep shuffle
        // SEQUENTIAL, and find ALL_TRACKS in storage.
        launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        assertEquals("ALL_TRACKS", storedRepeatMode());
    }

    @Test
    public void sharesOpensSettingsAndShowsPlaybackErrors() {
        pick(0, SHARE);
        // Shared text for an asset ends with its relative file name rather than a web address.
        assertEquals("Listening to Old Town Gate tone-1.wav", shared());
        pick(1, PLAY);
        option(screen, R.id.share);
        assertEquals("Listening to River Bridges tone-2.wav", shared());
        opensSettings(screen);
        // The stream is set to fail as a data source, so playing row 2 shows the exception in the
        // track title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("offline"));
        pick(2, PLAY);
        assertEquals("Error: java.io.IOException: offline", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        downloadAndPlayMode();
        openEpisode(1);
        assertEpisode("River Bridges", "The bridges along the river.", "2 of 3");
        // The asset has no date, so the date line is hidden entirely.
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying() && !player().isStreaming());
        // Worked numbers: seek to 20000 ms and idle 2000 ms, so the progress stored at pause is at
        // least 22000 ms, and play resumes from there.
        SeekBar bar = seek(20000);
        assertTrue(player().getPosition() >= 20000);
        idle(2000);
        click(R.id.pause);
        int kept = cache().getProgress("tone-2.wav");
        assertTrue(player().isPaused() && kept >= 22000);
        click(R.id.play);
        assertTrue(player().isPlaying() && player().getPosition() >= kept);
        option(episode, R.id.rewind);
        assertTrue(player().getPosition() < 1000);
        assertEquals(0, bar.getProgress());
        // After rewind, three more seconds play before stop, so the stored progress is at least
        // 3000 ms.
        idle(3000);
        option(episode, R.id.stop);
        kept = cache().getProgress("tone-2.wav");
        assertTrue(player().isStopped() && kept >= 3000);
        pick(0, PLAY);
        openEpisode(1);
        // Reopened after another asset plays, the episode shows its own kept position formatted by
        // TimeFormatter.
        assertEquals(TimeFormatter.formatTime(kept), text(episode, R.id.time_current));
    }

    @Test
    public void episodeSharesOpensSettingsAndOffersNoDownloadOfAssets() {
        openEpisode(0);
        // The download entry is hidden for an asset, and picking DOWNLOAD in the episode screen
        // returns false.
        assertFalse(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        assertFalse(pickInEpisode(DOWNLOAD));
        option(episode, R.id.share);
        assertEquals("Listening to Old Town Gate tone-1.wav", shared());
        opensSettings(episode);
    }
}
