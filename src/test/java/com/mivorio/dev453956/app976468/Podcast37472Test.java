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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Section 37472: a fixed list of two remote episodes. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37472Test {
    private static final String EP1 = "http://localhost:8000/episodes/37472-1.wav";
    private static final String EP2 = "http://localhost:8000/episodes/37472-2.wav";
    private TestHost host;
    private AppHost env;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        host = new TestHost(8000);
        env = new AppHost();
        AudioCacheService.putCache("audio_cache.dat", null);
        bind("audio.action.START", AudioService.class);
        bind("audio.action.PLAY", AudioService.class);
        bind("AudioCache.action.START", AudioCacheService.class);
        player = env.service(AudioService.class);
        cache = env.service(AudioCacheService.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String url : new String[] {EP1, EP2}) {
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

    private ActivityController<Podcast37472> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(env.app, Podcast37472.class);
        ActivityController<Podcast37472> controller = Robolectric.buildActivity(Podcast37472.class, launcher).setup();
        env.settle();
        return controller;
    }

    private Podcast37472 open() {
        return launch().get();
    }

    /** The episode screen as a tap on the list row starts it. */
    private Podcast37472_Episode episode(Podcast37472 list, int position) {
        row(list, position).performClick();
        Podcast37472_Episode screen = Robolectric.buildActivity(Podcast37472_Episode.class, started(list)).setup().get();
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

    private static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensWithItsEpisodesAndATapOpensOne() {
        Podcast37472 screen = open();
        assertEquals("Coastal Road", text(row(screen, 0), R.id.title_text));
        assertEquals("Mountain Huts", text(row(screen, 1), R.id.title_text));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        row(screen, 1).performClick();
        Intent episode = started(screen);
        assertEquals(Podcast37472_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndGoesToTheCurrentTrack() {
        Podcast37472 screen = open();
        context(screen, 1, 14);
        assertTrue(player.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        context(screen, 1, 16);
        assertTrue(player.isPaused());
        assertTrue(player.getPosition() >= 3000);
        context(screen, 1, 18);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getProgress(EP2));
        menu(screen, R.id.goto_current_track);
        assertEquals(1, started(screen).getIntExtra("TRACK_INDEX", -1));
        context(screen, 1, 17);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatModeIsKeptAcrossARestart() {
        ActivityController<Podcast37472> first = launch();
        menu(first.get(), R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        first.pause().stop().destroy();
        env.settle();
        Podcast37472 second = open();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        menu(second, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals("ALL_TRACKS", second.getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void listDownloadsCancelsAndDeletes() {
        Podcast37472 screen = open();
        context(screen, 0, 12);
        assertTrue(cache.isCached(EP1));
        assertEquals("Downloaded", text(row(screen, 0), R.id.status_text));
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
        Podcast37472 screen = open();
        context(screen, 0, 4);
        assertEquals("Listening to Coastal Road " + EP1, started(screen).getStringExtra(Intent.EXTRA_TEXT));
        context(screen, 1, 14);
        menu(screen, R.id.share);
        assertEquals("Listening to Mountain Huts " + EP2, started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void aPlaybackErrorShowsItsMessage() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP1), new IOException("offline"));
        Podcast37472 screen = open();
        context(screen, 0, 14);
        assertEquals("Error: java.io.IOException: offline", text(screen, R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        Podcast37472 list = open();
        row(list, 0).performClick();
        Podcast37472_PlaylistManager.getCurrentPlaylist().getItem(0).date = "Mon, 01 Jan 2024 10:00:00 +0000";
        Podcast37472_Episode screen = Robolectric.buildActivity(Podcast37472_Episode.class, started(list)).setup().get();
        env.settle();
        assertEquals("Coastal Road", text(screen, R.id.title_text));
        assertEquals("Driving along the coast.", text(screen, R.id.description_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertFalse(text(screen, R.id.date_text).isEmpty());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        env.settle();
        assertTrue(player.getPosition() >= 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        int kept = cache.getProgress(EP1);
        assertTrue(kept >= 22000);
        menu(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(kept, cache.getProgress(EP1));
        context(list, 0, 14);
        assertTrue(player.getPosition() >= kept);
        menu(screen, R.id.rewind);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getProgress(EP1));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void episodeDownloadsDeletesCancelsAndGoesToTheCurrentTrack() {
        Podcast37472 list = open();
        context(list, 1, 14);
        Podcast37472_Episode screen = episode(list, 0);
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
        menu(screen, R.id.goto_current_track);
        assertEquals("Mountain Huts", text(screen, R.id.title_text));
    }

    @Test
    public void episodePlayModeShareSettingsAndStorageError() {
        PreferenceManager.getDefaultSharedPreferences(env.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Podcast37472_Episode screen = episode(open(), 0);
        click(screen, R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(screen, R.id.play);
        assertTrue(cache.isCached(EP1));
        assertFalse(player.isPlaying());
        menu(screen, R.id.share);
        assertEquals("Listening to Coastal Road " + EP1, started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }
}
