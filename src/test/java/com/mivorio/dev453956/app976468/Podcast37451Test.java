package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

/** Section 37451: its feed expands to two episodes, followed by its live stream. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37451Test {
    private static final String EP1 = "http://localhost:8000/episodes/37451-1.wav";
    private static final String LIVE = "http://localhost:8000/live.wav";
    private TestHost host;
    private AppHost env;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        host = new TestHost(8000);
        AudioCacheService.putCache("audio_cache.dat", null);
        Podcast37451_PlaylistManager.setCurrentPlaylist(null);
        env = new AppHost();
        bind("audio.action.START", AudioService.class);
        bind("audio.action.PLAY", AudioService.class);
        bind("AudioCache.action.START", AudioCacheService.class);
        player = env.service(AudioService.class);
        cache = env.service(AudioCacheService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String url : new String[] {EP1, "http://localhost:8000/episodes/37451-2.wav", LIVE}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private void bind(String action, Class<? extends Service> cls) {
        Intent intent = new Intent("com.mivorio.dev453956.app976468." + action, null, env.app, cls);
        shadowOf(env.app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(env.app, cls), env.service(cls).onBind(intent));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Podcast37451 open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(env.app, Podcast37451.class);
        Podcast37451 screen = Robolectric.buildActivity(Podcast37451.class, launcher).setup().get();
        env.settle();
        return screen;
    }

    /** The episode screen as a tap on the list row starts it. */
    private Podcast37451_Episode episode(int position) {
        Podcast37451 list = open();
        row(list, position).performClick();
        Podcast37451_Episode screen = Robolectric.buildActivity(Podcast37451_Episode.class, started(list)).setup().get();
        env.settle();
        return screen;
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the row's context menu and picks the entry of the group; false when not offered. */
    private static boolean choose(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return screen.onContextItemSelected(item);
            }
        }
        return false;
    }

    private boolean context(Activity screen, int position, int group) {
        boolean offered = choose(screen, position, group);
        env.settle();
        return offered;
    }

    private void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        env.settle();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        env.settle();
    }

    private Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensExpandsLoadsAndRefreshesTheFeed() {
        Podcast37451 screen = open();
        assertEquals("Early Light", text(row(screen, 0), R.id.title_text));
        assertEquals("12:34", text(row(screen, 0), R.id.time_total));
        assertEquals("Coffee and Plans", text(row(screen, 1), R.id.title_text));
        assertEquals("Morning Notes Live", text(row(screen, 2), R.id.title_text));
        assertTrue(screen.getFileStreamPath("Podcast37451_playlist.json").delete());
        menu(screen, R.id.refresh);
        assertTrue(screen.getFileStreamPath("Podcast37451_playlist.json").exists());
        host.close();
        assertEquals("Coffee and Plans", text(row(open(), 1), R.id.title_text));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() {
        Podcast37451 screen = open();
        context(screen, 0, 14);
        assertTrue(player.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        context(screen, 0, 16);
        assertTrue(player.isPaused());
        assertTrue(player.getPosition() >= 3000);
        context(screen, 0, 18);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getProgress(EP1));
        context(screen, 0, 17);
        assertTrue(player.isStopped());
    }

    @Test
    public void tapOpensTheEpisodeAndGotoCurrentTrackFollowsPlayback() {
        Podcast37451 screen = open();
        row(screen, 1).performClick();
        Intent episode = started(screen);
        assertEquals(Podcast37451_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        context(screen, 2, 15);
        menu(screen, R.id.goto_current_track);
        assertEquals(2, started(screen).getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsStored() {
        Podcast37451 screen = open();
        context(screen, 0, 14);
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", open().getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void listDownloadsCancelsAndDeletes() {
        Podcast37451 screen = open();
        context(screen, 0, 12);
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", text(row(screen, 0), R.id.status_text));
        assertFalse(context(screen, 0, 12));
        context(screen, 0, 19);
        assertFalse(cache.isCached(EP1));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        cache.setStatus(EP1, CacheItem.CacheState.DOWNLOADING);
        assertTrue(choose(screen, 0, 13));
        Intent cancel = shadowOf(env.app).getNextStartedService();
        assertEquals("com.mivorio.dev453956.app976468.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EP1, cancel.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI"));
    }

    @Test
    public void sharesAndOpensSettings() {
        Podcast37451 screen = open();
        context(screen, 1, 4);
        String text = started(screen).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Coffee and Plans (") && text.endsWith(") http://localhost:8000/episodes/37451-2.wav"));
        context(screen, 2, 15);
        menu(screen, R.id.share);
        assertEquals("Listening to Morning Notes Live " + LIVE, started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void aPlaybackErrorShowsItsMessage() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("offline"));
        Podcast37451 screen = open();
        context(screen, 2, 15);
        assertEquals("Error: java.io.IOException: offline", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        Podcast37451_Episode screen = episode(0);
        assertEquals("Early Light", text(screen, R.id.title_text));
        assertEquals("A calm start with the day's first thoughts.", text(screen, R.id.description_text));
        assertEquals("1 of 3", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        assertTrue(cache.getProgress(EP1) >= 22000);
        menu(screen, R.id.rewind);
        assertEquals(0, player.getPosition());
        assertEquals(0, bar.getProgress());
        assertEquals(0, cache.getProgress(EP1));
        menu(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void episodeDownloadsDeletesAndCancels() {
        Podcast37451_Episode screen = episode(0);
        menu(screen, R.id.download);
        assertTrue(cache.isCached(EP1));
        menu(screen, R.id.delete);
        assertFalse(cache.isCached(EP1));
        assertEquals("Deleted", text(screen, R.id.status_text));
        shadowOf(screen).clickMenuItem(R.id.download);
        shadowOf(screen).clickMenuItem(R.id.cancel_download);
        Intent intent;
        do {
            intent = shadowOf(env.app).getNextStartedService();
        } while (!"com.mivorio.dev453956.app976468.FileDownloader.action.CANCEL".equals(intent.getAction()));
        assertEquals(EP1, intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI"));
    }

    @Test
    public void episodePlayModeShareSettingsAndStorageError() {
        PreferenceManager.getDefaultSharedPreferences(env.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Podcast37451_Episode screen = episode(0);
        click(screen, R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(screen, R.id.play);
        assertTrue(cache.isCached(EP1));
        assertFalse(player.isPlaying());
        menu(screen, R.id.share);
        String text = started(screen).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Early Light (") && text.endsWith(") " + EP1));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }
}
