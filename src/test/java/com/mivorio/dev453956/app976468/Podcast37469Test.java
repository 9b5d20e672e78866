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
import org.robolectric.shadows.util.DataSource;

/** Section 37469: a fixed list of two bundled asset files and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37469Test {
    private static final String P = "com.mivorio.dev453956.app976468.";
    private static final String LIVE = "http://localhost:8000/live.wav";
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
        // The assets play through file descriptors, the live stream from the host.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Podcast37469 open() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(env.app, Podcast37469.class);
        Podcast37469 screen = Robolectric.buildActivity(Podcast37469.class, launcher).setup().get();
        env.settle();
        return screen;
    }

    /** The episode screen as a tap on the list row starts it. */
    private Podcast37469_Episode episode(int position) {
        Podcast37469 list = open();
        row(list, position).performClick();
        Podcast37469_Episode screen = Robolectric.buildActivity(Podcast37469_Episode.class, started(list)).setup().get();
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
    public void opensItsFixedListWithoutRefresh() {
        Podcast37469 screen = open();
        assertEquals("Old Town Gate", text(row(screen, 0), R.id.title_text));
        assertEquals("River Bridges", text(row(screen, 1), R.id.title_text));
        assertEquals("History Walks Live", text(row(screen, 2), R.id.title_text));
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void contextMenuPlaysPausesRewindsAndStopsAssets() {
        Podcast37469 screen = open();
        assertFalse(context(screen, row(screen, 0), 12));
        context(screen, row(screen, 0), 15);
        assertTrue(player.isPlaying() && !player.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        context(screen, row(screen, 0), 16);
        assertTrue(player.isPaused() && player.getPosition() >= 3000);
        context(screen, row(screen, 0), 18);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getProgress("tone-1.wav"));
        context(screen, row(screen, 0), 17);
        assertTrue(player.isStopped());
    }

    @Test
    public void tapOpensTheEpisodeAndGotoCurrentTrackFollowsPlayback() {
        Podcast37469 screen = open();
        row(screen, 2).performClick();
        Intent episode = started(screen);
        assertEquals(Podcast37469_Episode.class.getName(), episode.getComponent().getClassName());
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
        context(screen, row(screen, 1), 15);
        menu(screen, R.id.goto_current_track);
        assertEquals(1, started(screen).getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void repeatModeGoesToThePlayerAndIsKeptAcrossARestart() {
        Podcast37469 screen = open();
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_all);
        screen = open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesOpensSettingsAndShowsPlaybackErrors() {
        Podcast37469 screen = open();
        context(screen, row(screen, 0), 4);
        assertEquals("Listening to Old Town Gate tone-1.wav", started(screen).getStringExtra(Intent.EXTRA_TEXT));
        context(screen, row(screen, 1), 15);
        menu(screen, R.id.share);
        assertEquals("Listening to River Bridges tone-2.wav", started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("offline"));
        context(screen, row(screen, 2), 15);
        assertEquals("Error: java.io.IOException: offline", text(screen.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void episodeShowsItsTrackPlaysSeeksAndKeepsThePosition() {
        PreferenceManager.getDefaultSharedPreferences(env.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        Podcast37469_Episode screen = episode(1);
        View view = screen.getWindow().getDecorView();
        assertEquals("River Bridges", text(view, R.id.title_text));
        assertEquals("The bridges along the river.", text(view, R.id.description_text));
        assertEquals("2 of 3", text(view, R.id.track_text));
        assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());
        click(screen, R.id.play);
        assertTrue(player.isPlaying() && !player.isStreaming());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
        env.settle();
        assertTrue(player.getPosition() >= 20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(screen, R.id.pause);
        int kept = cache.getProgress("tone-2.wav");
        assertTrue(player.isPaused() && kept >= 22000);
        click(screen, R.id.play);
        assertTrue(player.isPlaying() && player.getPosition() >= kept);
        menu(screen, R.id.rewind);
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, bar.getProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        menu(screen, R.id.stop);
        kept = cache.getProgress("tone-2.wav");
        assertTrue(player.isStopped() && kept >= 3000);
        Podcast37469 list = open();
        context(list, row(list, 0), 15);
        assertEquals(TimeFormatter.formatTime(kept), text(episode(1).getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void episodeSharesOpensSettingsAndOffersNoDownloadOfAssets() {
        Podcast37469_Episode screen = episode(0);
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.download).isVisible());
        assertFalse(context(screen, screen.findViewById(R.id.play), 12));
        menu(screen, R.id.share);
        assertEquals("Listening to Old Town Gate tone-1.wav", started(screen).getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), started(screen).getComponent().getClassName());
    }
}
