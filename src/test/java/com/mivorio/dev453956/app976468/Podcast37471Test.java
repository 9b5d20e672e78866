/*
 * Covers section 37471 the same way as the other section tests: a list of two remote episodes with
 * no feed step and no asset row. The list tests drive streaming, repeat mode, downloads,
 * cancelling, deleting, sharing and playback errors through the row context menus and the options
 * menu. The episode tests open the screen with the intent from a row tap and check its texts,
 * controls and cache progress. Every test starts from a new launch made by
 * SectionScreenTest.setUp, so no state carries over between them.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Section 37471, a fixed list of two remote episodes, through its list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37471Test extends SectionScreenTest<Podcast37471> {
    /**
     * The two episode URLs; index 0 is "Quiet Strings" and index 1 is "Night Piano", in list
     * order.
     */
    static final String URL0 = "http://localhost:8000/episodes/37471-1.wav";
    static final String URL1 = "http://localhost:8000/episodes/37471-2.wav";

    public Podcast37471Test() {
        super(Podcast37471.class, Podcast37471_Episode.class);
    }

    @Test
    public void showsItsEpisodesAndATapOpensOne() {
        // Two items only, since this section has no bundled asset row.
        assertEquals(2, ((RecyclerView) row(0).getParent()).getAdapter().getItemCount());
        assertEquals("Night Piano", text(row(1), R.id.title_text));

        row(1).performClick();
        assertEquals(1, started(Podcast37471_Episode.class).getIntExtra("TRACK_INDEX", -1));
        // The row tap leaves its playlist in the manager's static last playlist, which holds URL1
        // at index 1.
        assertEquals(URL1, Podcast37471_PlaylistManager.getLastPlaylist().getUrl(1));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndGoesToTheCurrentTrack() {
        // STREAM on row 1 plays track 1, and the later context entries act on that same player.
        assertTrue(pick(1, STREAM));
        idle(1500);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        option(screen, R.id.goto_current_track);
        assertEquals(1, started(Podcast37471_Episode.class).getIntExtra("TRACK_INDEX", -1));
        assertTrue(pick(1, PAUSE));
        assertTrue(player().isPaused());
        assertTrue(pick(1, REWIND));
        assertEquals(0, player().getPosition());
        assertTrue(pick(1, STOP));
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsStored() {
        // Picks repeat-all here, so the stored string is "ALL_TRACKS".
        option(screen, R.id.repeat_mode_all);
        option(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        assertEquals("ALL_TRACKS", storedRepeatMode());
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheList() {
        assertTrue(pick(0, DOWNLOAD));
        File file = new File(cache().getFilePath(URL0));
        assertTrue(cache().isCached(URL0) && file.exists());
        assertTrue(pick(0, DELETE));
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // No download is active for URL1, so the Cancel entry is absent and pick returns false;
        // setting DOWNLOADING brings it back.
        assertFalse(pick(1, CANCEL));
        cache().setStatus(URL1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(screen.onContextItemSelected(entry(row(1), CANCEL)));
        assertCancels(URL1);
    }

    @Test
    public void sharesTheRowOrTheCurrentTrack() {
        // The same text is expected from the row share and from the options share, because before
        // anything plays the current track is index 0, "Quiet Strings".
        String text = "Listening to Quiet Strings " + URL0;
        pick(0, SHARE);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        option(screen, R.id.share);
        assertEquals(text, shared());

        pick(1, STREAM);
        option(screen, R.id.share);
        // After row 1 streams, the options share follows the player's current track.
        assertEquals("Listening to Night Piano " + URL1, shared());
    }

    @Test
    public void opensTheSettings() {
        opensSettings(screen);
    }

    @Test
    public void showsAPlaybackError() {
        // A failure registered for URL0's data source stops the player and shows the exception
        // text in the player bar title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL0), new IOException("gone"));
        pick(0, STREAM);
        assertTrue(player().isStopped());
        assertEquals("Error: java.io.IOException: gone", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackAndGoesToTheCurrentOne() {
        // Row 0 plays while episode 1 is shown, so go-to-current switches the screen back to
        // "Quiet Strings".
        pick(0, STREAM);
        openEpisode(1);
        assertEpisode("Night Piano", "Piano pieces for late hours.", "2 of 2");
        // These episodes carry no date, so the date view is hidden rather than left empty.
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

        option(episode, R.id.goto_current_track);
        assertEquals("Quiet Strings", text(episode, R.id.title_text));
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
        // The pause writes the player's position into the cache as URL1's resume point.
        assertTrue(cache().getProgress(URL1) > 0);
        assertEquals(player().getPosition(), cache().getProgress(URL1));

        // Seeking and rewinding each update the player position and the stored progress to the
        // same value.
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
        // In download-and-play mode, the first tap with storage removed only toasts; the tap after
        // remounting downloads URL1 and plays it without streaming.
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
        // After a download, the episode's options menu shows Delete.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertTrue(pickInEpisode(DELETE));
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertFalse(cache().isCached(URL0));

        // Marking URL0 QUEUED lets the cancel menu item send FileDownloader's CANCEL intent.
        cache().setStatus(URL0, CacheItem.CacheState.QUEUED);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        assertCancels(URL0);

        // With the host closed and the state reset to NONE, a new download fails; the status shows
        // an error and nothing is cached.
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
        // No date follows the title in the share text, since these episodes have none.
        assertEquals("Listening to Night Piano " + URL1, shared());
        opensSettings(episode);
    }
}
