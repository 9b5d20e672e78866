package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Section 37458: its feed expands to two episodes, followed by one more remote episode file. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37458Test {
    private static final String P = "com.mivorio.dev453956.app976468.";
    private static final String EP1 = "http://localhost:8000/episodes/37458-1.wav";
    private static final String EP2 = "http://localhost:8000/episodes/37458-2.wav";
    private static final String EXTRA = "http://localhost:8000/episodes/37458-extra.wav";
    private TestHost host;
    private AppHost env;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        host = new TestHost(8000);
        env = new AppHost();
        for (String action : new String[] {"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
            Class<? extends Service> cls = action.startsWith("audio") ? AudioService.class : AudioCacheService.class;
            Intent intent = new Intent(P + action, null, env.app, cls);
            shadowOf(env.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(env.app, cls), env.service(cls).onBind(intent));
        }
        player = env.service(AudioService.class);
        cache = env.service(AudioCacheService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCache("audio_cache.dat", null);
        // Episodes stream from the host or play from their downloaded copy.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Podcast37458 open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(env.app, Podcast37458.class);
        Podcast37458 screen = Robolectric.buildActivity(Podcast37458.class, launcher).setup().get();
        env.settle();
        return screen;
    }

    /** The episode screen as a tap on the list row starts it. */
    private Podcast37458_Episode episode(int position) {
        Podcast37458 list = open();
        row(list, position).performClick();
        Podcast37458_Episode screen = Robolectric.buildActivity(Podcast37458_Episode.class, started(list)).setup().get();
        env.settle();
        return screen;
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Builds the context menu of the view, picks the entry whose group (list) or id (episode) matches. */
    private boolean context(Activity screen, View view, int entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == entry || item.getItemId() == entry) {
                screen.onContextItemSelected(item);
                env.settle();
                return true;
            }
        }
        return false;
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        env.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        env.settle();
    }

    private static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void feedIsExpandedSavedLoadedAndRefreshed() {
        Podcast37458 screen = open();
        View row = row(screen, 0);
        assertEquals("Why the Sky Is Blue", text(row, R.id.title_text));
        assertEquals("1:02:03", text(row, R.id.time_total));
        assertEquals("Counting Stars", text(row(screen, 1), R.id.title_text));
        assertEquals("Science Corner Extra", text(row(screen, 2), R.id.title_text));
        assertTrue(screen.getFileStreamPath("Podcast37458_playlist.json").delete());
        menu(screen, R.id.refresh);
        assertTrue(screen.getFileStreamPath("Podcast37458_playlist.json").exists());
        host.close();
        assertEquals("Counting Stars", text(row(open(), 1), R.id.title_text));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndDownloadsToPlay() {
        Podcast37458 screen = open();
        context(screen, row(screen, 1), 14);
        assertTrue(player.isStreaming() && player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        context(screen, row(screen, 1), 16);
        assertTrue(player.isPaused() && player.getPosition() >= 3000);
        context(screen, row(screen, 1), 18);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getProgress(EP2));
        context(screen, row(screen, 1), 17);
        assertTrue(player.isStopped());
        context(screen, row(screen, 2), 11);
        assertTrue(cache.isCached(EXTRA));
        assertTrue(player.isPlaying() && !player.isStreaming());
        assertEquals(2, player.currentTrackIndex);
    }

    @Test
    public void tapOpensTheEpisodeAndGotoCurrentTrackFollowsPlayback() {
        Podcast37458 screen = open();
        row(screen, 2).performClick();
        Intent episode = started(screen);
        assertEquals(Podcast37458_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        context(screen, row(screen, 1), 14);
        menu(screen, R.id.goto_current_track);
        assertEquals(1, started(screen).getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsKept() {
        Podcast37458 screen = open();
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", open().getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void listDownloadsDeletesAndCancels() {
        Podcast37458 screen = open();
        context(screen, row(screen, 0), 12);
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", text(row(screen, 0), R.id.status_text));
        assertFalse(context(screen, row(screen, 0), 12));
        context(screen, row(screen, 0), 19);
        assertFalse(cache.isCached(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        cache.setStatus(EP1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(context(screen, row(screen, 0), 13));
    }

    @Test
    public void sharesOpensSettingsAndShowsPlaybackErrors() {
        Podcast37458 screen = open();
        context(screen, row(screen, 2), 4);
        assertEquals("Listening to Science Corner Extra " + EXTRA, started(screen).getStringExtra(Intent.EXTRA_TEXT));
        context(screen, row(screen, 2), 14);
        menu(screen, R.id.share);
        assertEquals("Listening to Science Corner Extra " + EXTRA, started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("offline"));
        context(screen, row(screen, 0), 14);
        assertEquals("Error: java.io.IOException: offline", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        Podcast37458_Episode screen = episode(1);
        View view = screen.getWindow().getDecorView();
        assertEquals("Counting Stars", text(view, R.id.title_text));
        assertEquals("How astronomers count what they cannot reach.", text(view, R.id.description_text));
        assertEquals("2 of 3", text(view, R.id.track_text));
        assertEquals("25:00", text(view, R.id.time_total));
        assertFalse(text(view, R.id.date_text).isEmpty());
        click(screen, R.id.play);
        assertTrue(player.isPlaying() && player.isStreaming());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        env.settle();
        assertTrue(player.getPosition() >= 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        int kept = cache.getProgress(EP2);
        assertTrue(kept >= 22000);
        menu(screen, R.id.stop);
        assertTrue(player.isStopped());
        Podcast37458 list = open();
        context(list, row(list, 0), 14);
        screen = episode(1);
        bar = screen.findViewById(R.id.seekbar);
        assertEquals(kept, bar.getProgress());
        click(screen, R.id.play);
        assertTrue(player.isPlaying() && player.getPosition() >= kept);
        menu(screen, R.id.rewind);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void episodeDownloadsDeletesCancelsAndShowsDownloadErrors() {
        Podcast37458_Episode screen = episode(0);
        View play = screen.findViewById(R.id.play);
        menu(screen, R.id.download);
        assertTrue(cache.isCached(EP1));
        assertTrue(context(screen, play, 19));
        assertFalse(cache.isCached(EP1));
        assertEquals("Deleted", text(play.getRootView(), R.id.status_text));
        cache.setStatus(EP1, CacheItem.CacheState.QUEUED);
        assertTrue(context(screen, play, 13));
        host.close();
        cache.setStatus(EP1, CacheItem.CacheState.NONE);
        assertTrue(context(screen, play, 12));
        assertEquals("Error: Connection refused", text(play.getRootView(), R.id.status_text));
    }

    @Test
    public void episodePlayModeShareAndSettings() {
        PreferenceManager.getDefaultSharedPreferences(env.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        Podcast37458_Episode screen = episode(2);
        click(screen, R.id.play);
        assertTrue(cache.isCached(EXTRA));
        assertFalse(player.isStreaming());
        menu(screen, R.id.share);
        assertEquals("Listening to Science Corner Extra " + EXTRA, started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }
}
