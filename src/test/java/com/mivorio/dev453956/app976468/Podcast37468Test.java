package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Section 37468's list screen (written new): a fixed list of three remote episodes. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37468Test {
    private static final String EP = "http://localhost:8000/episodes/37468-";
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
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP + i + ".wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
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

    private ActivityController<Podcast37468> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(env.app, Podcast37468.class);
        ActivityController<Podcast37468> controller = Robolectric.buildActivity(Podcast37468.class, launcher).setup();
        env.settle();
        return controller;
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

    private static Intent started(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void opensFromItsLauncherEntryWithItsEpisodesAndATapOpensOne() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(env.app.getPackageName());
        assertTrue(env.app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .anyMatch(entry -> entry.activityInfo.name.equals(Podcast37468.class.getName())));
        Podcast37468 screen = launch().get();
        assertEquals("Bread at Home", text(row(screen, 0), R.id.title_text));
        assertEquals("Soup for a Crowd", text(row(screen, 1), R.id.title_text));
        assertEquals("Sunday Cakes", text(row(screen, 2), R.id.title_text));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        row(screen, 1).performClick();
        Intent episode = started(screen);
        assertEquals(Podcast37468_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void downloadAndPlayOnTheEpisodeScreenPlaysItsTrackOnceDownloaded() {
        Podcast37468 list = launch().get();
        row(list, 2).performClick();
        Podcast37468_Episode screen = Robolectric.buildActivity(Podcast37468_Episode.class, started(list)).setup().get();
        env.settle();
        String cached = new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev453956.app976468/cache/37468-3.wav").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.findViewById(R.id.buttons).createContextMenu(menu);
        screen.onContextItemSelected(menu.findItem(11));
        env.settle();
        assertTrue(cache.isCached(EP + "3.wav"));
        assertTrue(player.isPlaying() && player.isPlayingFromCache());
        assertEquals(2, player.currentTrackIndex);
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndGoesToTheCurrentTrack() {
        Podcast37468 screen = launch().get();
        context(screen, 2, 14);
        assertTrue(player.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        context(screen, 2, 16);
        assertTrue(player.isPaused() && player.getPosition() >= 3000);
        context(screen, 2, 18);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getProgress(EP + "3.wav"));
        menu(screen, R.id.goto_current_track);
        assertEquals(2, started(screen).getIntExtra("TRACK_INDEX", -1));
        context(screen, 2, 17);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatModeIsKeptAcrossARestart() {
        ActivityController<Podcast37468> first = launch();
        menu(first.get(), R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        first.pause().stop().destroy();
        Podcast37468 second = launch().get();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        menu(second, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        menu(second, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        assertEquals("OFF", second.getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void listDownloadsCancelsAndDeletes() {
        Podcast37468 screen = launch().get();
        context(screen, 0, 12);
        assertTrue(cache.isCached(EP + "1.wav"));
        assertEquals("Downloaded", text(row(screen, 0), R.id.status_text));
        assertFalse(context(screen, 0, 12));
        context(screen, 0, 19);
        assertFalse(cache.isCached(EP + "1.wav"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        cache.setStatus(EP + "1.wav", CacheItem.CacheState.DOWNLOADING);
        assertTrue(choose(screen, 0, 13));
        Intent cancel = shadowOf(env.app).getNextStartedService();
        assertEquals("com.mivorio.dev453956.app976468.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EP + "1.wav", cancel.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI"));
    }

    @Test
    public void sharesAndOpensSettings() {
        Podcast37468 screen = launch().get();
        context(screen, 0, 4);
        assertEquals("Listening to Bread at Home " + EP + "1.wav", started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.share);
        assertEquals("Listening to Bread at Home " + EP + "1.wav", started(screen).getStringExtra(Intent.EXTRA_TEXT));
        context(screen, 1, 14);
        menu(screen, R.id.share);
        assertEquals("Listening to Soup for a Crowd " + EP + "2.wav", started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void errorsShowTheirMessage() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(EP + "1.wav"), new IOException("offline"));
        Podcast37468 screen = launch().get();
        context(screen, 0, 14);
        assertEquals("Error: java.io.IOException: offline", text(screen.getWindow().getDecorView(), R.id.track_title));
        host.close();
        context(screen, 1, 12);
        assertFalse(cache.isCached(EP + "2.wav"));
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
        assertEquals(CacheItem.CacheState.ERROR.getLabel(screen), text(row(screen, 1), R.id.status_text));
    }

    @Test
    public void trackInfoShowsTheEpisode() {
        Podcast37468 screen = launch().get();
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        env.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Soup for a Crowd", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Cooking for many without fuss.", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }
}
