/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. In onStart it binds to an audio playback service and an
 * audio cache service, and in onStop it unbinds both. Three local broadcast receivers are
 * registered and unregistered in the same pair of callbacks; they push playback state, download
 * progress and cache changes into the status text, seek bar and menus. loadTrack fills the views
 * for trackIndex and is the shared path after binding, new intents and track-change broadcasts.
 * Most playback actions first check that the service holds this playlist and that its current
 * index equals trackIndex.
 */
package com.mivorio.dev453956.app976468;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37468_Episode extends MivorioActivity {

    /**
     * Click handler for the pause button. While playback is shown, setPlayPauseVisible also
     * attaches it to the whole buttons area, so a tap anywhere there pauses.
     */
    private final class PauseClickListener
            implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Click handler for the play button. It plays with playerType, which onStart reads from the
     * preferences, so the default play mode decides between streaming and downloading first. The
     * title lookup after it returns a value that nobody reads.
     */
    private final class PlayClickListener
            implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            playWithType(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Context menu item ids. Each id is used both when adding items in onCreateContextMenu and as
     * a case in onContextItemSelected, so every value must stay distinct from the others.
     */
    private static final int CTXMENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTXMENU_DOWNLOAD = 12;
    private static final int CTXMENU_CANCEL_DOWNLOAD = 13;
    private static final int CTXMENU_STREAM = 14;
    private static final int CTXMENU_PLAY = 15;
    private static final int CTXMENU_PAUSE = 16;
    private static final int CTXMENU_STOP = 17;
    private static final int CTXMENU_REZWIND = 18;
    private static final int CTXMENU_DELETE = 19;
    /**
     * Gate checked before the download entries of the context menu and the options menu are shown.
     * It is private and static and is only read in this class.
     */
    private static boolean downloadAllowed = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();
    /**
     * Playback service reference. It is set in audioServiceConnection and cleared on disconnect
     * and in onStop, so every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only after a connection with a non-null service. serviceBindRequested
     * stops onStart from binding again while a bind is already pending; onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * Cache service reference. It holds per-URL download state and saved playback positions, and
     * is null whenever the cache connection is down.
     */
    private AudioCacheService audioCache;
    /**
     * Same pair of flags as for the playback service, but for the cache connection. cacheBound is
     * set even if the service reference turns out null.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Episode list shown here. It comes from Podcast37468_PlaylistManager.getLastPlaylist, or it
     * is replaced by the service's own instance when isSamePlaylist matches, so both sides then
     * read one current index.
     */
    private Playlist playlist;
    /**
     * Stays -1 until onCreate looks the index up through AnalyticsHelper.
     */
    int analyticsId = -1;
    /**
     * Index of the episode on screen; -1 means none is loaded yet. It is saved under "Track" in
     * onSaveInstanceState and only changes in loadTrack when the index names a real item.
     */
    private int trackIndex = -1;
    /**
     * These menu item references are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every updater checks them.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * When true, the share action is pinned to the toolbar; when false, it is removed from the
     * menu.
     */
    private boolean showShareMenu = true;
    /**
     * Tells the blink runnable whether its next tick shows or hides the elapsed time.
     */
    private boolean statusBlinkOn;
    /**
     * Default play mode. onStart overwrites it with the preference every time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Used only to post the delayed status refresh that follows a cache deletion.
     */
    private final Handler handler = new Handler();
    private int swatchColor;
    private int textColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Handles the playback service binding. It reconciles this screen's playlist with the one the
     * service holds, then refreshes the seek bar and menus. It runs after bindService calls in
     * onStart and startAudioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands over the service through a reference that can be empty. In that
            // case the method returns early and serviceBound stays false.
            audioService = ((AudioService)((ServiceBinder)iBinder).serviceReference.get());
            // The playlist logic below runs only after the seek bar reflects the live service
            // state.
            if (audioService == null) return;
            serviceBound = true;
            updateSeekBarState();
            // With a playlist of our own there are three cases. If the service has none, ours is
            // handed over. If both are the same list, the service's instance is adopted. If they
            // differ, ours replaces the service's only when nothing is preparing, playing or
            // paused, so audible playback of a different list is not cut off.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value that the PLAY intents send and that the
                    // STATE_CHANGED receiver requires before it reacts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                        servicePlaylist.state != AudioService.PlaybackState.Playing &&
                        servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The goto-track item depends on which playlist the service holds, so the menu is
                // rebuilt.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Blinking is stopped only when the shown track is the playlist's current one,
                    // the service is paused, and both sides name the same item. That leaves the
                    // paused time steadily visible.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (playlistItem != null && playlistItem.isSameAs(serviceItem)) {
                                stopBlinking();
                            }
                        }
                    }
                }

            } else {
                // Without a playlist of our own, the service's list is adopted only if it is
                // non-empty, was started with player type 2, and belongs to this screen. Belonging
                // means its owner class name equals this class's name, or this class name contains
                // its owner name. The list's current track is then loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String name = Podcast37468_Episode.this.getClass().getName();
                        if (name.equals(servicePlaylist.ownerClassName) || name.contains(servicePlaylist.ownerName)) {
                            // Only want it if the class matches
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Drops the service reference so that all checks against audioService treat playback as
        // unavailable until the next connection.
        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * Handles the cache service binding. It makes "audio_cache.dat" the current store and merges
     * "Podcast37468_cache.dat" into it; onStart repeats this when the binding already exists. It
     * then shows the shown track's cached state. If the service is not playing that exact track,
     * it also restores the saved position onto the seek bar.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCache = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
            cacheBound = true;
            if (audioCache != null) {
                audioCache.setCurrentFile("audio_cache.dat");
                audioCache.mergeAndLoad("Podcast37468_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        boolean isCurrent = false;
                        if (audioService != null) {
                            // When the service is on this same track, its live position already
                            // drives the bar through updateSeekBarState, so the saved value is
                            // skipped.
                            isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!isCurrent) {
                            restoreProgress(item.url);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache data, which only
                    // becomes available here.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            audioCache = null;
        }
    };
    /**
     * Each tick flips the elapsed-time text between visible and invisible, and statusBlinkOn
     * records which comes next. startBlinking forces the text visible when it starts the timer;
     * stopBlinking only stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (statusBlinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                statusBlinkOn = !statusBlinkOn;
            }
        }
    });
    /**
     * Once-a-second poll of the playback position. It writes to the bar only while the service's
     * playlist and track match what is shown. It reschedules itself only while the service plays,
     * so after a pause or stop, updateSeekBarState has to post it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                // Neither playing nor paused means there is no meaningful position, so the loop
                // ends without touching the bar.
                if (!audioService.isPlaying() && !audioService.isPaused()) {
                    return;
                }
                boolean isCurrent = false;
                if (playlist != null) {
                    isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()));
                }
                if (isCurrent) {
                    isCurrent = (audioService.currentTrackIndex == trackIndex);
                }
                if (isCurrent) {
                    int current = audioService.getPosition();
                    // A position of 0 or below is shown as "0:00". A positive one, for example
                    // 65000, is passed to TimeFormatter.formatTime and moves the bar.
                    if (current > 0) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.formatTime(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Posted on the seek bar, so it runs on the UI thread. A paused service falls
                    // through this check and the loop stops.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Reacts to cache service broadcasts. Except for LOADED, every branch compares the URL extra
     * with getCurrentFileName, so events for other episodes are ignored. DELETED, CANCELLED, ERROR
     * and STATUS_CHANGE sit inside the negated test. DOWNLOADED and ALREADY_IN_CACHE land in the
     * final else.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
                // A LOADED event matters only for the two store files this screen opens in the
                // cache connection.
                if (filePath != null && (filePath.equals("audio_cache.dat") || filePath.equals("Podcast37468_cache.dat"))) {
                    Podcast37468_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                // getCurrentFileName returns "" when no track is loaded, and the non-empty check
                // keeps a blank extra from matching that.
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                    Podcast37468_Episode.this.updateMenuItems();
                }
            } else if (!"com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
                    String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                    if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                        // The "deleted" message stays up for 4500 ms. The posted runnable then
                        // recomputes the label: PLAYING or PAUSED from the service if it is bound,
                        // otherwise whatever the cache now stores for this URL.
                        Podcast37468_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if (Podcast37468_Episode.this.handler != null) {
                            Podcast37468_Episode.this.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (Podcast37468_Episode.this.audioService != null) {
                                        if (Podcast37468_Episode.this.audioService.isPlaying()) {
                                            Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.PLAYING);
                                        } else if (Podcast37468_Episode.this.audioService.isPaused()) {
                                            Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
                                        } else if (Podcast37468_Episode.this.audioCache != null) {
                                            Podcast37468_Episode.this.setStatusState(Podcast37468_Episode.this.audioCache.getStatus(Podcast37468_Episode.this.getCurrentFileName()));
                                        }
                                    } else if (Podcast37468_Episode.this.audioCache != null) {
                                        Podcast37468_Episode.this.setStatusState(Podcast37468_Episode.this.audioCache.getStatus(Podcast37468_Episode.this.getCurrentFileName()));
                                    }
                                    Podcast37468_Episode.this.updateMenuItems();
                                }
                            }, 4500L);
                        }
                        // A duration argument of 1 is Toast.LENGTH_LONG.
                        Toast.makeText(Podcast37468_Episode.this, context.getString(R.string.downloaded_file_deleted), 1).show();
                    }
                } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                    if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                        Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
                        Podcast37468_Episode.this.updateMenuItems();
                    }
                } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
                    String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                    if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                        String msg = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                        // A missing or empty message falls back to the generic ERROR label.
                        // Otherwise the text goes into the error_message format string.
                        if (msg == null || msg.length() <= 0) {
                            Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                        } else {
                            Podcast37468_Episode.this.setStatusMessage(context.getString(R.string.error_message, msg));
                        }
                        Podcast37468_Episode.this.updateMenuItems();
                    }
                } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String filePath = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                    if (filePath != null && filePath.length() > 0 && filePath.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                        String status = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATUS");
                        if (status != null) {
                            // The status extra must be the exact name of a CacheState constant;
                            // valueOf throws IllegalArgumentException for anything else.
                            Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.valueOf(status));
                            Podcast37468_Episode.this.updateMenuItems();
                        }
                    }
                }
            } else {
                // Handles DOWNLOADED and ALREADY_IN_CACHE. The file is now local: progress is
                // hidden and the state becomes DOWNLOADED. If the service is playing this very
                // track, its current position is stored together with the state, so a later play
                // from the cache resumes there. A position of -1 means the service has none, and
                // only the state is stored.
                String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                    Podcast37468_Episode.this.hideDownloadProgress();
                    Podcast37468_Episode.this.updateMenuItems();
                    Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.DOWNLOADED);
                    if (Podcast37468_Episode.this.audioCache != null && Podcast37468_Episode.this.playlist != null) {
                        if (Podcast37468_Episode.this.isCurrentTrackActive()) {
                            // isCurrentTrackActive is only true with a bound service, so
                            // audioService is non-null here.
                            int position = Podcast37468_Episode.this.audioService.getPosition();
                            if (position != -1) {
                                Podcast37468_Episode.this.audioCache.setProgressStatus(downloadUrl, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                Podcast37468_Episode.this.audioCache.setStatus(downloadUrl, CacheItem.CacheState.DOWNLOADED);
                            }
                        } else {
                            Podcast37468_Episode.this.audioCache.setStatus(downloadUrl, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback service broadcasts: state changes, position ticks, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
                int playType = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
                AudioItem current = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");
                // The broadcast counts only for player type 2, for this screen's track being the
                // playlist's current index, and for the broadcast item matching that entry.
                // Example: the service plays index 1 while the user views index 3. The check
                // fails, so the bar resets, the play button shows and the time blinks.
                if (playType == 2 && Podcast37468_Episode.this.playlist != null && current != null && Podcast37468_Episode.this.playlist.getCurrentIndex() == Podcast37468_Episode.this.trackIndex && current.isSameAs(Podcast37468_Episode.this.playlist.getCurrentItem())) {
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    Podcast37468_Episode.this.setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        Podcast37468_Episode.this.updateSeekBarState();
                        Podcast37468_Episode.this.startBlinking();
                        // resolveCacheState prefers the cache's own state, such as DOWNLOADED,
                        // over PLAYING and falls back only when the cache reports NONE.
                        Podcast37468_Episode.this.setStatusState(Podcast37468_Episode.this.resolveCacheState(Podcast37468_Episode.this.getCurrentFileName(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        Podcast37468_Episode.this.stopBlinking();
                        Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        Podcast37468_Episode.this.resetSeekBar();
                        Podcast37468_Episode.this.startBlinking();
                        Podcast37468_Episode.this.setStatusState(Podcast37468_Episode.this.resolveCacheState(Podcast37468_Episode.this.getCurrentFileName(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        Podcast37468_Episode.this.startBlinking();
                        if (Podcast37468_Episode.this.playlist != null) {
                            AudioItem audioItem = Podcast37468_Episode.this.playlist.getItem(Podcast37468_Episode.this.trackIndex);
                            // "Buffering" is shown only for a downloadable item with no local
                            // copy; a cached file starts without network fetching.
                            if (audioItem != null && audioItem.isDownloadable() && (Podcast37468_Episode.this.audioCache == null || !Podcast37468_Episode.this.audioCache.isCached(audioItem.url))) {
                                Podcast37468_Episode.this.setStatusMessage(Podcast37468_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // Only the Playing state can change which track the service is on, so only
                    // then is the goto-track item rechecked.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast37468_Episode.this.updateGotoTrackMenu();
                        return;
                    }
                    return;
                }
                Podcast37468_Episode.this.resetSeekBar();
                Podcast37468_Episode.this.setPlayPauseVisible(false);
                Podcast37468_Episode.this.startBlinking();
            } else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
                String filePath = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                // A position update for the shown file also goes into the cache. That way the
                // saved position survives and restoreProgress can bring it back after the screen
                // restarts.
                if (Podcast37468_Episode.this.isCurrentFile(filePath)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
                    if (Podcast37468_Episode.this.getSeekBar() != null) {
                        Podcast37468_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast37468_Episode.this.setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    if (Podcast37468_Episode.this.audioCache != null) {
                        Podcast37468_Episode.this.audioCache.setProgress(filePath, seekPosition);
                    }
                }
            } else if (!"com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) && "com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", -1);
                if (newTrack != Podcast37468_Episode.this.trackIndex && Podcast37468_Episode.this.isPlaylistActive()) {
                    Podcast37468_Episode.this.loadTrack(newTrack);
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action) && Podcast37468_Episode.this.audioService != null) {
                Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
            }
        }
    }

    /**
     * Reacts to downloader broadcasts for the shown URL. It shows byte progress in the status text
     * and the progress bar, and handles cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status reads "x of y" and the bar is updated. A
                    // total of 0 means the size is unknown, so only the amount so far is shown.
                    if (totalBytes > 0) {
                        Podcast37468_Episode.this.setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The bar works in kilobytes rather than bytes, so the byte counts go
                        // through toProgressUnits before being used as progress and maximum.
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int total = TimeFormatter.toProgressUnits(totalBytes);
                        if (Podcast37468_Episode.this.downloadProgress == null) {
                            Podcast37468_Episode.this.downloadProgress = (ProgressBar) Podcast37468_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast37468_Episode.this.downloadProgress != null) {
                            Podcast37468_Episode.this.downloadProgress.setMax(total);
                            Podcast37468_Episode.this.downloadProgress.setProgress(progress);
                            // Visibility 0 is View.VISIBLE and 8 is View.GONE. Example: units 500
                            // of 1000 keep the bar shown; 1000 of 1000 hides it.
                            Podcast37468_Episode.this.downloadProgress.setVisibility(progress < total ? 0 : 8);
                        }
                    } else {
                        Podcast37468_Episode.this.setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast37468_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                    Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
                    Podcast37468_Episode.this.hideDownloadProgress();
                    Podcast37468_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadUrl = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if (downloadUrl != null && downloadUrl.length() > 0 && downloadUrl.equals(Podcast37468_Episode.this.getCurrentFileName())) {
                    String msg = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                    if (msg == null || msg.length() <= 0) {
                        Podcast37468_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                    } else {
                        Podcast37468_Episode.this.setStatusMessage(context.getString(R.string.error_message, msg));
                    }
                    Podcast37468_Episode.this.hideDownloadProgress();
                    Podcast37468_Episode.this.updateMenuItems();
                }
            }
        }
    }

    /**
     * Does nothing while the cache is unbound, so the label keeps its previous text.
     */
    private void updateCacheStatus(String filePath) {
        if (audioCache != null) {
            setStatusState(audioCache.getStatus(filePath));
        }
    }

    /**
     * Only a positive saved position is applied. A saved 0, or no entry, leaves the bar where it
     * is.
     */
    private void restoreProgress(String filePath) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(filePath);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatTime(progress));
            }
        }
    }

    /**
     * The URL of the shown item is the key for every cache lookup and for matching broadcasts. It
     * is "" when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileName() {
        AudioItem item;

        if (playlist != null) {
            item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Looks the view up lazily because the controls come from a ViewStub and the field can still
     * be null.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Re-finds the bar if needed, because onStop clears the field.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Re-finds the bar on every call, since onStop clears it. When the service is prepared and on
     * this track, the bar takes the service duration as its maximum and the live position, and the
     * poll starts. Otherwise it shows the position saved in the cache, or 0. In both cases it
     * installs the drag listener and sets the play/pause buttons.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;
        // Without a bound service, neither the listener nor the button state is touched.
        if (audioService == null) return;

        boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                audioService.currentTrackIndex == trackIndex;

        if (audioService.isPrepared() && isCurrent) {
            seekBar.setMax(audioService.getDuration());
            int current = audioService.getPosition();
            if (current > 0) {
                seekBar.setProgress(current);
                setCurrentTimeText(TimeFormatter.formatTime(current));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int total = audioService.getDuration();
            setTotalTimeText(( total > 0 ? TimeFormatter.formatTime(total) : "0:00" ));

            if (audioService.isPlaying()) {
                // Starts the once-a-second seekUpdater loop; it stops on its own when playback is
                // no longer running.
                seekBar.postDelayed(seekUpdater, 1000);
            }
        } else {
            final AudioItem selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
            if (audioCache != null && selectedItem != null) {
                int progress = audioCache.getProgress(selectedItem.url);
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A drag by the user always updates the time text and the saved position in the cache. So
        // even when this track is not playing, the next play starts from the dragged point through
        // getSeekPosition. The service only seeks when it is on this track.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            audioService.currentTrackIndex == trackIndex;
                    if (isCurrent) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                    if (audioCache != null) {
                        audioCache.setProgress(getCurrentFileName(), progress);
                    }
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {}
        });

        // The pause button shows only while the service is playing this exact track.
        setPlayPauseVisible(audioService.isPlaying() && isCurrent);
    }

    /**
     * Skips an id that is already in the menu, so repeated calls for the same entry add it only
     * once.
     */
    private static void addMenuItem(ContextMenu menu, int id, int captionId) {
        MenuItem item;
        item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, captionId);
        }
    }

    /**
     * False while the cache is unbound. Otherwise it is true unless the file is queued,
     * downloading, downloaded or playing; any other state, such as NONE, CANCELLED or ERROR,
     * allows a new download.
     */
    private boolean canDownload(String filePath) {
        if (audioCache == null) return false;

        CacheItem.CacheState status = audioCache.getStatus(filePath);
        return status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
    }

    private boolean isQueuedOrDownloading(String filePath) {
        if (audioCache == null) return false;

        CacheItem.CacheState status = audioCache.getStatus(filePath);
        return status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * A null or empty path never matches, even when no track is loaded and getCurrentFileName
     * returns "".
     */
    private boolean isCurrentFile(String filePath) {
        if (filePath != null && filePath.length() > 0) {
            String currentFile = getCurrentFileName();
            return filePath.equals(currentFile);
        }
        return false;
    }

    /**
     * Acts only when the service is on this playlist and this track. PAUSED is written to the
     * cache first, so the status is saved before the PAUSE intent reaches the service through
     * startService.
     */
    private void pausePlayback() {
        if (audioService == null) return;
        if (playlist != null) {
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    audioService.currentTrackIndex == trackIndex;
            if (isCurrent) {
                if (audioCache != null) {
                    audioCache.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
                }
                Intent pauseIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Always delivers the intent with startService. If not yet bound, it also binds, and
     * onServiceConnected later refreshes the seek bar. If already bound, the refresh happens right
     * away.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            return;
        }
        updateSeekBarState();
    }

    /**
     * Plays the shown track. A local file or asset is sent straight to the service. A remote
     * downloadable item that is not live plays from the cache if present, streams if the mode is
     * STREAM, and otherwise is queued for download when canDownload allows it. Before anything
     * else, the bound service gets this playlist, player type 2 and auto start.
     */
    private void playWithType(PlayerType type) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.isLiveStream() && item.isDownloadable()) {
                        // Remote downloadable items need the cache to decide between the cached
                        // file, streaming and downloading, so an unbound cache stops here with a
                        // message.
                        if (audioCache == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (audioCache.isCached(item.url)) {
                            Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                            // The bar holds either the restored saved position or the user's drag,
                            // so playback resumes there. The same value is written back to the
                            // cache.
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.url, seekPosition);
                            // A cached file normally shows PLAYING. It shows STREAMING when the
                            // service is already on this file and reports that it streams.
                            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            startAudioService(intent);
                            return;
                        }
                        if (type == PlayerType.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPosition);
                            audioCache.setProgress(item.url, seekPosition);
                            // Streaming normally shows STREAMING. It shows PLAYING when the
                            // service is already on this file and plays it from the cache.
                            setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
                                    ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                            startAudioService(intent);
                            return;
                        }
                        if (canDownload(item.url)) {
                            String uri = item.url;
                            if (uri != null && uri.length() > 0) {
                                if (StorageUtils.isExternalStorageAvailable()) {
                                    audioCache.setProgress(item.url, getSeekPosition());
                                    // The second argument is true here, while the plain download
                                    // menu entries pass false, the same flag they send as the
                                    // AUTOPLAY extra when the cache is unbound. A false return
                                    // from the cache becomes a toast.
                                    if (!audioCache.queueDownload(uri, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                // Reached only when external storage is unavailable; the download
                                // is then not queued.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    }
                } else {
                    Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPosition);
                    if (audioCache != null) {
                        audioCache.setProgress(item.url, seekPosition);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Lazy lookup shared by the position helpers, since onStop clears the field.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns 0 when the bar is absent, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * True when the service holds this playlist, whatever track it is on. Rewind, stop and
     * track-change handling use this broader test.
     */
    private boolean isPlaylistActive() {
        boolean isCurrent = false;

        if (audioService != null && playlist != null) {
            isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return isCurrent;
    }

    /**
     * True only when the service holds this playlist and is on the shown track. Pause, button
     * state and position display use this stricter test.
     */
    private boolean isCurrentTrackActive() {
        boolean active = false;

        if (audioService != null && playlist != null) {
            boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                    audioService.currentTrackIndex == trackIndex;
            active = isCurrent;
        }
        return active;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until currentTimeText has been found, because the runnable toggles that field.
     * The text is forced visible so each blink cycle starts from shown.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Shows the item at the given index. An invalid index is ignored and trackIndex keeps its old
     * value. It fills title, position, date, description and artist rows, then cache status,
     * duration, saved position and menus. Last, if the service is on this track, it applies the
     * live playback state.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String artist = "";
                String description = item.description;
                String dateText = "";

                // A parseable date becomes an abbreviated relative phrase against the current
                // time, counted in minutes or coarser units. A date DateParser cannot read is
                // shown as the raw string. An empty date hides the date row.
                if (item.date != null && item.date.length() > 0) {
                    Date itemDate = DateParser.parse(item.date);
                    Date date = new Date();
                    if (itemDate != null) {
                        CharSequence span = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        dateText = span.toString();
                    } else {
                        dateText = item.date;
                    }
                }

                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The index shown is 1-based. Example: trackIndex 0 in a 12-item playlist
                    // fills x_of_y with 1 and 12.
                    String trackIndexText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackIndexText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text instead of an empty view.
                    descriptionText.setText(description != null ? description : getString(R.string.no_description));
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                // The local artist is always "" in this method, so this check sends the code to
                // the branch that hides the three artist views.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.url);
                // The download progress bar stays visible only while the cache reports DOWNLOADING
                // for this URL.
                if (getCacheStatus(item.url) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                if (item.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        // item.duration is in seconds and the bar uses the scale of the service
                        // positions. Example: 90 becomes a maximum of 90000.
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // After the max, so that a saved position beyond the old max is not cut to it.
                restoreProgress(item.url);
                updateGotoTrackMenu();
                updateMenuItems();

                if (audioService != null) {
                    setPlayPauseVisible(audioService.isPlaying() && isCurrentTrackActive());
                    // A null state, when the service is on another track, matches none of the
                    // branches. The cache-based status set above then stays.
                    AudioService.PlaybackState state = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFileName(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(this.trackIndex);
                            if (selectedItem != null) {
                                if (selectedItem.isDownloadable()) {
                                    if (audioCache == null || !audioCache.isCached(selectedItem.url)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                // Builds a label from the analytics activity name; the result is not stored.
                new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, analyticsId)).append(")");
            }
        }
    }

    /**
     * NONE while the cache is unbound, so callers see the state as unknown rather than as an
     * error.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        return audioCache != null ? audioCache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /**
     * Example: if the cache reports DOWNLOADED, that is returned; if it reports NONE, the fallback
     * such as PLAYING is returned.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = getCacheStatus(uri);

        if (status != CacheItem.CacheState.NONE) {
            return status;
        }

        return fallback;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleId;
        titleId = R.string.Podcast37468_activity_title;
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared ParentChecker whether the parent screen can be reached for the "material"
     * style.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    /**
     * The class names of the possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before the superclass handling, so the screen closes even if the inherited
     * back behaviour would navigate elsewhere.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu built in onCreateContextMenu. Rewind and stop act only while the
     * service holds this playlist. Play and stream go through playWithType. Cancel needs a bound
     * cache. Delete and download fall back to intents to the cache service when it is unbound.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case CTXMENU_REZWIND:
                if (isPlaylistActive()) {
                    // Rewind resets the saved position of the playlist's current item, which is
                    // the one the service plays. The bar is reset only when that item is also the
                    // one on screen.
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                audioCache.setProgress(item.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case CTXMENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CTXMENU_STREAM:
                playWithType(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CTXMENU_PLAY:
                playWithType(playerType);
                getActivityTitleForAnalytics();
                return true;
            case CTXMENU_CANCEL_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileName());
                }
                return true;
            case CTXMENU_DELETE:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case CTXMENU_PAUSE:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case CTXMENU_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.queueDownload(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case CTXMENU_DOWNLOAD_AND_PLAY:
                String title;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        title = item.title;
                        // A new request code from RequestCodes.next keeps this PendingIntent
                        // distinct from earlier ones, since PendingIntents with equal request
                        // codes and intents are reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast37468.createPlayIntent(this, playlist, trackIndex, title, requestCode);
                        if (audioCache != null) {
                            // The cache starts the download and is handed the play intent. Without
                            // a bound cache, the same request goes as a DOWNLOAD intent with
                            // AUTOPLAY true and the PendingIntent as an extra.
                            audioCache.startDownload(getCurrentFileName(), false, true, playIntent);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }
    }
    /**
     * Sets up the views: inflates the episode controls, wires the play, pause and buttons views to
     * click handlers and the context menu, looks up the analytics index, restores the track index,
     * loads the ad banner and applies text colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37468_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID lets the inflated layout keep its own id instead of taking one from the
            // stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (analyticsId == -1) {
            analyticsId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev453956.app976468.Podcast37468");
        }
        // The restored index stays in trackIndex even when no track can be loaded yet. onStart
        // then loads it once it has fetched the playlist.
        if (savedInstanceState != null) {
            // Restore the saved track index
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // With a playlist but no index, the launching intent's TRACK_INDEX decides. The playlist
        // is fetched again from the manager first, so it is the latest one.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37468_PlaylistManager.getLastPlaylist();
                loadTrack(trackIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 means "use the toolbar theme colour", as applyTextColor explains.
        applyTextColor(-1);
    }

    /**
     * Builds the long-press menu from the cache and playback state. A downloadable item with no
     * local copy gets the download, cancel, stream, pause and stop entries as they apply. A cached
     * or non-downloadable item gets play, pause and stop. Rewind and delete are added in both
     * cases. With the cache unbound, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCache != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCache.isCached(getCurrentFileName())) {
                if (downloadAllowed && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, CTXMENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CTXMENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, CTXMENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheState status = getCacheStatus(getCurrentFileName());
                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused.
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(menu, CTXMENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, CTXMENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CTXMENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService == null) {
                    // isCurrentTrackActive is false when the service is unbound, so the first
                    // operand is true and play is added without calling audioService.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CTXMENU_PLAY, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CTXMENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, CTXMENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CTXMENU_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered only when the bar shows a position past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CTXMENU_REZWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCache.isCached(getCurrentFileName())) {
                addMenuItem(menu, CTXMENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Captures the item references that onPrepareOptionsMenu, updateMenuItems and
     * updateGotoTrackMenu change later. It then either pins share with its icon or removes it, and
     * passes the inflater to the superclass overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new episode. It fetches the latest playlist from the manager and
     * loads the new index only if the intent carries one; otherwise the current track stays on
     * screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist list = Podcast37468_PlaylistManager.getLastPlaylist();
            if (list != null) {
                playlist = list;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Handles the toolbar menu. Goto jumps to the playlist's current index, or shows a toast when
     * there is none or no playlist. Rewind, stop, download, cancel and delete behave like their
     * context menu twins. Share builds a text/plain send intent.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            case R.id.share: {
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        String itemTitle = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String dateText = item.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (dateText != null && dateText.length() > 0);
                        // The share line is the title plus the available details in brackets,
                        // followed by the URL. Example: title "Ep 5" with artist "A", no album and
                        // a parseable date gives "Ep 5 (A, <formatted date>) <url>". A date that
                        // does not parse is left out, but the brackets remain.
                        if (hasArtist || hasAlbum || hasDate) {
                            String detail = itemTitle + " (";
                            if (hasArtist) {
                                detail += artist;
                                if (hasAlbum) {
                                    detail += ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        detail += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                detail += album;
                                if (hasDate) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        detail += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    detail += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            itemTitle = detail + ")";
                        }
                        shareText = itemTitle + " " + item.url;
                    }
                    // With a playlist but no item at trackIndex, shareText is still "" and the
                    // shared text holds only the listening_to wording. Without a playlist, the
                    // window title is used.
                    title = shareText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            case R.id.download:
                if (audioCache != null) {
                    audioCache.queueDownload(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCache != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                audioCache.setProgress(item.url, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteCache(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes menu visibility from scratch each time the menu is prepared. Here cancel shows
     * for both QUEUED and DOWNLOADING; updateMenuItems shows it only for DOWNLOADING. Delete shows
     * only for a cached file.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        String currentUri;
        AudioItem item;
        boolean isCurrent;
        final boolean downloadPossible;
        int currentIndex;

        if (gotoTrackItem != null) {
            isCurrent = false;
            currentIndex = -1;

            if (playlist != null && audioService != null) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                currentIndex = playlist.getCurrentIndex();
                // Goto shows when the service holds this playlist, has a current index, and that
                // index differs from the one on screen.
                gotoTrackItem.setVisible(isCurrent && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // If downloads are off, the cache is unbound or there is no playlist, all three
        // download-related items are hidden.
        if (downloadAllowed && audioCache != null && playlist != null) {
            currentUri = getCurrentFileName();
            item = playlist.getItem(trackIndex);
            downloadPossible = (item != null && item.isDownloadable() && !audioCache.isCached(currentUri));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadPossible && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadPossible && isQueuedOrDownloading(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!downloadPossible && audioCache.isCached(getCurrentFileName()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle storeState) {
        super.onSaveInstanceState(storeState);

        // Stored as -1 when no track was loaded, and read back under the same key in onCreate.
        storeState.putInt("Track", trackIndex);
    }

    /**
     * Fetches the playlist if needed and loads the stored or intent-given track. It reads the play
     * mode, binds both services unless already bound or pending, and registers the three
     * receivers. Last, it refreshes the seek bar from whatever state is available.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast37468_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            if (this.trackIndex != -1) {
               trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        IntentFilter filter;
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent is only bound here, not started. The service is started later through
        // startAudioService when the user plays.
        if (!serviceBound && !serviceBindRequested) {
            Intent startIntent;
            serviceBindRequested = true;
            startIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            // The cache service is started as well as bound, so it can outlive this binding.
            // BIND_NOT_FOREGROUND keeps the binding from raising the service to foreground
            // priority.
            bindService(startIntent, audioCacheConnection, BIND_AUTO_CREATE | BIND_NOT_FOREGROUND);
        } else if (cacheBound && audioCache != null) {
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeAndLoad("Podcast37468_cache.dat");
        }
        // Each receiver is created only when its field is null. onStop nulls the fields after
        // unregistering, so every start registers them once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Asks the cache to save while its reference is still set, then unbinds both services and
     * resets their flags, so the next onStart binds again. It unregisters all receivers and clears
     * statusText and seekBar so they are looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, audioCache);
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCache = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        statusText = null;
        seekBar = null;
    }
    /**
     * A swatch of -1 means no colour, so the backgrounds stay as they are. The foreground colour
     * is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.swatchColor);
            }
        }

        applyTextColor(foregroundColor);
    }

    /**
     * -1 takes the colour from the toolbar theme attribute. If the theme has none, textColor keeps
     * its previous value. The resulting colour tints the play and pause icons and the time,
     * status, track and date texts.
     */
    private void applyTextColor(int foregroundColor) {
        // -1 means: take the colour from the toolbar theme, if there is one
        if (foregroundColor == -1) {
            int toolbarAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                foregroundColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, toolbarAttr));
                this.textColor = foregroundColor;
            }
        } else {
            this.textColor = foregroundColor;
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.textColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.textColor);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.textColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.textColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.textColor);
        }

    }

    /**
     * Shows free text in the status view, for example download progress or error wording, instead
     * of a state label.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the status line. Every other state shows its own label from
     * getLabel.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * True means playback is running: the pause button shows, the play button hides, and a tap on
     * the buttons area pauses. False is the reverse.
     */
    private void setPlayPauseVisible(boolean playVisible) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playVisible ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playVisible ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Changes only the items whose visibility actually differs, and rebuilds the menu only then.
     * This avoids a rebuild on every progress broadcast that calls it.
     */
    private void updateMenuItems() {
        String currentUri;
        AudioItem item;
        boolean changed;

        changed = false;

        if (audioCache != null && playlist != null) {
            currentUri = getCurrentFileName();
            item = playlist.getItem(trackIndex);
            boolean downloadPossible = (item != null && item.isDownloadable() && !audioCache.isCached(currentUri));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = downloadPossible && canDownload(currentUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, cancel shows here only for DOWNLOADING, not for
                // QUEUED.
                boolean newVisible = downloadPossible && getCacheStatus(currentUri) == CacheItem.CacheState.DOWNLOADING;
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = !downloadPossible && audioCache.isCached(getCurrentFileName());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Goto shows when the service is bound, a track is shown, the service holds this playlist, and
     * the playlist's current index is a different track. The menu is rebuilt only when the
     * visibility changes.
     */
    private void updateGotoTrackMenu() {
        if (gotoTrackItem != null) {
            boolean changedOrDifferent = false;
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = false;
            if (audioService != null && trackIndex != -1) {
                if (isPlaylistActive()) {
                    if (playlist != null && playlist.getCurrentIndex() == trackIndex) {
                        newVisible = false; // We are already there
                    } else {
                        newVisible = true;
                    }
                }
            }
            changedOrDifferent = visible != newVisible;
            if (changedOrDifferent) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
}
