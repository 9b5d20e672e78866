/*
 * Base for the per-section screen tests: a subclass passes its list and episode activity classes.
 * Before each test, setUp starts a TestHost on port 8000, mounts external storage, gives every
 * media source a one-minute duration, clears the cache table and each section's static playlist,
 * creates an AppHost and launches the list screen. The helpers then act on the screens and call
 * host.settle() after every action, so started work has run before a test asserts. player() and
 * cache() reach the running services through the host, while started(), shared() and assertCancels
 * read the intents the app sent, in order.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a section's list screen as its launcher entry starts it, with fresh services, statics and
 * local broadcasts and the podcast host's stand-in on port 8000, and works its screens as a user does.
 */
abstract class SectionScreenTest<L extends MivorioActivity> {
    /**
     * Package prefix for the app's intent actions, intent extras and preference file names.
     */
    static final String P = "com.mivorio.dev453956.app976468.";
    /** Context menu entries, by their titles. */
    static final int SHARE = R.string.audio_context_menu_share, DOWNLOAD = R.string.audio_context_menu_download,
            DOWNLOAD_AND_PLAY = R.string.audio_context_menu_download_and_play,
            CANCEL = R.string.audio_context_menu_cancel_download, DELETE = R.string.audio_context_menu_delete,
            STREAM = R.string.audio_context_menu_stream, PLAY = R.string.audio_context_menu_play,
            PAUSE = R.string.audio_context_menu_pause, STOP = R.string.audio_context_menu_stop,
            REWIND = R.string.audio_context_menu_rewind;
    /**
     * Set by the subclass constructor; launch() builds listClass and openEpisode builds
     * episodeClass.
     */
    private final Class<L> listClass;
    private final Class<? extends MivorioActivity> episodeClass;
    /**
     * The host the episode URLs point to; tests close it early to make downloads fail, and
     * tearDown closes it after every test.
     */
    TestHost web;
    AppHost host;
    /**
     * controller and screen are replaced by each launch(); episode stays null until openEpisode
     * runs.
     */
    ActivityController<L> controller;
    L screen;
    MivorioActivity episode;

    SectionScreenTest(Class<L> listClass, Class<? extends MivorioActivity> episodeClass) {
        this.listClass = listClass;
        this.episodeClass = episodeClass;
    }

    @Before
    public void setUp() throws IOException {
        // The host is opened before the screen launches, so it is up for whatever the first settle
        // runs.
        web = new TestHost(8000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every stream, asset and downloaded file plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The app's statics outlive a test: no cache table and no section's playlist is kept.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Every reset comes before the AppHost and launch(), so the new screen and services never
        // see an earlier test's state.
        Podcast37451_PlaylistManager.setCurrentPlaylist(null);
        Podcast37453_PlaylistManager.setLoadedPlaylist(null);
        Podcast37458_PlaylistManager.setCurrentPlaylist(null);
        Podcast37468_PlaylistManager.setLastPlaylist(null);
        Podcast37469_PlaylistManager.setLoadedPlaylist(null);
        Podcast37470_PlaylistManager.setLoadedPlaylist(null);
        Podcast37471_PlaylistManager.setLastPlaylist(null);
        Podcast37472_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        launch();
    }

    @After
    public void tearDown() {
        web.close();
    }

    /** Starts the list screen from its launcher entry as {@link #screen} and lets it settle. */
    void launch() {
        // An explicit launcher intent, as the home screen would send; setup() drives the activity
        // through create, start and resume to a visible state.
        controller = Robolectric.buildActivity(listClass,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, listClass)).setup();
        screen = controller.get();
        host.settle();
    }

    /**
     * The list's player bar, in every section: while the player holds none of this list, previous
     * and next move only the list's current index and nothing plays; once it plays this list, they
     * move the player. The bar and the time follow the playing position and a rewind; the
     * shuffle indicator leaves shuffle off, the repeat indicator steps through one, all and off;
     * pause and stop reach the player.
     */
    @Test
    public void playerBarStepsPlaysAndShowsThePosition() {
        // With no playlist in the player, next moves only the list's index, to 1; play then starts
        // track 1, and from then on prev and next move the player.
        player().setPlaylist(null);
        tap(R.id.next);
        assertFalse(player().isPlaying());
        tap(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(1, player().currentTrackIndex);
        tap(R.id.prev);
        assertEquals(0, player().currentTrackIndex);
        tap(R.id.next);
        assertEquals(1, player().currentTrackIndex);
        // 3500 ms of looper time puts the bar at or above 3000 of its 60000 max (the one-minute
        // media info), and the time shows "0:03".
        idle(3500);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 3000 && bar.getProgress() <= player().getPosition());
        assertEquals("0:03", text(screen, R.id.time_current));
        tap(R.id.indicator_shuffle);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getPlaylist().repeatMode);
        tap(R.id.pause);
        assertTrue(player().isPaused());
        // The bar has no rewind button, so row 1's context menu is used; the bar and the time
        // return to 0 and "0:00".
        pick(1, REWIND);
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(screen, R.id.time_current));
        tap(R.id.stop);
        assertTrue(player().isStopped());
        // The playlist is cleared once more: prev then only moves the list's index back to 0
        // without playing, and play starts track 0.
        player().setPlaylist(null);
        tap(R.id.prev);
        assertTrue(player().isStopped());
        tap(R.id.play);
        assertEquals(0, player().currentTrackIndex);
    }

    /** Taps a control of the list screen's player bar. */
    void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    /** The list row at this position, laid out. */
    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out into a 1000x2000 box makes the RecyclerView create its row
        // views; getChildAt finds only rows that fit in that box.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    /** The entry with this title in the view's context menu, or null. */
    MenuItem entry(View view, int title) {
        // createContextMenu fills the menu as a long press would; entries are matched by their
        // title strings, not by their item ids.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(host.app.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the row's context menu entry with this title; false when the menu lacks it or the screen ignores it. */
    boolean pick(int row, int title) {
        return choose(screen, entry(row(row), title));
    }

    /** Picks the entry of the episode screen's context menu (on its buttons) with this title. */
    boolean pickInEpisode(int title) {
        return choose(episode, entry(episode.findViewById(R.id.buttons), title));
    }

    private boolean choose(Activity activity, MenuItem item) {
        // A missing entry returns false without calling the screen, which lets tests check that an
        // entry is absent.
        if (item == null) {
            return false;
        }
        // The screen's return value is kept, and the work it started runs before the caller
        // asserts.
        boolean taken = activity.onContextItemSelected(item);
        host.settle();
        return taken;
    }

    /** Taps the row and starts the episode screen with the intent the tap sends. */
    void openEpisode(int row) {
        row(row).performClick();
        openEpisode(started());
    }

    /** Starts the episode screen with this intent and lets it settle. */
    void openEpisode(Intent intent) {
        episode = Robolectric.buildActivity(episodeClass, intent).setup().get();
        host.settle();
    }

    /** Checks the episode screen's title, description and "n of m" texts. */
    void assertEpisode(String title, String description, String track) {
        assertEquals(title, text(episode, R.id.title_text));
        assertEquals(description, text(episode, R.id.description_text));
        assertEquals(track, text(episode, R.id.track_text));
    }

    /** Clicks a view of the episode screen. */
    void click(int id) {
        episode.findViewById(id).performClick();
        host.settle();
    }

    /** Drags the episode's seek bar to this position and gives the bar. */
    SeekBar seek(int ms) {
        SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag reports it; setProgress
        // alone would report fromUser false.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
        host.settle();
        return bar;
    }

    /** Lets this much time pass on the main looper (playback, timers). */
    static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task due in that span, such
        // as media player progress and UI timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Clicks an options menu item of the screen. */
    void option(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** Picks a repeat mode in the list screen's options menu and checks that the player took it. */
    void repeat(int id, Playlist.RepeatMode mode) {
        option(screen, id);
        assertEquals(mode, player().getPlaylist().repeatMode);
    }

    /** The repeat mode the screens keep in their preferences. */
    String storedRepeatMode() {
        // Reads the preferences file named P + "SoundBoardActivity" in private mode; the result is
        // null when no repeat mode has been saved.
        return host.app.getSharedPreferences(P + "SoundBoardActivity", 0).getString("REPEAT_MODE", null);
    }

    /** Makes "download and play" the default play mode. */
    void downloadAndPlayMode() {
        // commit writes synchronously, so a screen opened next already reads the new mode.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
    }

    /** The text of the TextView with this id in the view (a list row). */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id on the screen. */
    static String text(Activity activity, int id) {
        // Searching from the decor view covers the whole window, including the player bar.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The running playback service. */
    AudioService player() {
        return host.service(AudioService.class);
    }

    /** The running download cache service. */
    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** The intent of the next activity the app started. */
    Intent started() {
        // Each call removes the intent from Robolectric's queue, so successive calls walk the
        // started activities in order and yield null once none are left.
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** The intent of the next activity the app started, checked to start this class. */
    Intent started(Class<?> cls) {
        Intent intent = started();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text the next started activity (a share) is given. */
    String shared() {
        return started().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Picks Settings in the screen's options menu and checks that the settings screen starts. */
    void opensSettings(Activity activity) {
        option(activity, R.id.preferences);
        // The intent is not used; started(Class) already asserts that the settings activity was
        // the next one started.
        started(PodcastPreferences.class);
    }

    /** Checks that the next service the app started is FileDownloader cancelling this URL's download. */
    void assertCancels(String url) {
        // This consumes the next started service, so a test that queued other services first must
        // read or clear them, as Podcast37472Test does with clearStartedServices.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        // The URL travels in the extra P + "extra.FROM_URI", and it must match the episode whose
        // download was cancelled.
        assertEquals(url, cancel.getStringExtra(P + "extra.FROM_URI"));
    }
}
