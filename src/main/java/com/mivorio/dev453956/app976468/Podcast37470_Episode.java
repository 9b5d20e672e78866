/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel, delete and share it. onStart picks the playlist and track index, binds an audio playback
 * service and an audio cache service, and registers three local broadcast receivers; onStop saves
 * the cache state, unbinds both services and unregisters the receivers. User actions go out as
 * calls on the bound services, or as intent commands when a service is unbound. Results come back
 * as broadcasts. Each receiver checks a broadcast against the shown episode's url before it
 * updates the status text, seek bar, play/pause buttons and menus.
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

/**
 * The shown episode is the playlist entry at trackIndex, and its url (from getCurrentFile) is the
 * key for cache lookups and for matching broadcasts. audioService and cacheService are non-null
 * only between their connection callbacks and onStop or a disconnect, so every use checks them
 * first.
 */
public class Podcast37470_Episode extends MivorioActivity {

    /**
     * Handles cache service broadcasts. Every branch except LOADED ignores an intent whose uri or
     * file extra differs from the shown episode's url, so events for other episodes leave this
     * screen unchanged.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");

                if (filename != null) {
                    // LOADED names a cache file, and only the two files this activity selects (in
                    // onStart and in cacheConnection) refresh the menus here; any other file name
                    // is ignored.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast37470_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING only refreshes the menus, so download turns into cancel; the
                    // byte count text comes from FileDownloaderReceiver's PROGRESS branch.
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    final String file = getCurrentFile();

                    if (fromUri.equals(file)) {
                        // DOWNLOADED and ALREADY_IN_CACHE are handled the same way: the progress
                        // bar is hidden, the menus swap download and cancel for delete, and the
                        // status shows DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);

                        // The DOWNLOADED state is persisted. While the audio service is on this
                        // track, its position is saved along with it; -1 marks any other case.
                        if (cacheService != null && playlist != null) {
                            // For example, if the service is on this track at position 61000, the
                            // cache entry becomes DOWNLOADED with progress 61000; if the service
                            // is on another track or is unbound, only the state is written.
                            int trackPosition = -1;

                            if (isPlayingCurrentTrack()) {
                                trackPosition = audioService.getPosition();
                            }

                            if (trackPosition != -1) {
                                cacheService.setProgressStatus(fromUri, trackPosition, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    final String file = getCurrentFile();

                    if (fromUri.equals(file)) {
                        // The deleted message stays up for 4500 ms. After that the runnable
                        // replaces it with the status that applies at that moment.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            final int displayDelay = 4500;

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Playback state wins over cache state: playing or paused
                                    // shows that label, and otherwise the cache state is read
                                    // afresh. getCurrentFile runs at that point, so if the user
                                    // has moved to another track in the meantime, that track's
                                    // state is shown.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                updateStatusText(cacheService.getStatus(getCurrentFile()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            updateStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }

                                    // Menus are refreshed after the delay as well, so delete
                                    // disappears and download returns for a downloadable item.
                                    updateMenuItems();
                                }
                            }, displayDelay);
                        }

                        // The toast is shown at once, whether or not the delayed status restore
                        // was posted.
                        Toast.makeText(Podcast37470_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    final String file = getCurrentFile();

                    if (fromUri.equals(file)) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    final String file = getCurrentFile();

                    if (fromUri.equals(file)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");

                        // A non-empty ERROR_MESSAGE is shown through the error_message format
                        // string; a null or empty one falls back to the generic ERROR label.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String cacheFile = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                if (cacheFile != null && cacheFile.length() > 0) {
                    final String file = getCurrentFile();

                    if (cacheFile.equals(file)) {
                        String newState = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATUS");
                        if (newState != null) {
                            // STATUS must be the exact name of a CacheState constant; Enum.valueOf
                            // throws IllegalArgumentException for any other text.
                            CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(newState);
                            updateStatusText(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles the file downloader's progress, cancel and error broadcasts for the shown episode.
     * Unlike the cache receiver, it also drives the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    final String file = getCurrentFile();

                    if (fromUri.equals(file)) {
                        long completed = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES", 0);
                        // Both sizes default to 0 when the extra is absent.
                        long totalSize = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES", 0);

                        // A total of 0 or less means the size is unknown. In that case only the
                        // bytes so far are shown, and the progress bar is left untouched.
                        if (totalSize > 0) {
                            String statusText = TimeFormatter.formatDownloadProgress(context, completed, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(statusText);

                            // Both counts go through the same conversion, so progress and max stay
                            // on one scale whatever unit toProgressUnits produces.
                            int pctComplete = TimeFormatter.toProgressUnits(completed);
                            int pctTotal = TimeFormatter.toProgressUnits(totalSize);

                            if (downloadProgress == null) {
                                // The bar is looked up on first use and kept, because progress
                                // broadcasts can arrive many times during one download.
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(pctTotal);
                                downloadProgress.setProgress(pctComplete);

                                // The bar stays visible until the completed units reach the total,
                                // then hides itself. For example, 3 of 10 units shows the bar and
                                // 10 of 10 hides it.
                                downloadProgress.setVisibility((pctComplete < pctTotal) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String statusText = TimeFormatter.formatBytes(context, completed, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(statusText);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    final String file = getCurrentFile();

                    if (fromUri.equals(file)) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        // Cancel and error both hide the bar, so a partly filled bar is not left
                        // on screen after the download ends.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    final String file = getCurrentFile();

                    if (fromUri.equals(file)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Mirrors the audio service's playback broadcasts onto this screen's controls, seek bar and
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
                // PLAYER_TYPE defaults to 0 when absent, and 0 fails the type-2 check below.
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");

                // doit is true only when the broadcast concerns this screen: player type 2 (the
                // type playFromMode and audioConnection give the service), the local playlist's
                // current index equals the shown track, and the broadcast's item matches that
                // entry. Example: shown track 3 with current index 3 and the same item leads to an
                // update; current index 4 leads to the else branch.
                boolean doit = ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem())));
                if (doit) {
                    // STATE must name a PlaybackState constant exactly, or valueOf throws
                    // IllegalArgumentException.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(value);
                    // Only Playing shows the pause button; Paused, Stopped and Preparing all show
                    // play.
                    setControlsVisible(newState == AudioService.PlaybackState.Playing);
                    CacheItem.CacheState cacheStatus;

                    if (newState == AudioService.PlaybackState.Playing) {
                        // syncSeekBarState also reposts progressUpdater while the service is
                        // playing, so the bar moves once a second.
                        syncSeekBarState();
                        stopBlinking();
                        // A known cache state takes precedence, so a DOWNLOADED item keeps that
                        // label while it plays; NONE falls back to PLAYING.
                        cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        updateStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        // A blinking time label marks paused playback until a later state change
                        // stops it.
                        startBlinking();
                        cacheStatus = CacheItem.CacheState.PAUSED;
                        updateStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        updateStatusText(cacheStatus);
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            // Buffering is shown only for a downloadable item that is not yet in
                            // the cache, or whose cache state cannot be checked; local, asset and
                            // cached items start without it.
                            if (selectedItem != null && selectedItem.isDownloadable() && (cacheService == null || !cacheService.isCached(selectedItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    if (newState == AudioService.PlaybackState.Playing) {
                        // Once playing, the goto-current-track item is checked again, because the
                        // playlist's current track may now be the shown one.
                        updateGotoTrackItem();
                    }
                } else {
                    // A state change for another track or player means this episode is not the
                    // active one, so its controls go back to idle.
                    resetSeekBar();
                    setControlsVisible(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                // Positions for other files are dropped; isCurrentFile also rejects a null or
                // empty file.
                if (!isCurrentFile(file)) return;

                int position = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);

                // getSeekBar looks the bar up if needed, and the direct field use below depends on
                // that lookup.
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);

                    String timeText = TimeFormatter.formatTime(position);
                    setCurrentTime(timeText);
                }

                if (cacheService != null) {
                    // Saving every reported position lets restoreSavedProgress and
                    // syncSeekBarState resume from it after playback stops or the activity
                    // returns.
                    cacheService.setProgress(file, position);
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 is used when the extra is absent.
                int newTrack = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", -1);
                // The screen follows the service to another track only while the service holds
                // this playlist; a change in another playlist is ignored.
                if (newTrack != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrack);
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
                // The error label is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Handles taps on the play button and, while not playing, on the whole buttons area (see
     * setControlsVisible). It plays in playMode, which onStart reads from the preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            playFromMode(playMode);
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Handles taps on the pause button and, while playing, on the whole buttons area.
     * pausePlayback ignores the tap unless the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37470_activity_title);
    }

    /**
     * Ids for context menu entries only. onContextItemSelected matches them, while the options
     * menu uses resource ids instead.
     */
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE_PLAYBACK = 16;
    private static final int MENU_ITEM_STOP_PLAYBACK = 17;
    private static final int MENU_ITEM_REWIND_PLAYBACK = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * -1 means not looked up yet; onCreate fills it once from AnalyticsHelper and loadTrack reads
     * it.
     */
    int episodeCode = -1;

    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem deleteItem;
    private MenuItem cancelDownloadItem;

    private Playlist playlist;
    /**
     * -1 means no episode is shown yet. loadTrack changes it only to an index that has an item,
     * and onSaveInstanceState keeps it across recreation.
     */
    private int trackIndex = -1;
    /**
     * Replaced in every onStart by the preferred play mode, so STREAM only applies before the
     * first start.
     */
    private PlayerType playMode = PlayerType.STREAM;

    private AudioService audioService;
    private boolean audioBound;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean audioBindRequested;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Same role as audioBindRequested, for the cache service binding.
     */
    private boolean cacheBindRequested;

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private TextView statusText;
    private TextView currentTimeText;
    private ProgressBar downloadProgress;

    private SeekBar seekBar;
    private TextView totalTimeText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Created while the activity is constructed on the main thread, so the delayed runnable posted
     * by the DELETED branch runs on the UI thread.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    /**
     * Tint in use until applyTintColor runs in onCreate and again when the toolbar swatch arrives.
     */
    private int tintColor = 0xDFFFFFFF;
    private boolean shareEnabled = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance shares it. It gates the download entries in the context menu and
     * in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it each time.
     */
    private boolean blinkVisible;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Polls the service once a second. It moves the bar only when the service holds this playlist
     * and is on the shown track, but it reposts itself whenever the service is playing. After a
     * pause or stop it stops reposting until syncSeekBarState posts it again.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean thisFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (thisFile) {
                        int position = audioService.getPosition();

                        // A position of 0 or below shows 0:00 instead of a formatted time.
                        if (position > 0) {
                            seekBar.setProgress(position);

                            String timeText = TimeFormatter.formatTime(position);
                            setCurrentTime(timeText);
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time label on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily by setCurrentTime; until then a tick changes nothing
            // and the flag does not flip.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The three receivers registered in onStart listen through this local, in-process
        // broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37470_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hides the stub when inflation returns nothing.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu, while a tap goes to the click listeners.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Looked up once per instance; the -1 check keeps a later onCreate call from repeating the
        // lookup.
        if (episodeCode == -1) {
            episodeCode = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev453956.app976468.Podcast37470");
        }

        if (savedInstanceState != null) {
            // The track index is restored from onSaveInstanceState. getInt returns 0 if the key is
            // absent.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (trackIndex != -1) {
                    loadTrack(trackIndex);
                }
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int newTrack = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast37470_PlaylistManager.getLoadedPlaylist();
                loadTrack(newTrack);
            }
        }

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // While this activity is in front, the hardware volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xffffffff is the int -1, so applyTintColor takes its theme branch and tints from the
        // toolbar theme until a swatch arrives.
        applyTintColor(0xffffffff);
    }

    /**
     * Finds the seek bar on first use and caches it. onStop drops the cache so the bar is looked
     * up again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Returns the cache service's state unless it is NONE or the service is unbound; then the
     * fallback is used. Example: DOWNLOADED with fallback PLAYING gives DOWNLOADED, and NONE with
     * fallback STOPPED gives STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState fallback) {
        final CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getStatus(file) : CacheItem.CacheState.NONE;
        if (cacheState != CacheItem.CacheState.NONE) return cacheState;
        return fallback;
    }

    /**
     * -1 means there is no swatch color, so the tint is read from the toolbar_theme attribute; if
     * that attribute resolves to 0, the previous tintColor is kept. The chosen color then tints
     * both buttons and the five text labels, with SRC_IN keeping each icon's shape and replacing
     * its color.
     */
    private void applyTintColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.resolveThemeValue(this, toolbarTheme);
                tintColor = ThemeUtils.resolveColor(tintColor);
            }
        } else {
            tintColor = swatchColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) time_current.setTextColor(tintColor);

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) status.setTextColor(tintColor);

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) time_total.setTextColor(tintColor);

        TextView track = (TextView) findViewById(R.id.track_text);
        if (track != null) track.setTextColor(tintColor);

        TextView date = (TextView) findViewById(R.id.date_text);
        if (date != null) date.setTextColor(tintColor);
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int titleSwatchColor) {
        // A toolbar swatch of -1 means none, so the panel backgrounds stay as they are; the title
        // swatch still sets the tint below.
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;

            LinearLayout panelView = (LinearLayout) findViewById(R.id.music_controls);
            if (panelView != null) panelView.setBackgroundColor(toolbarColor);
            // Both the controls panel and the episode header take the toolbar color.
            panelView = (LinearLayout) findViewById(R.id.episode_header);
            if (panelView != null) panelView.setBackgroundColor(toolbarColor);
        }

        applyTintColor(titleSwatchColor);
    }

    /**
     * Reuses this instance for a new launch. The intent is stored so later getIntent calls see it,
     * the loaded playlist replaces the current one only when present, and a track loads only for
     * an index other than -1.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist loadedPlaylist = Podcast37470_PlaylistManager.getLoadedPlaylist();
            if (loadedPlaylist != null) {
                playlist = loadedPlaylist;
            }

            int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrack != -1) {
                loadTrack(newTrack);
            }
        }
    }

    /**
     * This checks only that the bound service holds the same playlist. It ignores the track index
     * and whether anything is playing.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Adds a track check to isPlaylistActive: true only when the bound service holds this playlist
     * and its current track index equals the shown one, whatever the playback state.
     */
    private boolean isPlayingCurrentTrack() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Returns false while the cache service is unbound, so the cancel entries stay hidden.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (cacheService == null) return false;

        final CacheItem.CacheState cacheState = cacheService.getStatus(file);
        return (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it is true for any state except
     * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new
     * download.
     */
    private boolean canDownload(String file) {
        if (cacheService == null) return false;

        final CacheItem.CacheState cacheState = cacheService.getStatus(file);

        return (cacheState != CacheItem.CacheState.QUEUED) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING);
    }

    /**
     * A null or empty file never matches. getCurrentFile returns an empty string when no track is
     * shown, so without this check an empty file extra would count as the current file.
     */
    private boolean isCurrentFile(String file) {
        if (file == null || file.length() == 0) return false;
        return file.equals(getCurrentFile());
    }

    /**
     * Does nothing unless the service holds this playlist and is on the shown track, so pause
     * cannot stop playback of another episode.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) return;

        boolean thisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
        if (!thisTrack) return;

        if (cacheService != null) {
            // PAUSED is written to the cache before the service is asked to pause.
            cacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
        }

        // The pause goes to the service as a PAUSE action through startService, not as a call on
        // the bound reference.
        Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
        startService(serviceIntent);
    }

    /**
     * Starts the timer whose runnable toggles the time label; stopBlinking undoes this.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer and forces the label visible, so stopping never leaves it hidden halfway
     * through a blink. Nothing happens while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows free text in the status line, unlike updateStatusText, which shows a cache state
     * label. The view is looked up once and kept until onStop.
     */
    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Rebuilt on each long-press from the current service and cache state. Without a bound cache
     * service or a playlist, only the header title is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        // A downloadable item that is not yet cached gets the download-related entries. Every
        // other item (local, asset, cached or not downloadable) gets the plain play, pause and
        // stop set.
        boolean feedUrl = (item != null && item.isDownloadable());

        if (feedUrl && !cacheService.isCached(getCurrentFile())) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfMissing(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            final String fileName = getCurrentFile();
            final CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getStatus(fileName) : null;
            // Streaming is offered unless the item is already streaming, downloading, downloaded,
            // playing or paused; QUEUED, CANCELLED and ERROR still allow it.
            final boolean streamingAllowed = (cacheService != null) && ((cacheState != CacheItem.CacheState.STREAMING) && (cacheState != CacheItem.CacheState.DOWNLOADING) && (cacheState != CacheItem.CacheState.DOWNLOADED) && (cacheState != CacheItem.CacheState.PLAYING) && (cacheState != CacheItem.CacheState.PAUSED));

            if (streamingAllowed) {
                addMenuItemIfMissing(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }

            // Pause needs the service to be on this track and playing, while stop also accepts
            // paused.
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, MENU_ITEM_PAUSE_PLAYBACK, R.string.audio_context_menu_pause);
            }

            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, MENU_ITEM_STOP_PLAYBACK, R.string.audio_context_menu_stop);
            }
        } else {
            if (audioService == null) {
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                // Play is offered whenever this track is not the one playing, including when the
                // service is paused on it.
                if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }

                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItemIfMissing(menu, MENU_ITEM_PAUSE_PLAYBACK, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfMissing(menu, MENU_ITEM_STOP_PLAYBACK, R.string.audio_context_menu_stop);
                }
            }
        }

        // Rewind appears once the seek bar is past 0, whether from live playback or a restored
        // saved position.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, MENU_ITEM_REWIND_PLAYBACK, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached file, whichever branch ran above.
        if (cacheService.isCached(getCurrentFile())) {
            addMenuItemIfMissing(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an entry only if the menu has no item with that id yet, so each id appears at most
     * once.
     */
    private final static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleRes);
        }
    }

    /**
     * Returns true for every id handled here, even when a guard skips the action; unknown ids go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent serviceIntent;

        switch (item.getItemId()) {
            case MENU_ITEM_PLAY:
                playFromMode(playMode);
                getActivityTitleForAnalytics();
                break;
            case MENU_ITEM_STREAM:
                // Stream forces STREAM whatever the preferred play mode is.
                playFromMode(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case MENU_ITEM_PAUSE_PLAYBACK:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case MENU_ITEM_STOP_PLAYBACK:
                // Stop is sent only while the service holds this playlist; it stops whichever of
                // its tracks is playing.
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case MENU_ITEM_REWIND_PLAYBACK:
                if (isPlaylistActive()) {
                    // The service seeks to 0 and the saved progress of the playlist's current item
                    // is set to 0. The seek bar is reset only when that current item is also the
                    // shown track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setProgress(playingItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // A new request code for each PendingIntent keeps it from matching, and so
                        // replacing, an earlier one built from an equal intent.
                        final int requestCode = RequestCodes.next();
                        PendingIntent playbackIntent = Podcast37470.createPlaybackIntent(this, playlist, trackIndex, selectedItem.title, requestCode);

                        // When bound, the cache service is called directly. When unbound, a
                        // DOWNLOAD command carries the same uri, autoplay true and the playback
                        // intent.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, playbackIntent);
                        } else {
                            serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", playbackIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENU_ITEM_DOWNLOAD:
                if (cacheService != null) {
                    // A plain download passes false here and AUTOPLAY false in the fallback
                    // intent, unlike download-and-play.
                    cacheService.queueDownload(getCurrentFile(), false);
                } else {
                    serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    // Cancel does nothing while the cache service is unbound, because there is no
                    // intent fallback for it.
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            case MENU_ITEM_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * There are three paths. A local file or asset plays directly. A remote item that is
     * already cached plays from the cache. An uncached remote item either streams (STREAM mode) or
     * is queued for download with autoplay. Live streams, an invalid index and a
     * missing playlist do nothing.
     */
    private void playFromMode(PlayerType playerType) {
        if (playlist == null) return;

        boolean thisFile = playlist.isValidIndex(trackIndex);
        if (!thisFile) return;

        // When bound, the service gets this playlist with player type 2 and autostart before any
        // play command, so its later broadcasts pass the type-2 check in AudioServiceReceiver.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);

        if (selectedItem == null) return;

        if (selectedItem.isLocalFile() || selectedItem.isAsset()) {
            Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
            serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
            // Playback starts from the seek bar's position, set earlier by restoreSavedProgress,
            // syncSeekBarState or the user, and the same position is saved to the cache.
            final int seekPos = getSeekPosition();

            serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPos);
            if (cacheService != null) {
                cacheService.setProgress(selectedItem.url, seekPos);
            }
            // The status shows PLAYING at once, ahead of the service's STATE_CHANGED broadcast.
            updateStatusText(CacheItem.CacheState.PLAYING);
            startAndBindAudio(serviceIntent);
        } else if (!selectedItem.isLiveStream() && selectedItem.isDownloadable()) {
            if (cacheService == null) {
                // Remote playback needs the cache service to decide between cached, streamed and
                // downloaded playback, so an unbound service stops here with a toast.
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            if (cacheService.isCached(selectedItem.url)) {
                Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                final int seekPos = getSeekPosition();
                serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPos);
                cacheService.setProgress(selectedItem.url, seekPos);
                // Shows STREAMING if the service is already streaming this same file, and PLAYING
                // otherwise.
                updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBindAudio(serviceIntent);
            } else {
                if (playerType == PlayerType.STREAM) {
                    Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                    final int seekPos = getSeekPosition();
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPos);
                    cacheService.setProgress(selectedItem.url, seekPos);
                    // Shows PLAYING if the service already plays this file from the cache, and
                    // STREAMING otherwise.
                    updateStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                    startAndBindAudio(serviceIntent);
                } else {
                    // Nothing is queued when the item is already queued, downloading, downloaded
                    // or playing.
                    if (!canDownload(selectedItem.url)) {
                        return;
                    }
                    String fileName = selectedItem.url;
                    if (fileName != null && fileName.length() > 0) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            // The current seek position is saved before the download is queued.
                            cacheService.setProgress(selectedItem.url, getSeekPosition());

                            if (!cacheService.queueDownload(fileName, true)) {
                                // queueDownload returns false when it cannot start, and the user
                                // sees a toast.
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Without external storage no download is queued, and a toast explains
                            // why.
                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the seek bar's progress, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        if (getSeekBar() != null) {
            seekPos = seekBar.getProgress();
        }

        return seekPos;
    }

    /**
     * Starting the service keeps it running independently of this binding. If it is not bound yet,
     * it is bound now and the connection callback syncs the seek bar; if it is already bound, no
     * callback will come, so the sync runs here.
     */
    private void startAndBindAudio(Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncSeekBarState();
        }
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its own label.
     */
    private void updateStatusText(CacheItem.CacheState cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (cacheStatus == CacheItem.CacheState.STOPPED || cacheStatus == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    }

    /**
     * Looks the label up on first use and then reuses it; the blink runnable and stopBlinking
     * depend on this cached field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Returns the shown item's url, which is the key for cache calls and broadcast matching, or an
     * empty string when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                file = track.url;
            }
        }

        return file;
    }

    /**
     * Sets up everything that onStop takes down: playlist and track, preferred mode, both service
     * bindings and the three receivers, then syncs the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The playlist comes from Podcast37470_PlaylistManager only if none is held yet.
        if (playlist == null) {
            playlist = Podcast37470_PlaylistManager.getLoadedPlaylist();
        }

        // A track index kept from before, or restored in onCreate, wins over the intent's
        // TRACK_INDEX.
        if (playlist != null) {
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrack != -1) {
                        loadTrack(newTrack);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies on return to this
        // screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started, with the START action and player type
        // on the binding intent; startAndBindAudio starts it when playback is requested.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT, so it keeps running
        // after this binding ends.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndLoad("Podcast37470_cache.dat");
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so each start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Runs last so the bar shows whichever track was loaded above; without a bound audio
        // service it only looks the bar up again.
        syncSeekBarState();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save comes first, while cacheService still refers to the bound service.
        AudioCacheService.requestSave(this, cacheService);

        // The flags are reset together with the unbind so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        statusText = null;
        seekBar = null;
    }

    /**
     * Keeps references to the items that updateMenuItems, updateGotoTrackItem and
     * onPrepareOptionsMenu show or hide.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item always sits in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareEnabled) {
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
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.rewind:
                // Same rewind as the context menu: the service and the saved progress of the
                // current item go to 0, and the bar resets only when the current item is the shown
                // track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setProgress(playingItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.queueDownload(getCurrentFile(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                break;
            // The share text is "title (artist, album, date) url", leaving out any part that is
            // missing. For example, title "Ep 5" with only artist "Band" gives "Ep 5 (Band) "
            // followed by the item url. A date that fails to parse is left out.
            case R.id.share:
                String shareText = "";

                // Without a playlist the activity title is shared alone; with a playlist but no
                // item at trackIndex, shareText stays empty.
                String episodeTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        episodeTitle = selectedItem.title;

                        String mediaClass = selectedItem.artist;
                        String mediaArtist = selectedItem.album;
                        String pubDate = selectedItem.date;

                        boolean mediaClassFound = (mediaClass != null && mediaClass.length() > 0);
                        boolean mediaArtistFound = (mediaArtist != null && mediaArtist.length() > 0);
                        boolean pubDateFound = (pubDate != null && pubDate.length() > 0);

                        if (mediaClassFound || mediaArtistFound || pubDateFound) {
                            episodeTitle += " (";
                            if (mediaClassFound) {
                                episodeTitle += mediaClass;
                                if (mediaArtistFound) episodeTitle += ", " + mediaArtist;
                                if (pubDateFound) {
                                    // The date is formatted as an abbreviated date only, without
                                    // the time.
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (mediaArtistFound) {
                                episodeTitle += mediaArtist;
                                if (pubDateFound) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episodeTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (pubDateFound) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    episodeTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            episodeTitle += ")";
                        }

                        shareText = episodeTitle + " " + selectedItem.url;
                    }
                } else {
                    shareText = episodeTitle;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text goes out as plain text through ACTION_SEND, wrapped in the listening_to
                // string.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to,shareText));
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current track; -1 means there is none, and the user
                    // sees a toast.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.preferences:
                intent = new Intent(Podcast37470_Episode.this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Only share and preferences set an intent; the other cases return true without starting
        // anything.
        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    /**
     * Recomputes the download, cancel and delete items and invalidates the options menu only when
     * some visibility changed, so repeated broadcasts do not redraw it each time.
     */
    private void updateMenuItems() {
        boolean invalidate = false;

        if (cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean feedUrl = (item != null && item.isDownloadable());
            // editMenu means a downloadable item that is not cached yet; it selects download and
            // cancel, while delete needs the opposite.
            boolean editMenu = feedUrl && !cacheService.isCached(file);

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = editMenu && canDownload(file);

                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here cancel shows only while DOWNLOADING, whereas onPrepareOptionsMenu also
                // shows it for QUEUED.
                boolean shouldBeVisible = editMenu && (cacheService != null && cacheService.getStatus(file) == CacheItem.CacheState.DOWNLOADING);

                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = !editMenu && cacheService.isCached(getCurrentFile());

                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    invalidate = true;
                }
            }
        } else {
            // Without a cache service or playlist all three items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }

        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Runs on each menu redraw and sets visibility outright, whereas updateMenuItems only changes
     * what differs.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Goto is shown when the service holds this playlist, the playlist has a current
                // track, and that track is not the shown one. For example, shown index 2 with
                // current index 5 shows it, and current index 2 hides it.
                gotoCurrentTrackItem.setVisible((inPlaylist && (currentTrack != -1) && (currentTrack != trackIndex)));
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download entries need downloads enabled, a bound cache service and a playlist; otherwise
        // all three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);

            boolean feedUrl = (item != null && item.isDownloadable());
            boolean editMenu = feedUrl && !cacheService.isCached(file);

            if (downloadItem != null) {
                downloadItem.setVisible(editMenu && canDownload(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(editMenu && isQueuedOrDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!editMenu && cacheService.isCached(getCurrentFile()));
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The blink timer is stopped before the activity goes away.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // onCreate reads this back under the same "Track" key.
        out.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Connects the screen to the audio service and reconciles the two playlists: the activity may
     * adopt the service's playlist, or hand its own to the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds a reference to the service. If it yields null, the connection is
            // ignored and audioBound stays false.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) return;

            audioBound = true;
            // The seek bar sync runs before any playlist reconciliation below.
            syncSeekBarState();

            // With no playlist of its own, the activity adopts the service's playlist only when it
            // is non-empty, has player type 2 and belongs to this class by ownerClassName or
            // ownerName. It then shows the service's current track.
            if (Podcast37470_Episode.this.playlist == null)
            {
                Playlist svcPTemp = audioService.getPlaylist();

                if ((svcPTemp != null) && (svcPTemp.size() > 0))
                {
                    int playerType = audioService.getPlayerType();

                    if (playerType == 2)
                    {
                        String curAct = Podcast37470_Episode.this.getClass().getName();

                        // Adopt the service's playlist when it belongs to this activity
                        if(curAct.equals(svcPTemp.ownerClassName) || curAct.contains(svcPTemp.ownerName))
                        {
                            Podcast37470_Episode.this.playlist = svcPTemp;
                            loadTrack(Podcast37470_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
            else {

                // With a playlist of its own, the activity compares it with the service's.
                Playlist svcP = audioService.getPlaylist();
                boolean validPlaylist = ((svcP != null) && (svcP.size() != 0));

                if (validPlaylist) {
                    boolean samePlaylist = Podcast37470_Episode.this.playlist.isSamePlaylist(svcP);
                    if (samePlaylist) {
                        // For the same playlist, the service's instance is taken, so current index
                        // and state match the service.
                        Podcast37470_Episode.this.playlist = svcP;
                    } else if (svcP.state != AudioService.PlaybackState.Preparing
                            && svcP.state != AudioService.PlaybackState.Playing
                            && svcP.state != AudioService.PlaybackState.Paused) {
                        // A different service playlist is replaced only when it is not preparing,
                        // playing or paused, so a playlist in use is left to run.
                        audioService.setPlaylist(Podcast37470_Episode.this.playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // An empty or absent service playlist is replaced by this one.
                    audioService.setPlaylist(Podcast37470_Episode.this.playlist);
                    audioService.playerType = 2;
                }

                // Invalidation makes onPrepareOptionsMenu recheck the goto item with the service
                // now bound.
                supportInvalidateOptionsMenu();

                // Reconnecting to a service that is paused on this very item starts the blinking
                // time label again.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            if (cacheService != null) {
                // The cache service is pointed at audio_cache.dat and merged with this podcast's
                // own file; these are the two names the LOADED handler accepts.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndLoad("Podcast37470_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.url);
                        boolean currentTrack = (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex);
                        // Saved progress is restored only when the service is not on this track;
                        // otherwise syncSeekBarState shows the live position.
                        if (!currentTrack) {
                            restoreSavedProgress(item.url);
                        }
                    }
                    // Menus are refreshed now that cache state can be read.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private void updateCacheStatus(String fileName) {
        if (cacheService == null) return;
        CacheItem.CacheState cacheStatus = cacheService.getStatus(fileName);
        updateStatusText(cacheStatus);
    }

    /**
     * A saved value of 0 or less leaves the bar as it is; a positive one sets the bar and the time
     * label.
     */
    private void restoreSavedProgress(String fileName) {
        if (cacheService == null) return;

        int savedProgress = cacheService.getProgress(fileName);
        if (savedProgress > 0) {
            if (getSeekBar() != null) {
                seekBar.setProgress(savedProgress);
                String timeText = TimeFormatter.formatTime(savedProgress);
                setCurrentTime(timeText);
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the playlist item at newIndex and makes it the current track; an index with no item
     * changes nothing. It fills the header, status, time and seek bar, then matches the controls
     * to the service's state for this track.
     */
    private void loadTrack(int newIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(newIndex);
            if (item != null) {
                trackIndex = newIndex;
                String title = item.title;

                String description = item.description;

                String publicationDate = "";
                // A parsable date appears as a relative span at minute resolution, such as minutes
                // or days ago.
                if (item.date != null && item.date.length() > 0) {
                    Date date = DateParser.parse(item.date);
                    Date now = new Date();
                    if (date != null) {
                        publicationDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // A date that fails to parse is shown as written.
                        publicationDate = item.date;
                    }
                }

                // Set the title
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                // Set the track position
                String trackPosition = "";
                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // x_of_y is 1-based: index 0 in a 12-item playlist reads as 1 of 12.
                    trackPosition = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackPosition);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                // Set the date
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (publicationDate != null && publicationDate.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(publicationDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                // Set the description
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    if (description == null) {
                        // A null description shows the no_description text instead.
                        description = getString(R.string.no_description);
                    }
                    descriptionText.setText(description);
                }

                // Set the artist
                String artist = "";
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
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
                CacheItem.CacheState cacheState = (cacheService != null) ? cacheService.getStatus(getCurrentFile()) : CacheItem.CacheState.NONE;
                // The download bar stays only while this item is DOWNLOADING, so the bar of an
                // earlier track does not carry over.
                if (cacheState != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                if (item.duration > 0) {
                    String durationText = TimeFormatter.formatSeconds(item.duration);
                    setTotalTime(durationText);

                    if (getSeekBar() != null) {
                        // The item duration is in seconds but the seek bar works in milliseconds,
                        // matching getPosition, SEEK_TO and formatTime. For example, a 95
                        // s episode gets a max of 95000.
                        final int factor = 1000;

                        seekBar.setMax(item.duration * factor);
                    }
                }
                // After the max, so that a saved position beyond the old max is not cut to it.
                restoreSavedProgress(item.url);

                updateGotoTrackItem();
                // Goto and download items depend on which track is shown, so both are checked
                // again after the switch.
                updateMenuItems();

                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying() && isPlayingCurrentTrack();

                    setControlsVisible(isPlaying);

                    // The state is null when the service is on another track, so no branch below
                    // runs and the play button stays shown.
                    AudioService.PlaybackState playerState = isPlayingCurrentTrack() ? audioService.getPlaybackState() : null;
                    if (playerState == AudioService.PlaybackState.Playing) {
                        syncSeekBarState();
                        stopBlinking();
                        CacheItem.CacheState cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING);
                        updateStatusText(cacheStatus);
                    } else if (playerState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.PAUSED;
                        updateStatusText(cacheStatus);
                    } else if (playerState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        CacheItem.CacheState cacheStatus = resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED);
                        updateStatusText(cacheStatus);
                    } else if (playerState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if((currentItem != null) && currentItem.isDownloadable() &&
                                    (cacheService == null || !cacheService.isCached(currentItem.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String activityTitle = getActivityTitleForAnalytics();
                activityTitle = " (" + AnalyticsHelper.getActivityName(this, episodeCode) + ")";
                activityTitle = "Podcast" + activityTitle;
            }
        }
    }

    /**
     * Goto is visible when the service is bound, a track is shown, the service holds this
     * playlist, and the playlist's current index differs from the shown one. The menu is
     * invalidated only when this changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && (playlist == null || playlist.getCurrentIndex() != trackIndex));

            if (isVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * true shows pause and hides play, and a tap anywhere on the buttons area pauses; false does
     * the reverse, and a tap plays.
     */
    private void setControlsVisible(boolean playerActive) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playerActive ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility((playerActive) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((playerActive) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts the bar at 0 and the label at 0:00. The max is kept.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        String timeText = "0:00";
        setCurrentTime(timeText);
    }

    /**
     * Always looks the bar up again, because onStop drops it. Without a bar or a bound service
     * nothing else happens, not even the listener setup.
     */
    private void syncSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean audioLoaded = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean currentTrack = (audioLoaded && audioService.currentTrackIndex == trackIndex);

        // Live values are used only when the service is prepared on this track.
        if (audioService.isPrepared() && currentTrack) {
            int maxPosition = audioService.getDuration();
            // The max comes from the service's duration, in the same units as getPosition, and
            // replaces the max that loadTrack set.
            seekBar.setMax(maxPosition);

            int trackPosition = audioService.getPosition();
            if (trackPosition > 0) {
                seekBar.setProgress(trackPosition);

                String timeText = TimeFormatter.formatTime(trackPosition);
                setCurrentTime(timeText);
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration > 0) {
                // The total time label likewise switches to the service's duration.
                String durationText = TimeFormatter.formatTime(duration);
                setTotalTime(durationText);
            } else {
                setTotalTime("0:00");
            }

            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Otherwise the bar shows the position saved in the cache, or 0 when nothing is saved
            // or the cache service is unbound.
            AudioItem selectedItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
            if (cacheService != null && selectedItem != null) {
                int trackPosition = cacheService.getProgress(selectedItem.url);
                if (trackPosition > 0) {
                    seekBar.setProgress(trackPosition);

                    String timeText = TimeFormatter.formatTime(trackPosition);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is set on each sync and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here; the setProgress calls in this class pass fromUser
                // false.
                if (fromUser && audioService != null) {
                    boolean thisFile = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                    if (thisFile) {
                        // The service seeks only when it is on this track; otherwise the dragged
                        // position is just shown and saved, and the next play starts there through
                        // getSeekPosition.
                        audioService.seekTo(progress);
                    }

                    String timeText = TimeFormatter.formatTime(progress);
                    setCurrentTime(timeText);

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The buttons show pause only when the service is playing this track.
        boolean isPlaying = (audioService.isPlaying() && currentTrack);
        setControlsVisible(isPlaying);
    }

    /**
     * Field initializers run while the activity is constructed, before onCreate, so both listeners
     * exist when onCreate attaches them.
     */
    private final PauseClickListener pauseClickListener =
            new PauseClickListener();

    private final PlayClickListener playClickListener =
            new PlayClickListener();
}
