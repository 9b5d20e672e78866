/*
 * Tests section 37468's list screen and episode screen through SectionScreenTest against the local
 * server. The list is fixed at three remote episodes, EP + "1.wav" to EP + "3.wav", at rows 0 to
 * 2, and it offers no refresh. Beyond the context and options menu checks shared with other
 * sections, the tests cover the launcher entry, download-and-play started from the episode screen,
 * repeat mode surviving a destroyed screen, and how a failed download is reported.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Section 37468's list screen (written new): a fixed list of three remote episodes. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37468Test extends SectionScreenTest<Podcast37468> {
    /**
     * Episode URLs are formed by appending the row number plus one and ".wav", so row 2 is EP +
     * "3.wav".
     */
    private static final String EP = "http://localhost:8000/episodes/37468-";

    public Podcast37468Test() {
        super(Podcast37468.class, Podcast37468_Episode.class);
    }

    @Test
    public void opensFromItsLauncherEntryWithItsEpisodesAndATapOpensOne() {
        // The package manager must list this screen among the app's launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        assertTrue(host.app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(entry -> entry.activityInfo.name.equals(Podcast37468.class.getName())));
        assertEquals("Bread at Home", text(row(0), R.id.title_text));
        assertEquals("Soup for a Crowd", text(row(1), R.id.title_text));
        assertEquals("Sunday Cakes", text(row(2), R.id.title_text));
        // A fixed list has no refresh entry in its options menu.
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        row(1).performClick();
        assertEquals(1, started(Podcast37468_Episode.class).getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void downloadAndPlayOnTheEpisodeScreenPlaysItsTrackOnceDownloaded() {
        openEpisode(2);
        // From the episode screen, DOWNLOAD_AND_PLAY caches track 2's file and makes it the
        // current track, playing from the cache.
        assertTrue(pickInEpisode(DOWNLOAD_AND_PLAY));
        assertTrue(cache().isCached(EP + "3.wav"));
        assertTrue(player().isPlaying() && player().isPlayingFromCache());
        assertEquals(2, player().currentTrackIndex);
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndGoesToTheCurrentTrack() {
        pick(2, STREAM);
        assertTrue(player().isStreaming());
        // After three seconds of playback, the pause leaves the position at 3000 ms or more;
        // rewind brings it under 1000 ms and stores zero.
        idle(3000);
        pick(2, PAUSE);
        assertTrue(player().isPaused() && player().getPosition() >= 3000);
        pick(2, REWIND);
        assertTrue(player().getPosition() < 1000);
        assertEquals(0, cache().getProgress(EP + "3.wav"));
        // goto_current_track opens the streaming track at index 2.
        option(screen, R.id.goto_current_track);
        assertEquals(2, started().getIntExtra("TRACK_INDEX", -1));
        pick(2, STOP);
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatModeIsKeptAcrossARestart() {
        repeat(R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK);
        // The screen is paused, stopped and destroyed, so the ONE_TRACK seen after relaunch must
        // come from storage.
        controller.pause().stop().destroy();
        launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        repeat(R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS);
        repeat(R.id.repeat_mode_off, Playlist.RepeatMode.OFF);
        // OFF, chosen last, is the value expected in storage.
        assertEquals("OFF", storedRepeatMode());
    }

    @Test
    public void listDownloadsCancelsAndDeletes() {
        pick(0, DOWNLOAD);
        assertTrue(cache().isCached(EP + "1.wav"));
        assertEquals("Downloaded", text(row(0), R.id.status_text));
        // DOWNLOAD on an episode already cached returns false.
        assertFalse(pick(0, DOWNLOAD));
        pick(0, DELETE);
        assertFalse(cache().isCached(EP + "1.wav"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        // Forcing DOWNLOADING lets CANCEL apply without a real transfer.
        cache().setStatus(EP + "1.wav", CacheItem.CacheState.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(entry(row(0), CANCEL)));
        assertCancels(EP + "1.wav");
    }

    @Test
    public void sharesAndOpensSettings() {
        pick(0, SHARE);
        assertEquals("Listening to Bread at Home " + EP + "1.wav", shared());
        // With nothing played yet, the options menu share is expected to use the first episode,
        // the same as the row share.
        option(screen, R.id.share);
        assertEquals("Listening to Bread at Home " + EP + "1.wav", shared());
        pick(1, STREAM);
        option(screen, R.id.share);
        assertEquals("Listening to Soup for a Crowd " + EP + "2.wav", shared());
        opensSettings(screen);
    }

    @Test
    public void errorsShowTheirMessage() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP + "1.wav"), new IOException("offline"));
        pick(0, STREAM);
        assertEquals("Error: java.io.IOException: offline", text(screen, R.id.track_title));
        // With the server closed, DOWNLOAD fails: nothing is cached, a toast shows the connection
        // error and the row's status shows the ERROR label.
        web.close();
        pick(1, DOWNLOAD);
        assertFalse(cache().isCached(EP + "2.wav"));
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.ERROR.getLabel(screen), text(row(1), R.id.status_text));
    }
}
