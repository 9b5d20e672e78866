/*
 * Drives AudioService under Robolectric by handing its play, pause, stop, next and previous
 * intents straight to onStartCommand and advancing the main looper's clock, then checks the
 * service's fields, the playlist's mirrored index and state, and the local broadcasts it sent.
 * setUp records every broadcast into sent, builds a playlist whose track URLs ShadowMediaPlayer
 * knows with a fixed duration, and creates the service with that playlist and autostart on. Time
 * moves only when idle is called, so a check made right after a command sees the state before
 * preparation finishes.
 */
package com.mivorio.dev453956.app976468;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app976468.AudioService.PlaybackState;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Section 37468's three remote tracks, 5 s each, played through the service's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by command actions, broadcast actions and extra keys.
     */
    private static final String P = "com.mivorio.dev453956.app976468.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; last() keeps the newest match, and tests clear the list when
     * they must show a broadcast was not sent again.
     */
    private final List<Intent> sent = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        AppHost.freshBroadcasts();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // Intent filter matching needs every category of a broadcast to be in the filter, so this
        // lets broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        playlist = section("37468", R.array.Podcast37468_track_files, R.array.Podcast37468_track_titles,
                R.array.Podcast37468_track_descriptions, R.array.Podcast37468_track_types, 5000);
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        // Set straight on the field; playPauseResumeStop expects the same value back in the
        // STATE_CHANGED extra PLAYER_TYPE.
        service.playerType = 2;
        // With autostart the service goes from Preparing to Playing by itself once preparation
        // completes, which every play() relies on.
        service.setAutoStart(true);
    }

    /** A fixed section's playlist, each track lasting durationMs. */
    private Playlist section(String id, int files, int titles, int descriptions, int types, int durationMs) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Podcast" + id + "/podcast_playlist_976468_453956_" + id;
        builder.detailActivityClassName = P + "Podcast" + id + "_Episode";
        Playlist list = builder.fromResources(app, files, titles, descriptions, types).build();
        for (int i = 0; i < list.size(); i++) {
            // MediaInfo takes the duration and a preparation delay, here 100 ms; without
            // registered info ShadowMediaPlayer has nothing to prepare for the URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getUrl(i)), new MediaInfo(durationMs, 100));
        }
        return list;
    }

    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves out TRACK_INDEX, so the command applies to the current track.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private void play(int trackIndex) {
        command(service.getPlayAction(), trackIndex);
        // 200 ms covers the 100 ms preparation delay, so a track started here has already played
        // 100 ms when play returns.
        idle(200);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent last(String broadcast) {
        // LocalBroadcastManager delivers through the main looper, so pending deliveries run before
        // sent is scanned.
        shadowOf(Looper.getMainLooper()).idle();
        Intent found = null;
        for (Intent intent : sent) {
            // Later matches overwrite earlier ones; null means no such broadcast since sent was
            // last cleared.
            if (intent.getAction().equals(P + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Service and playlist must agree on index and state, and the newest STATE_CHANGED must name
     * that state.
     */
    private void assertOn(int index, PlaybackState state) {
        assertEquals(index, service.currentTrackIndex);
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(state, service.getPlaybackState());
        assertEquals(state, playlist.state);
        assertEquals(state.name(), last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void playPauseResumeStop() {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.SEEK_TO", 1000);
        // Track 1 with a 1000 ms seek; before any idle the service can only report Preparing and
        // the TRACK_CHANGED for index 1.
        service.onStartCommand(intent, 0, 1);
        assertOn(1, PlaybackState.Preparing);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));

        // 100 ms of preparation, then 1000 ms of play from the 1000 ms seek point, gives position
        // 2000.
        idle(1100);
        assertOn(1, PlaybackState.Playing);
        Intent state = last("STATE_CHANGED");
        assertEquals(2, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(playlist.getUrl(1), ((AudioItem) state.getParcelableExtra(P + "extra.CURRENT_ITEM")).url);
        assertTrue(service.isStreaming());
        // The title of track 1 in the section's title array.
        assertEquals("Soup for a Crowd", service.getNowPlayingText());
        assertEquals(5000, service.getDuration());
        assertEquals(2000, service.getPosition());

        command(service.getPauseAction(), -1);
        assertOn(1, PlaybackState.Paused);
        // Pausing reports the paused file and the 2000 ms position reached above.
        assertEquals(playlist.getUrl(1), last("POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        sent.clear();
        play(1);
        assertOn(1, PlaybackState.Playing);
        // Resuming the paused track sends no TRACK_CHANGED and skips preparation, so all 200 ms of
        // idle count: 2000 + 200 = 2200.
        assertNull(last("TRACK_CHANGED"));
        assertEquals(2200, service.getPosition());

        command(service.getStopAction(), -1);
        assertOn(1, PlaybackState.Stopped);
        // After stop the position reads -1 and the now-playing text falls back to the no_track
        // string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedFile() {
        AudioCacheMap cache = new AudioCacheMap();
        // Marks track 0 as downloaded and kept, with the map registered under the cache file name
        // passed below.
        cache.setPath(playlist.getUrl(0), cache.createFilePath(playlist.getUrl(0)));
        cache.setKeepFile(playlist.getUrl(0), true);
        AudioCacheService.putCache("audio_cache.dat", cache);
        // The cached file gets 3000 ms, unlike the 5000 ms URL, so the duration check tells which
        // source was prepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(playlist.getUrl(0))), new MediaInfo(3000, 100));
        play(0);
        // The cache is handed over through a static call, so it is set back to null once play has
        // used it.
        AudioCacheService.putCache("audio_cache.dat", null);
        assertOn(0, PlaybackState.Playing);
        assertEquals(3000, service.getDuration());
        assertTrue(service.isPlayingFromCache() && !service.isStreaming());
    }

    @Test
    public void anotherPlaylistsTrackIsPreparedNotResumed() {
        play(0);
        command(service.getPauseAction(), -1);
        // Same index 0 in a section whose tracks last 3000 ms; that duration shows the new track
        // was prepared rather than the paused one resumed.
        playlist = section("37471", R.array.Podcast37471_track_files, R.array.Podcast37471_track_titles,
                R.array.Podcast37471_track_descriptions, R.array.Podcast37471_track_types, 3000);
        service.setPlaylist(playlist);
        play(0);
        assertOn(0, PlaybackState.Playing);
        assertEquals(3000, service.getDuration());
    }

    @Test
    public void nextAndPrevious() {
        play(0);
        // TRACK_CHANGED is sent at once, while the next track still needs idle time to prepare.
        command(service.getNextAction(), -1);
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        idle(200);
        assertOn(1, PlaybackState.Playing);
        command(service.getPreviousAction(), -1);
        idle(200);
        assertOn(0, PlaybackState.Playing);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        play(0);
        // play(0) already spent 200 ms, so the track ends at 100 + 5000 = 5100 ms, and at 5150 ms
        // track 1 is 50 ms into its 100 ms preparation.
        idle(4950);
        assertOn(1, PlaybackState.Preparing);
        // The position sent when a track runs out is 0.
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        play(2);
        idle(4950);
        // With no repeat mode the end of the last track stops on that track.
        assertOn(2, PlaybackState.Stopped);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        idle(4950);
        // ALL_TRACKS wraps from the last track back to index 0.
        assertOn(0, PlaybackState.Preparing);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 0 has 50 ms of preparation left: it plays from +50 to +5050, ONE_TRACK restarts it
        // without preparing, and at +5200 it is 150 ms in.
        idle(5200);
        assertOn(0, PlaybackState.Playing);
        assertEquals(150, service.getPosition());
    }

    @Test
    public void failingSourceSendsErrorAndStops() {
        // setDataSource for track 0 throws, so play fails at once with the exception text in an
        // ERROR broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(0)), new IOException("unreachable"));
        play(0);
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("unreachable"));
        assertOn(0, PlaybackState.Stopped);

        sent.clear();
        MediaInfo info = new MediaInfo(5000, 100);
        // Track 1 prepares but fails 500 ms into playback; the message joins the what and extra
        // values with a slash through the error_message string.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getUrl(1)), info);
        play(1);
        // 200 ms from play(1) plus 1000 ms here pass the 500 ms error offset.
        idle(1000);
        assertEquals(app.getString(R.string.error_message, "1/-1004"),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertOn(1, PlaybackState.Stopped);
    }

    @Test
    public void autoplayLoadsItsPlaylistFirst() {
        // No playlist is set: the play intent carries the playlist id and a PendingIntent that
        // starts Podcast37468_PlaylistManager.
        service.setPlaylist(null);
        Intent load = new Intent(app, Podcast37468_PlaylistManager.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", 2);
        intent.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(intent, 0, 1);
        // The service sends the load intent and stays stopped until a playlist arrives.
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        assertTrue(service.isStopped());

        // The static callback hands over the loaded playlist; the service adopts it and plays the
        // index from the earlier intent.
        AudioService.onPlaylistLoaded(playlist);
        idle(200);
        assertEquals(playlist, service.getPlaylist());
        assertOn(2, PlaybackState.Playing);
    }
}
