/*
 * Plays one shared Playlist through a single MediaPlayer and mirrors its state outward. Start
 * intents drive play, pause, stop and skip; prepare picks the data source (asset, local or cached
 * file, or network URL), and the player's callbacks then finish starting, advance at track end or
 * report errors. Every state change goes through setState, which updates the playlist, manages
 * foreground status and broadcasts. A static instance lets the playlist loading code hand a loaded
 * playlist back to a waiting PLAY.
 */
package com.mivorio.dev453956.app976468;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of one playlist, shared with the screens, through a single MediaPlayer. Screens
 * bind to it and send PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it keeps the playlist's current
 * index and state in step and reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION = "com.mivorio.dev453956.app976468.audio.action.";
    private static final String EXTRA = "com.mivorio.dev453956.app976468.extra.";
    private static final String BROADCAST = "com.mivorio.dev453956.app976468.broadcast.";
    /**
     * Every startForeground call uses this id, so the playing notification is replaced rather than
     * added.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "playback";

    /** The running instance, reached by the PlaylistManagers' hooks; null when none runs. */
    private static volatile AudioService instance;

    /** 2 is the episode player; echoed as PLAYER_TYPE in every state broadcast. */
    public int playerType;
    /** Index of the current item in the playlist, or -1; equals the playlist's current index. */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    /** When set, the end of a track goes on by the repeat mode; otherwise playback stops there. */
    private boolean autoStart;
    private MediaPlayer player;
    /** The item last given to the player, and whether it came from the network. */
    private AudioItem loadedItem;
    /**
     * True when the current item was set from its URL rather than from a file or asset.
     */
    private boolean streaming;
    /**
     * Milliseconds to seek to once preparation finishes; 0 or less starts from the beginning.
     */
    private int seekOnPrepare;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY whose playlist is being loaded: that playlist's id, the track and the position. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeek;

    /**
     * Called on a PlaylistManager's worker thread once a saved playlist is read. A PLAY waiting for
     * this playlist then starts on the main thread.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Copied once; when no service runs, the loaded playlist is ignored.
        final AudioService service = instance;
        if (service != null) {
            // Posted to the main looper, where the start commands and player callbacks also run,
            // because the caller is a worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a PLAY is waiting for, holding the waiting track index,
                    // resumes it; any other load is ignored and the wait stays open.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)
                            && playlist.isValidIndex(service.pendingIndex)) {
                        // Cleared first, so a second load of the same playlist does not start the
                        // track again.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.prepare(service.pendingIndex, service.pendingSeek);
                    }
                }
            });
        }
    }

    /** Called with the expanded playlist; treated as onPlaylistLoaded. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** The item's file: a local file's own path, else its download from the shared audio cache, or null. */
    static String getLocalPath(AudioItem item) {
        // Local files play from their own path and never consult the cache.
        if (item.isLocalFile()) {
            return item.url;
        }
        // Looks up the map registered under the index file name audio_cache.dat; with none
        // registered the item is streamed.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        // Only entries flagged to keep give a path, and the file's existence is not checked here.
        return cache != null && cache.isCached(item.url) ? cache.getFilePath(item.url) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        // Holds a partial wake lock while playing, so decoding goes on with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Channels exist only from Android O; earlier versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, once the player and channel are ready for the static hooks.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before release, so later onPlaylistLoaded calls find no service.
        instance = null;
        player.release();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // The earlier value is kept when the intent carries no PLAYER_TYPE.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while playing; when paused, preparing or stopped it does nothing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                sendPosition(player.getCurrentPosition());
            }
        } else if (getStopAction().equals(action)) {
            if (state != PlaybackState.Stopped) {
                // The position can only be read once prepared, so a stop during Preparing reports
                // none.
                if (isPrepared()) {
                    sendPosition(player.getCurrentPosition());
                }
                // reset returns the player to idle, so the next play has to prepare again.
                player.reset();
                setState(PlaybackState.Stopped);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // The playlist chooses the next index, and the service then prepares that track
                // from 0.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                prepare(playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepare(playlist.getCurrentIndex(), 0);
            }
        }
        // START_NOT_STICKY: the system does not recreate the service with a null intent after
        // killing it.
        return Service.START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX refers to the playlist set just before. A PLAY built for autoplay names its
     * playlist by id; when the service holds another one, the playlist's load intent is sent and
     * the track starts once onPlaylistLoaded brings that playlist. The loaded track, paused or
     * playing, resumes at SEEK_TO if given; any other track is prepared from SEEK_TO or 0. A
     * playlist set just before may hold another item at the current index, which is prepared.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // A new PLAY drops any earlier one that was still waiting.
        pendingPlaylistId = null;
        // Waiting happens only when the PLAY names a playlist and can load it, and the service
        // holds a different playlist or none.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingSeek = seekTo;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent leaves no PLAY waiting, so nothing plays.
                pendingPlaylistId = null;
            }
        } else if (isPrepared() && index == currentTrackIndex && getCurrentItem().isSameAs(loadedItem)) {
            // Seeks only when the intent carries SEEK_TO, since its default of 0 would otherwise
            // rewind a paused track.
            if (intent.hasExtra(EXTRA + "SEEK_TO")) {
                seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index, seekTo);
        }
    }

    /**
     * Makes the item at index current and prepares it; onPrepared starts it at seekTo. An index
     * outside the playlist does nothing.
     */
    private void prepare(int index, int seekTo) {
        // e.g. a PLAY without TRACK_INDEX gives -1, which yields no item, so nothing happens.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED and NOW_PLAYING_TEXT_CHANGED go out only when the index moves, so
        // replaying the same track sends neither.
        if (index != currentTrackIndex) {
            currentTrackIndex = index;
            Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            send(intent);
            send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        }
        // Needed before setDataSource, which the player accepts only in its idle state.
        player.reset();
        loadedItem = item;
        seekOnPrepare = seekTo;
        try {
            if (item.isAsset()) {
                streaming = false;
                // The asset path is the playlist's folder plus the item url, e.g. folder pod1 and
                // url a.mp3 give pod1/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed here, once the player has taken its data source.
                fd.close();
            } else {
                String path = getLocalPath(item);
                // With no cached or local path, the url is streamed from the network.
                streaming = path == null;
                player.setDataSource(streaming ? item.url : path);
            }
            // Returns at once; onPrepared or onError follows later, and the state is Preparing
            // meanwhile.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            // openFd or setDataSource threw for an unreadable source; fail reports it and stops.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A value of 0 skips the seek and starts from the beginning.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The finished track's position goes back to 0. With auto start, repeat ONE_TRACK plays it
     * again and the other modes go on to the track the playlist advances to; advance stays on the
     * last track unless repeating all, and playback then stops. Without auto start it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Sent before the index changes, so the 0 is tied to the finished item's url.
        sendPosition(0);
        Playlist.RepeatMode repeatMode = playlist.repeatMode;
        if (autoStart && repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // start() after completion plays the same track again from its beginning, with no new
            // prepare.
            mp.start();
            return;
        }
        if (autoStart) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            // Example: on the last track without repeat-all, advance keeps the index, so the test
            // fails and playback stops; with repeat-all, a one-track list prepares its single
            // track again.
            if (playlist.getCurrentIndex() != currentTrackIndex || repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                prepare(playlist.getCurrentIndex(), 0);
                return;
            }
        }
        mp.reset();
        setState(PlaybackState.Stopped);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(what + "/" + extra);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Sends ERROR with the message, then stops. */
    private void fail(String detail) {
        player.reset();
        Intent intent = new Intent(BROADCAST + "ERROR");
        // The detail, either the what/extra pair or the IOException text, is formatted into
        // R.string.error_message.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, detail));
        send(intent);
        setState(PlaybackState.Stopped);
    }

    /**
     * Sets the state here and on the playlist, keeps the service in the foreground while playing,
     * and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist mirrors the state, so screens holding it read the same value.
            playlist.state = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Foreground status is claimed on every change to Playing, which also refreshes the
            // notification's title.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        } else {
            // Paused or Preparing leaves the foreground but keeps the notification; Stopped
            // removes it.
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // getCurrentItem is never null, so the broadcast always carries an item.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        send(intent);
    }

    private void sendPosition(int positionMs) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // The position is keyed by the current item's url, which is null for the empty item.
        intent.putExtra(EXTRA + "FILE", getCurrentItem().url);
        intent.putExtra(EXTRA + "SEEK_POSITION", positionMs);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the very instance, so screens and service share its current index and state. Playback
     * goes on; the current index becomes the new playlist's.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The service adopts the playlist's index, so whatever track the playlist marks becomes
        // current.
        currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null) {
            // Pushes the service's state onto the new playlist right away.
            playlist.state = state;
        }
    }

    public void setAutoStart(boolean enabled) {
        autoStart = enabled;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Never null: an empty item when there is no current track. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        // With no playlist or an out-of-range index, the empty item comes back.
        return item != null ? item : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item is loaded, so position and duration are valid. */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Position in ms, or -1 when nothing is loaded. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or 0 when nothing is loaded. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public void seekTo(int positionMs) {
        if (isPrepared()) {
            player.seekTo(positionMs);
            sendPosition(positionMs);
        }
    }

    /** The current item comes from the network, not from an asset, a local or a cached file. */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state check is needed.
        return state != PlaybackState.Stopped && streaming;
    }

    public boolean isPlayingFromCache() {
        // Unlike isStreaming, Preparing counts as false here.
        return isPrepared() && !streaming;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped && playlist != null && playlist.getItem(currentTrackIndex) != null;
    }

    /** The current track's title while active, otherwise exactly the no_track text. */
    public String getNowPlayingText() {
        String title = getCurrentItem().title;
        return isActive() && title != null ? title : getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Stored on the playlist, where the end of a track reads it. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        // All action strings share the ACTION prefix, and onStartCommand compares against these
        // getters.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
