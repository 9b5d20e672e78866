/*
 * Exercises section 37470's list screen and episode screen through the helpers of
 * SectionScreenTest, with each test starting from a freshly launched list. The list tests check
 * three things. The feed expands into three rows. A refresh starts the playlist manager's expand
 * action and replaces the player's playlist. Context menu and options menu entries reach
 * AudioService and AudioCacheService. The episode tests open the episode screen with the intent
 * that a row tap produced, then check its texts, its playback controls, the resume position kept
 * in the cache, downloads and sharing.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Section 37470, a podcast feed (two episodes with enclosures) and a bundled asset, through its list
 * and episode screens.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast37470Test extends SectionScreenTest<Podcast37470> {
    /**
     * Enclosure URLs of the first two rows, used as keys by both the player and the cache; the
     * third row is the bundled asset, which is shared by its file name rather than by a URL.
     */
    static final String URL0 = "http://localhost:8000/episodes/37470-1.wav";
    static final String URL1 = "http://localhost:8000/episodes/37470-2.wav";

    public Podcast37470Test() {
        super(Podcast37470.class, Podcast37470_Episode.class);
    }

    @Test
    public void showsItsExpandedFeedAndATapOpensAnEpisode() {
        // The adapter counts all items, two feed episodes plus the asset, whatever row(0) happened
        // to lay out.
        assertEquals(3, ((RecyclerView) row(0).getParent()).getAdapter().getItemCount());
        String[] titles = {"Sharpening Tools", "Glue or Screws", "Welcome to the Workshop"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(i), R.id.title_text));
        }
        // After the launch settles, the expanded playlist has already been saved.
        assertEquals(PlaylistStatus.SAVED, Podcast37470_PlaylistManager.readStatus(screen));

        row(1).performClick();
        // The row position travels as TRACK_INDEX, so tapping row 1 gives 1; the default of -1
        // makes a missing extra fail the check.
        assertEquals(1, started(Podcast37470_Episode.class).getIntExtra("TRACK_INDEX", -1));
        assertEquals(URL1, Podcast37470_PlaylistManager.getLoadedPlaylist().getUrl(1));
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        Playlist before = player().getPlaylist();
        // Refresh starts a service rather than reloading in place; peek leaves the intent queued
        // so that settle can still run it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertEquals(P + "Podcast37470.PlaylistManager.action.EXPAND", expand.getAction());
        host.settle();
        // A new Playlist object shows that the expand really replaced the player's list, not just
        // redrew it.
        assertNotSame(before, player().getPlaylist());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(URL0, player().getPlaylist().getUrl(0));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndGoesToTheCurrentTrack() {
        // pick returns true only when the row's menu offers STREAM and the screen takes it.
        assertTrue(pick(1, STREAM));
        // 1500 ms on the main looper lets the media player prepare and start.
        idle(1500);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        // With track 1 playing, the current-track item opens the episode screen at index 1.
        option(screen, R.id.goto_current_track);
        assertEquals(1, started(Podcast37470_Episode.class).getIntExtra("TRACK_INDEX", -1));
        assertTrue(pick(1, PAUSE));
        assertTrue(player().isPaused());
        assertTrue(pick(1, REWIND));
        assertEquals(0, player().getPosition());
        assertTrue(pick(1, STOP));
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsStored() {
        // The shuffle item leaves the mode SEQUENTIAL, as the player bar test in the base class
        // also expects.
        option(screen, R.id.repeat_mode_single);
        option(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        // The repeat mode is stored by its enum name, so ONE_TRACK reads back as the string
        // "ONE_TRACK".
        assertEquals("ONE_TRACK", storedRepeatMode());
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheList() {
        assertTrue(pick(0, DOWNLOAD));
        // The cache maps the URL to a local path; the file check proves the bytes reached disk.
        File file = new File(cache().getFilePath(URL0));
        assertTrue(cache().isCached(URL0) && file.exists());
        assertTrue(pick(0, DELETE));
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // Row 1 was never queued, so its menu has no Cancel entry and pick returns false.
        assertFalse(pick(1, CANCEL));
        // Forcing DOWNLOADING makes the menu offer Cancel; the entry is sent directly so that the
        // CANCEL service intent is the next one queued.
        cache().setStatus(URL1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(entry(row(1), CANCEL)));
        assertCancels(URL1);
    }

    @Test
    public void sharesTheRowOrTheCurrentTrack() {
        // Row 2 is the asset, so the share text ends in its file name instead of a URL.
        pick(2, SHARE);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Welcome to the Workshop intro.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        // Once row 1 streams, the options-menu share describes the current track, not a tapped
        // row.
        pick(1, STREAM);
        option(screen, R.id.share);
        assertEquals("Listening to Glue or Screws " + URL1, shared());
    }

    @Test
    public void opensTheSettings() {
        opensSettings(screen);
    }

    @Test
    public void showsAPlaybackError() {
        // The registered IOException makes preparing URL0 fail; the player ends stopped and the
        // title shows the exception text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL0), new IOException("gone"));
        pick(0, STREAM);
        assertTrue(player().isStopped());
        assertEquals("Error: java.io.IOException: gone", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsDateTitleAndDescriptionAndGoesToTheCurrentOne() {
        // Streaming row 0 first makes the current track differ from the opened episode, which the
        // go-to check at the end relies on.
        pick(0, STREAM);
        openEpisode(1);
        assertEpisode("Glue or Screws", "Choosing the right joint.", "2 of 3");
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
        assertTrue(text(episode, R.id.date_text).contains("2025"));
        // 31:00 does not come from the player's one-minute media info, which would show 1:00.
        assertEquals("31:00", text(episode, R.id.time_total));

        option(episode, R.id.goto_current_track);
        assertEquals("Sharpening Tools", text(episode, R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsAndStopsKeepingTheResumePosition() {
        openEpisode(1);
        click(R.id.play);
        idle(1500);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        click(R.id.pause);
        assertTrue(player().isPaused());
        // Pausing writes the player's position into the cache as the episode's resume point, so
        // the two values are equal.
        assertTrue(cache().getProgress(URL1) > 0);
        assertEquals(player().getPosition(), cache().getProgress(URL1));

        // A seek to 3000 ms moves the player and the stored progress together; the rewind below
        // resets both to 0.
        seek(3000);
        assertEquals(3000, player().getPosition());
        assertEquals(3000, cache().getProgress(URL1));
        option(episode, R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals(0, cache().getProgress(URL1));
        option(episode, R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void episodePlayDownloadsInTheDownloadModeOnceStorageIsThere() {
        downloadAndPlayMode();
        openEpisode(1);
        // With storage removed, play only shows the storage toast; once storage is mounted again,
        // the same tap downloads the file and plays it from the cache instead of streaming.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.play);
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(R.id.play);
        assertTrue(cache().isCached(URL1));
        assertFalse(player().isStreaming());
    }

    @Test
    public void episodeDownloadsCancelsDeletesAndShowsDownloadErrors() {
        openEpisode(0);
        option(episode, R.id.download);
        assertTrue(cache().isCached(URL0));
        assertTrue(pickInEpisode(DELETE));
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertFalse(cache().isCached(URL0));

        // QUEUED is enough for the cancel menu item to send a CANCEL intent for URL0.
        cache().setStatus(URL0, CacheItem.CacheState.QUEUED);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertCancels(URL0);

        // Closing the host makes the next download fail; the state is first reset to NONE so the
        // download item starts a new download, and the status then shows an error while nothing is
        // cached.
        web.close();
        cache().setStatus(URL0, CacheItem.CacheState.NONE);
        option(episode, R.id.download);
        assertTrue(text(episode, R.id.status_text).startsWith("Error"));
        assertFalse(cache().isCached(URL0));
    }

    @Test
    public void episodeSharesAndOpensTheSettings() {
        openEpisode(1);
        option(episode, R.id.share);
        // Unlike the list share, the episode screen's share adds the episode's date in
        // parentheses.
        assertEquals("Listening to Glue or Screws (Mar 14, 2025) " + URL1, shared());
        opensSettings(episode);
    }
}
