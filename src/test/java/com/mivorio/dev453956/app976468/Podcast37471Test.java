package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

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
    static final String URL0 = "http://localhost:8000/episodes/37471-1.wav";
    static final String URL1 = "http://localhost:8000/episodes/37471-2.wav";

    public Podcast37471Test() {
        super(Podcast37471.class, Podcast37471_Episode.class, URL0, URL1);
    }

    @Test
    public void showsItsEpisodesAndATapOpensOne() {
        RecyclerView list = (RecyclerView) row(0).getParent();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Night Piano", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        list.getChildAt(1).performClick();
        Intent intent = started();
        assertEquals(Podcast37471_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
        assertEquals(URL1, Podcast37471_PlaylistManager.getLastPlaylist().getUrl(1));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() {
        assertTrue(pick(1, R.string.audio_context_menu_stream));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        assertTrue(pick(1, R.string.audio_context_menu_pause));
        assertTrue(player().isPaused());
        assertTrue(pick(1, R.string.audio_context_menu_rewind));
        assertEquals(0, player().getPosition());
        assertTrue(pick(1, R.string.audio_context_menu_stop));
        assertTrue(player().isStopped());
    }

    @Test
    public void goesToTheCurrentTrack() {
        pick(1, R.string.audio_context_menu_stream);
        option(screen, R.id.goto_current_track);
        Intent intent = started();
        assertEquals(Podcast37471_Episode.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsStored() {
        option(screen, R.id.repeat_mode_all);
        option(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void downloadsCancelsAndDeletesFromTheList() {
        assertTrue(pick(0, R.string.audio_context_menu_download));
        File file = new File(cache().getFilePath(URL0));
        assertTrue(cache().isCached(URL0) && file.exists());
        assertTrue(pick(0, R.string.audio_context_menu_delete));
        assertFalse(file.exists());
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        assertFalse(pick(1, R.string.audio_context_menu_cancel_download));
        cache().setStatus(URL1, CacheItem.CacheState.DOWNLOADING);
        screen.onContextItemSelected(entry(row(1), R.string.audio_context_menu_cancel_download));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.mivorio.dev453956.app976468.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(URL1, cancel.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI"));
    }

    @Test
    public void sharesTheRowOrTheCurrentTrack() {
        String text = "Listening to Quiet Strings " + URL0;
        pick(0, R.string.audio_context_menu_share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));

        option(screen, R.id.share);
        assertEquals(text, started().getStringExtra(Intent.EXTRA_TEXT));

        pick(1, R.string.audio_context_menu_stream);
        option(screen, R.id.share);
        assertEquals("Listening to Night Piano " + URL1, started().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheSettings() {
        option(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void showsAPlaybackError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL0), new IOException("gone"));
        pick(0, R.string.audio_context_menu_stream);
        assertTrue(player().isStopped());
        assertEquals("Error: java.io.IOException: gone", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackAndGoesToTheCurrentOne() {
        pick(0, R.string.audio_context_menu_stream);
        openEpisode(1);
        assertEquals("Night Piano", text(episode, R.id.title_text));
        assertEquals("Piano pieces for late hours.", text(episode, R.id.description_text));
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());

        option(episode, R.id.goto_current_track);
        assertEquals("Quiet Strings", text(episode, R.id.title_text));
    }

    @Test
    public void episodePlaysPausesSeeksRewindsAndStopsKeepingTheResumePosition() {
        openEpisode(1);
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(cache().getProgress(URL1) > 0);
        assertEquals(player().getPosition(), cache().getProgress(URL1));

        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, player().getPosition());
        assertEquals(3000, cache().getProgress(URL1));
        option(episode, R.id.rewind);
        assertEquals(0, player().getPosition());
        assertEquals(0, cache().getProgress(URL1));
        option(episode, R.id.stop);
        assertTrue(player().isStopped());
    }

    @Test
    public void episodePlayDownloadsInTheDownloadMode() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        openEpisode(1);
        click(R.id.play);
        assertTrue(cache().isCached(URL1));
        assertFalse(player().isStreaming());
        assertTrue(pickInEpisode(R.string.audio_context_menu_delete));
        assertFalse(cache().isCached(URL1));
    }

    @Test
    public void episodeDownloadsCancelsAndDeletes() {
        openEpisode(0);
        option(episode, R.id.download);
        assertTrue(cache().isCached(URL0));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        assertTrue(pickInEpisode(R.string.audio_context_menu_delete));
        assertEquals("Deleted", text(episode, R.id.status_text));
        assertFalse(cache().isCached(URL0));

        cache().setStatus(URL0, CacheItem.CacheState.QUEUED);
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals("com.mivorio.dev453956.app976468.FileDownloader.action.CANCEL", cancel.getAction());
    }

    @Test
    public void episodeSharesAndOpensTheSettings() {
        openEpisode(1);
        option(episode, R.id.share);
        assertEquals("Listening to Night Piano " + URL1, started().getStringExtra(Intent.EXTRA_TEXT));
        option(episode, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void episodeShowsDownloadErrors() {
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        openEpisode(0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.play);
        assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        web.close();
        option(episode, R.id.download);
        assertTrue(text(episode, R.id.status_text).startsWith("Error"));
        assertFalse(cache().isCached(URL0));
    }
}
