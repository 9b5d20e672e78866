/*
 * Shows one podcast episode from a shared playlist, with play and pause controls, a seek bar, a
 * status line and menu actions for downloading, cancelling and deleting the cached copy. Playback
 * goes through AudioService and cached files and saved positions through AudioCacheService.
 * onStart binds to both and onStop unbinds. Three local broadcast receivers keep the controls,
 * status text, seek bar and menu items in step with what the services report. trackIndex selects
 * the episode shown, and loadTrack fills the views for it. playEpisode picks one of four paths:
 * play a local file, play from cache, stream, or queue a download. onCreate must set
 * localBroadcastManager before onStart registers the receivers.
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

public class Podcast37469_Episode extends MivorioActivity {
    //#region Items
    int analyticsId = -1;
    /**
     * Index into playlist of the episode on screen, with -1 meaning none is loaded yet. It is
     * saved under "Track" in onSaveInstanceState. It is compared with
     * audioService.currentTrackIndex to decide whether the service is playing this episode or
     * another one.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu keeps the share item and shows it as an action; when false it
     * removes the item from the menu.
     */
    private boolean showShareItem = true;
    //#endregion

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Used only to post the delayed status refresh after a DELETED cache broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Colour applied to the controls and text by applyTintColor. If the theme attribute cannot be
     * resolved when -1 is passed, this initial value stays in use.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Background colour from the toolbar swatch; it is set only when onToolbarSwatchReady gets a
     * colour other than -1.
     */
    private int toolbarColor;

    /**
     * Finds the seek bar lazily and caches it in seekBar. onStop clears the field, so the first
     * call after a restart looks the view up again. Callers test the return value and then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A real cache state takes priority over the caller's default, and only NONE falls back to it.
     * For example, if the cache reports DOWNLOADED while the service is playing, the label shows
     * DOWNLOADED. If it reports NONE, the label shows the PLAYING default. Without a bound cache
     * service the status counts as NONE, so the default is always returned.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        if(status != CacheItem.CacheState.NONE) {
            return status;
        }
        return defaultState;
    }

    /**
     * Playlist this screen browses. It may be replaced by the service's own instance when both
     * describe the same playlist, so that getCurrentIndex follows the service.
     */
    private Playlist playlist;

    /**
     * Resolves the tint and pushes it to the play and pause icons and to the five text views. -1
     * asks for the colour of the toolbar_theme attribute; any other value is used as given.
     */
    private void applyTintColor(int color) {
        // If color is -1, default to one appropriate to theme
        if(color == -1) {
            // A zero attribute means the theme lacks toolbar_theme. In that case tintColor keeps
            // its previous value and that value is still applied below.
            int themeAttr = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                color = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, themeAttr));
                tintColor = color;
            }
        }
        else {
            tintColor = color;
        }

        // SRC_IN keeps the icon's alpha shape and replaces its pixels with the tint, so the icons
        // take the tint colour whatever colour the drawable had.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
        if(timeCurrentText != null) {
            timeCurrentText.setTextColor(tintColor);
        }

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if(statusText != null) {
            statusText.setTextColor(tintColor);
        }

        TextView timeTotalText = (TextView)findViewById(R.id.time_total);
        if(timeTotalText != null) {
            timeTotalText.setTextColor(tintColor);
        }

        TextView trackText = (TextView)findViewById(R.id.track_text);
        if(trackText != null) {
            trackText.setTextColor(tintColor);
        }

        TextView dateText = (TextView)findViewById(R.id.date_text);
        if(dateText != null) {
            dateText.setTextColor(tintColor);
        }
    }

    /**
     * Click handler for the play button and, while paused or stopped, for the whole buttons area.
     * It plays with the playerType field, which onStart reads from preferences.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        /**
         * getActivityTitleForAnalytics only returns a string here, and the result is not stored.
         */
        @Override
        public void onClick(View v)
        {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Click handler for the pause button and, while playing, for the buttons area; pausePlayback
     * ignores it unless the service is on this episode.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Each listener is created once and then reused. setControlsPlaying swaps which one is
     * attached to buttonsView on every state change.
     */
    private Podcast37469_Episode.PlayClickListener playClickListener = new Podcast37469_Episode.PlayClickListener();
    private Podcast37469_Episode.PauseClickListener pauseClickListener = new Podcast37469_Episode.PauseClickListener();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;

    /**
     * serviceBinding is set when bindService has been requested and serviceBound once the
     * connection arrives. onStart checks both so that a pending bind is not requested twice.
     * onStop resets both so the next start binds again.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Null until onServiceConnected runs and again after disconnect or onStop, so every use below
     * first checks it.
     */
    private AudioService audioService;
    /**
     * On connection, brings the service and this screen to one shared playlist, refreshes the seek
     * bar, and restarts the paused-state blink if the service is paused on this episode.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that can return null, in which case the connection is
            // ignored and serviceBound stays false.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            if(audioService != null) {
                serviceBound = true;
                // Runs before the playlist is reconciled, so the seek bar first shows either the
                // service's live position or the cached position for this episode.
                updateProgress();

                // There are three cases. If the service has no playlist, it takes ours. If it has
                // the same one, we adopt its instance so current-index checks agree. If it has a
                // different playlist, ours replaces it only when that playlist is not Preparing,
                // Playing or Paused, so another episode's playback is not cut off.
                if(playlist != null) {
                    Playlist existing = audioService.getPlaylist();
                    if (existing == null || existing.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // The same player type value 2 that the STATE_CHANGED receiver requires
                        // before it updates these controls.
                        audioService.playerType = 2;
                    } else {
                        if (playlist.isSamePlaylist(existing)) {
                            playlist = existing;
                        } else {
                            if ((existing.state != AudioService.PlaybackState.Preparing)
                                    && (existing.state != AudioService.PlaybackState.Playing)
                                    && (existing.state != AudioService.PlaybackState.Paused)) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 2;
                            }
                        }
                    }

                    // Forces onPrepareOptionsMenu to run again, since the goto-current-track item
                    // depends on the playlist that was just settled.
                    supportInvalidateOptionsMenu();

                    // Check if state has changed and sync up blinker
                    if((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                        // A paused service sends no new state broadcast on reconnect, so the blink
                        // is started here when the paused item matches this playlist's current
                        // item.
                        if(audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem playingItem = playlist.getCurrentItem();
                            if((playingItem != null) && playingItem.isSameAs(audioService.getCurrentItem())) {
                                startBlinking();
                            }
                        }
                    }
                } else {
                    // Without a local playlist, the service's list is adopted only if it has
                    // items, was set with player type 2, and belongs to this class. Ownership
                    // means ownerClassName equals this class name, or this class name contains
                    // ownerName. The service's current track is then shown.
                    Playlist existing = audioService.getPlaylist();
                    if ((existing != null) && (existing.size() > 0)
                            && (audioService.getPlayerType() == 2)) {
                        String statsClassName = Podcast37469_Episode.this.getClass().getName();
                        if(statsClassName.equals(existing.ownerClassName)
                                || statsClassName.contains(existing.ownerName)) {
                            playlist = existing;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears the reference so later calls skip the service until a new connection arrives.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }
    };

    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection, loads this screen's cache files and then shows the stored status and position
     * for the episode on screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            if(audioCacheService != null) {
                // The same two file names that the LOADED receiver branch accepts and that onStart
                // reloads when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndLoad("Podcast37469_cache.dat");

                if(playlist != null) {
                    // getItem is asked for trackIndex even when it is -1; a null item skips the
                    // status and progress restore.
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        // Ensure cache status is OK
                        updateCacheStatus(item.url);

                        // See if this track is currently playing
                        boolean isActiveTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && (audioService.currentTrackIndex == trackIndex);
                        // Restores the saved position only when the service is not on this
                        // episode. Otherwise updateProgress and progressUpdater already drive the
                        // seek bar from the live position, and the stored value could lag behind
                        // it.
                        if(!isActiveTrack) {
                            restoreProgress(item.url);
                        }
                    }
                    // The download, cancel and delete items depend on cache state, which is only
                    // known now.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Flipped on every blink tick; the tick shows the time view when this is true and hides it
     * otherwise.
     */
    private boolean statusBlinkVisible;
    private TextView statusTextView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each tick alternates the current-time view between visible and invisible. Nothing happens
     * until setCurrentTime has cached currentTimeView.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                statusBlinkVisible = !statusBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing. It updates the seek bar and time only
     * when the service is on this episode, and shows 0:00 for positions of zero or less. It stops
     * rescheduling once playback pauses or stops, so updateProgress must post it again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // seekBar is read directly without getSeekBar, so after onStop clears it the poll ends
            // quietly.
            if((seekBar != null) && (audioService != null)
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isActiveTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.currentTrackIndex == trackIndex);
                if(isActiveTrack) {
                    int position = audioService.getPosition();
                    if(position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Rescheduling on the seek bar itself ties the callback to the view; pausing ends
                // the loop because nothing posts it again.
                if(audioService.isPlaying() == true) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Shared by all instances; gates the context menu's download entries and the options menu's
     * cache items.
     */
    static private boolean downloadEnabled = true;

    /**
     * References taken when the options menu is inflated. They stay null until then, and
     * updateMenuItems and updateGotoItem skip them while null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Handles playback broadcasts from AudioService and updates controls, status, seek bar and
     * track selection only when the broadcast concerns this screen's episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared by string, so the names here must match the IntentFilter built
            // in onStart.
            String action = intent.getAction();

            if("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
                // A missing extra defaults to 0, which fails the player type 2 test, so such
                // broadcasts take the reset branch.
                int item_playerType = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");
                // Acts only when the broadcast item is this playlist's current item and that index
                // is the episode on screen. Any other STATE_CHANGED, such as the service moving to
                // a different episode, resets this screen's seek bar and controls to the stopped
                // look.
                if((item_playerType == 2) && (playlist != null) && (item != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (item.isSameAs(playlist.getCurrentItem()))) {
                    // Change controls state
                    setControlsPlaying(AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing);

                    // The status chosen per state matches the mapping in loadTrack, so opening a
                    // track and receiving a broadcast give the same label.
                    CacheItem.CacheState status;

                    // stateStr must be the name of a PlaybackState constant, since Enum.valueOf
                    // throws for any other string and for null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    if(state == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        stopBlinking();
                        status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        setStatusText(status);
                    }
                    else if(state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        status = CacheItem.CacheState.PAUSED;
                        setStatusText(status);
                    }
                    else if(state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        setStatusText(status);
                    }
                    else if(state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        // The buffering label replaces the status only for a downloadable item
                        // that is not yet cached, or when the cache service is not bound and the
                        // cached state cannot be checked.
                        boolean downloadRequired = false;
                        if(playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if((playlistItem != null) && playlistItem.isDownloadable()) {
                                if(audioCacheService == null) {
                                    downloadRequired = true;
                                }
                                else {
                                    if(!audioCacheService.isCached(playlistItem.url)) {
                                        downloadRequired = true;
                                    }
                                }
                            }
                        }
                        if(downloadRequired) {
                            setStatus(getString(R.string.buffering));
                        }
                    }

                    // Playing may mean the service's current track now differs from or matches the
                    // one shown, so the goto item's visibility is recomputed.
                    if(AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    // Make sure controls roll back to start
                    resetSeekBar();
                    // Runs for broadcasts about other items or other player types, so this screen
                    // never shows controls for audio it is not displaying.
                    setControlsPlaying(false);

                    // Stop playback indicators
                    stopBlinking();
                }
            }
            else if("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates name the file in the FILE extra, and isCurrentFile drops
                // updates for any other file as well as null or empty names.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                if(isCurrentFile(fromUri)) {
                    // The reported position is shown and also written to the cache, so that a
                    // later restoreProgress or play resumes from the last reported point.
                    int position = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }

                    // Update cache
                    if(audioCacheService != null) {
                        // Update cached item
                        audioCacheService.setProgress(fromUri, position);
                    }
                }
            }
            else if("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Ignored
            }
            else if("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track of our playlist, so the
                // screen keeps showing what is playing. Broadcasts carrying the index already
                // shown are ignored.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", -1);
                if(newTrackIndex != trackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            }
            else if("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
                // Only the generic error label is shown, and only while bound.
                if(audioService != null) {
                    setStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Follows the file downloader for the episode on screen, showing byte progress and a progress
     * bar, and tidies up after cancellation or error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each branch ignores broadcasts whose FROM_URI is null, empty or for another episode.
            if("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    // Missing byte extras default to 0. A total of 0 means the size is unknown, so
                    // only the bytes received are shown and the progress bar is not touched.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES", 0);
                    if(totalBytes > 0) {
                        String progressStr = TimeFormatter.formatDownloadProgress(context,
                                progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatus(progressStr);

                        // Both counts pass through the same conversion before reaching the
                        // ProgressBar's int max and progress, so the bar's fill follows received
                        // over total.
                        showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    }
                    else {
                        setStatus(TimeFormatter.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    // A download in progress can change which of download, cancel and delete
                    // should be offered.
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The status shows CANCELLED, and the progress bar is hidden so a partial bar does
                // not remain.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    // A non-empty error message from the downloader is shown inside the
                    // error_message format; otherwise the plain ERROR label is used.
                    String errorString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                    if((errorString != null) && (errorString.length() > 0)) {
                        setStatus(context.getString(R.string.error_message, errorString));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Looks the bar up lazily. The bar is hidden once progress reaches max: with max 100, progress
     * 99 is visible and 100 hides it.
     */
    private void showDownloadProgress(int progress, int max) {
        if(downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            downloadProgressBar.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the download bar; safe to call when no download ran, since a missing view is skipped.
     */
    private void hideDownloadProgress() {
        if(downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        }
        if(downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Context menu item ids handled by onContextItemSelected; they must differ from one another
     * because the switch there dispatches on them.
     */
    private static final int ITEM_ID_CONTINUE = 11;
    private static final int ITEM_ID_DOWNLOAD = 12;
    private static final int ITEM_ID_CANCEL = 13;
    private static final int ITEM_ID_STREAM = 14;
    private static final int ITEM_ID_PLAY = 15;
    private static final int ITEM_ID_PAUSE = 16;
    private static final int ITEM_ID_STOP = 17;
    private static final int ITEM_ID_REWIND = 18;
    private static final int ITEM_ID_DELETE = 19;

    /**
     * Skips ids that are already present, so building the menu again never lists an action twice.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        if(menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Follows the cache service for the episode on screen. It refreshes the menu items, the status
     * text and the stored position when a file is loaded, downloaded, deleted, cancelled, fails or
     * changes state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
                // Only reloads of the two cache files this screen loads trigger a menu refresh.
                if((fileName != null) && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast37469_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download just started for this episode; only the menu items change here.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the download bar is hidden
                // and the episode is marked as cached.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    // The menu is refreshed before the state is written below, and updateMenuItems
                    // asks the cache service directly whether the file is cached.
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheState.DOWNLOADED);

                    // The current playback position is stored with the DOWNLOADED state so that
                    // playing from the cache resumes at the same point. The value -1 stands for
                    // "audio service not on this track", and then only the state is updated.
                    if((audioCacheService != null) && (playlist != null)) {
                        int position = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if(position != -1) {
                            audioCacheService.setProgressStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            }
            else if("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    // The deleted message stays for 4.5 seconds, after which the runnable below
                    // replaces it with the current playback or cache state.
                    setStatus(context.getString(R.string.status_deleted));

                    if(handler != null) {
                        // Playback state takes priority. If the service is playing or paused, that
                        // is shown; otherwise the cache's own status is shown. If no service is
                        // bound, only the cache status is available.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(audioService != null) {
                                    if(audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheState.PLAYING);
                                    }
                                    else if(audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheState.PAUSED);
                                    }
                                    else if(audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                }
                                else if(audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    // The toast repeats the deletion notice for the duration of Toast.LENGTH_LONG,
                    // while the status line itself is reset after the delay.
                    Toast.makeText(Podcast37469_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    String errorString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                    if((errorString != null) && (errorString.length() > 0)) {
                        setStatus(context.getString(R.string.error_message, errorString));
                    }
                    else {
                        setStatusText(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the file in FILE rather than FROM_URI, unlike the other
                // cache broadcasts.
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                if((fromUri != null) && (fromUri.length() > 0)
                        && fromUri.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATUS");
                    if(statusString != null) {
                        // The STATUS extra must be a CacheState constant name, since Enum.valueOf
                        // throws for anything else.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Null and empty strings never match, so the empty string that getCurrentUri returns with no
     * track loaded never counts as the current file.
     */
    private boolean isCurrentFile(String uri) {
        return ((uri != null) && (uri.length() > 0))
                && uri.equals(getCurrentUri());
    }

    /**
     * True while the file waits in the download queue or is downloading. Without a cache service
     * it is false.
     */
    private boolean isQueued(String uri) {
        if(audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING));
    }

    /**
     * Allows a new download for any cache state except queued, downloading, downloaded or playing.
     * With no cache service it always refuses.
     */
    private boolean canDownload(String uri) {
        if(audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState state = audioCacheService.getStatus(uri);
        return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
                && (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
    }

    /**
     * Recomputes the three cache menu items and calls supportInvalidateOptionsMenu only if a
     * visibility actually changed. For a downloadable, uncached item that is DOWNLOADING, download
     * is hidden because canDownload refuses, cancel is shown, and delete is hidden.
     */
    private void updateMenuItems() {
        boolean menuUpdated = false;
        if((audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // hasCache is true when the item exists, is downloadable and is not yet cached,
            // meaning a cached copy could still be made.
            boolean hasCache = (!((item == null) || !item.isDownloadable())) && !audioCacheService.isCached(uri);

            if(downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisibility = ((hasCache) && canDownload(uri));
                if(visible != newVisibility) {
                    downloadItem.setVisible(newVisibility);
                    menuUpdated = true;
                }
            }
            if(cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel is shown here only for DOWNLOADING, while onPrepareOptionsMenu also
                // accepts QUEUED through isQueued.
                boolean newVisibility = ((hasCache) && (audioCacheService != null)
                        && (audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING));
                if(visible != newVisibility) {
                    cancelDownloadItem.setVisible(newVisibility);
                    menuUpdated = true;
                }
            }
            if(deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete is offered only when a cached copy exists.
                boolean newVisibility = (!hasCache && audioCacheService.isCached(getCurrentUri()));
                if(visible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    menuUpdated = true;
                }
            }
        }
        else {
            // Without a cache service or playlist, no cache action can be carried out, so all
            // three items are hidden.
            if(downloadItem != null) {
                if(downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    menuUpdated = true;
                }
            }
            if(cancelDownloadItem != null) {
                if(cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    menuUpdated = true;
                }
            }
            if(deleteItem != null) {
                if(deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    menuUpdated = true;
                }
            }
        }
        // Invalidation makes the framework call onPrepareOptionsMenu, which recomputes the same
        // items again.
        if(menuUpdated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Starts toggling the time view; it is used while the current episode is paused.
     */
    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and forces the time back to visible so it is never left hidden mid-blink. It
     * acts only once currentTimeView has been found, since that is the view the blink toggles.
     */
    private void stopBlinking() {
        if((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses only when the service is playing this playlist at this track, so pressing pause here
     * cannot pause a different episode.
     */
    private void pausePlayback() {
        boolean isActiveTrack = (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
        if(isActiveTrack) {
            if (audioCacheService != null) {
                // The cache is marked PAUSED before the intent is sent, so the stored state is
                // already paused when the service reacts.
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }

            // The pause is sent as a service intent rather than a direct call, and the
            // STATE_CHANGED broadcast that follows updates the controls.
            Intent pauseIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * Starts this episode in one of four ways. A local file or asset is played directly. A cached
     * download is played from cache. An uncached downloadable item is streamed in STREAM mode, and
     * otherwise it is queued for download with autostart. An invalid trackIndex or missing item
     * does nothing.
     */
    private void playEpisode(PlayerType playerType) {
        Intent playIntent;
        if(playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                // Set values in service
                if (audioService != null) {
                    // The playlist, player type 2 and autostart are handed to a bound service
                    // before the PLAY intent goes out, so that the intent's TRACK_INDEX refers to
                    // this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if(item != null) {
                    // Local files and assets need no cache check. They start at the seek bar's
                    // position, which is also saved so that reopening the episode restores it.
                    if(item.isLocalFile() || item.isAsset()) {
                        // Play directly - this is existing local file
                        playIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                        // getSeekPosition returns the seek bar's progress, or 0 without a seek
                        // bar, so a new episode starts from the beginning.
                        int position = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", position);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(item.url, position);
                        }

                        setStatusText(CacheItem.CacheState.PLAYING);

                        startAndBind(playIntent);
                    }
                    else if(!item.isLiveStream() && item.isDownloadable()) {
                        // Check file exists
                        if(audioCacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Cached copies are played through the same PLAY intent, and the seek
                        // position is saved before the intent starts.
                        if(audioCacheService.isCached(item.url)) {
                            // Play from cache
                            playIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", position);
                            audioCacheService.setProgress(item.url, position);

                            // Check status
                            CacheItem.CacheState status = CacheItem.CacheState.PLAYING;
                            // The default label is PLAYING. If the service is already on this
                            // file, the label shows STREAMING or PLAYING according to how the
                            // service says it is playing.
                            if((audioService != null) && isCurrentFile(audioService.getCurrentItem().url)) {
                                status = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            setStatusText(status);

                            startAndBind(playIntent);
                        }
                        else {
                            // STREAM mode plays the remote file right away instead of waiting for
                            // a download.
                            if(playerType == PlayerType.STREAM) {
                                // Play from cloud, caching items as they arrive, if possible
                                playIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", position);
                                audioCacheService.setProgress(item.url, position);

                                // Check status
                                CacheItem.CacheState status = CacheItem.CacheState.STREAMING;
                                // The default label is STREAMING. If the service is already on
                                // this file and reports playing from cache, PLAYING is shown
                                // instead.
                                if(audioService != null) {
                                    if(isCurrentFile(audioService.getCurrentItem().url)) {
                                        status = audioService.isPlayingFromCache()
                                                ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                                    }
                                }
                                setStatusText(status);

                                startAndBind(playIntent);
                            }
                            else {
                                // Load into cache
                                if(canDownload(item.url)) {
                                    String uri = item.url;
                                    if ((uri != null) && (uri.length() > 0)) {
                                        // Downloads need external storage. Without it a toast
                                        // explains the failure and nothing is queued.
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            // The current seek position is stored first, so that
                                            // playback starting after the download resumes from
                                            // it.
                                            audioCacheService.setProgress(item.url, getSeekPosition());

                                            // Queue download, ensuring autostart
                                            boolean startResult = audioCacheService.queueDownload(uri, true);

                                            // queueDownload returns false when the download could
                                            // not be started, which is reported in a toast.
                                            if (!startResult) {
                                                Toast.makeText(Podcast37469_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(Podcast37469_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * startService keeps the service running independently of this binding. If not yet bound, a
     * bind is requested and the connection callback refreshes the view. If already bound, no new
     * callback will come, so the progress is refreshed here directly.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if(!serviceBound) {
            serviceBinding = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateProgress();
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the track shown here.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Looks the time view up lazily and caches it; the blink timer needs that cached reference to
     * act.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * STOPPED and READY leave the status line blank, and every other state shows its label from
     * getLabel.
     */
    private void setStatusText(CacheItem.CacheState state) {
        if(statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            // We don't display value for Ready and Stopped
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusTextView.setText("");
            }
            else {
                statusTextView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Writes free text such as byte progress or error messages, unlike setStatusText, which maps a
     * cache state to a label.
     */
    private void setStatus(String status) {
        if(statusTextView == null) {
            statusTextView = (TextView)findViewById(R.id.status_text);
        }
        if(statusTextView != null) {
            statusTextView.setText(status);
        }
    }

    /**
     * Shows exactly one of play or pause and points the buttons area at the matching listener, so
     * tapping anywhere in the controls does the opposite of the current state.
     */
    private void setControlsPlaying(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if(buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows position zero and the 0:00 label.
     */
    private void resetSeekBar() {
        if(getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the seek bar from scratch. For the active, prepared track it uses the service's
     * duration and position and starts the once-a-second poll. Otherwise it uses the cached
     * position for this episode, or zero. It then installs the seek listener and sets the
     * controls. Nothing happens without a bound service.
     */
    private void updateProgress() {
        // The view is looked up again rather than through getSeekBar, so the field always points
        // at the current layout's seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null) {
                boolean isActiveTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.currentTrackIndex == trackIndex);
                // isPrepared must be true, since before preparation the duration and position
                // reported by the service cannot be read here.
                if(audioService.isPrepared() && isActiveTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int currentProgress = audioService.getPosition();
                    if(currentProgress > 0) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTime(TimeFormatter.formatTime(currentProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime((duration > 0) ? TimeFormatter.formatTime(duration) : "0:00");

                    // The poll is started only while playing, and progressUpdater stops itself
                    // once playback pauses.
                    if(audioService.isPlaying() == true) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // For an inactive track the max is left as loadTrack set it from the item's
                    // duration, and only the position comes from the cache.
                    AudioItem selectedItem = playlist != null ? playlist.getItem(trackIndex) : null;
                    if((audioCacheService != null) && (selectedItem != null)) {
                        int progress = audioCacheService.getProgress(selectedItem.url);
                        if(progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                }
                // The listener reacts only to user drags. It seeks the service only if the service
                // is on this episode, but it always updates the time label and stores the
                // position. A later play therefore starts from where the thumb was left.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if((fromUser) && (audioService != null)) {
                            boolean isActiveTrack = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                                    && (audioService.currentTrackIndex == trackIndex);
                            if(isActiveTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));

                            // Update cached item
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                // Pause is shown only when the service is playing this very track.
                setControlsPlaying(audioService.isPlaying() && isActiveTrack);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37469_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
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
     * Returns the URL of the item at trackIndex, or an empty string when there is no playlist or
     * item; isCurrentFile never matches that empty string.
     */
    private String getCurrentUri() {
        if(playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if(item != null) {
                return item.url;
            }
        }
        return "";
    }

    /**
     * Used as the SEEK_TO value for PLAY intents and as the position stored before a download, so
     * it returns 0 without a seek bar.
     */
    private int getSeekPosition() {
        if(getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows the goto item only when the service holds this playlist with a known track and its
     * current track differs from the one on screen. For example, with track 2 shown while track 4
     * plays, the item appears. When the visibility changes, the menu is invalidated.
     */
    private void updateGotoItem() {
        if(gotoCurrentTrackItem == null) {
            return;
        }
        boolean oldVisible = gotoCurrentTrackItem.isVisible();
        boolean newVisible = (audioService == null)
                ? false
                : ((trackIndex == -1) || !isPlaylistActive()
                ? false
                : ((playlist == null)
                ? false
                : (playlist.getCurrentIndex() == trackIndex)
                ? false
                : true));
        if(oldVisible != newVisible) {
            gotoCurrentTrackItem.setVisible(newVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Applies a stored position only when it is above zero. A stored zero, or no cache service,
     * leaves the seek bar as it was.
     */
    private void restoreProgress(String uri) {
        if(audioCacheService != null) {
            int progress = audioCacheService.getProgress(uri);
            if(progress > 0) {
                if(getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatTime(progress));
                }
            }
        }
    }

    /**
     * Shows the cache's state for the URL; STOPPED and READY appear as a blank line because of
     * setStatusText.
     */
    private void updateCacheStatus(String uri) {
        if(audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(uri);
            setStatusText(status);
        }
    }

    /**
     * Makes newTrackIndex the episode on screen. It fills title, counter, date and description,
     * then syncs cache status, seek bar range and position, menus and playback state. An index
     * with no item leaves trackIndex and every view unchanged.
     */
    private void loadTrack(int newTrackIndex) {
        if(playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if(item != null) {
                trackIndex = newTrackIndex;
                String trackName = item.title;
                String trackMetaData = item.description;
                String trackArtist = "";
                String dateText = "";
                // A date string that DateParser cannot read is shown as it stands, and an empty or
                // null date hides the date view.
                if((item.date != null) && (item.date.length() > 0)) {
                    Date parsedDate = DateParser.parse(item.date);
                    Date now = new Date();
                    if(parsedDate != null) {
                        // Relative time is measured from now with minute resolution and
                        // abbreviated months, so an episode from two days ago reads as a short
                        // relative span rather than a calendar date.
                        dateText = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = item.date;
                    }
                }
                TextView textView = (TextView)findViewById(R.id.title_text);
                if(textView != null) {
                    textView.setText(trackName);
                }

                // Display appropriate track text
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                if((trackIndex != -1) && (playlist != null)) {
                    // The counter is 1-based: index 0 in a 12-item playlist gives the arguments 1
                    // and 12 for the x_of_y string.
                    String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if(trackTextView != null) {
                        trackTextView.setText(trackString);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                // Date
                TextView dateTextView = (TextView)findViewById(R.id.date_text);
                if((dateText != null) && (dateText.length() > 0)) {
                    if(dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                // Episode description
                TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
                if(descriptionTextView != null) {
                    // Only a null description falls back to no_description; an empty description
                    // leaves the view blank.
                    descriptionTextView.setText((trackMetaData == null)
                            ? getString(R.string.no_description)
                            : trackMetaData);
                }

                TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)findViewById(R.id.artist_text);
                // The artist heading, line and text are shown or hidden together.
                if(trackArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setText(trackArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Update statuses
                updateCacheStatus(item.url);

                // The download bar is kept only if this episode is downloading, so a bar left from
                // the previously shown track is hidden.
                CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(item.url): CacheItem.CacheState.NONE;
                if(status != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Set up duration in seek bar
                if(item.duration > 0) {
                    // The seek bar range is the item's duration times 1000, so 90 becomes 90000.
                    // The total-time label uses formatSeconds on the unscaled value.
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if(getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                // After the max, so that a saved position beyond the old max is not cut to it.
                restoreProgress(item.url);

                // The goto item and cache items depend on the new trackIndex, so both are
                // recomputed after it changes.
                updateGotoItem();
                updateMenuItems();

                // Controls and status are set from the live service only when it is bound;
                // otherwise the cache status set above remains.
                if(audioService != null) {
                    setControlsPlaying(audioService.isPlaying() && isCurrentTrackActive());

                    // A null state for any other track matches none of the branches, so the cache
                    // status set above stays on screen.
                    AudioService.PlaybackState state = isCurrentTrackActive() ? audioService.getPlaybackState() : null;

                    CacheItem.CacheState newStatus;

                    // The branches mirror the STATE_CHANGED receiver, so opening a track
                    // mid-playback shows what a broadcast would have shown.
                    if(state == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        stopBlinking();
                        newStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
                        setStatusText(newStatus);
                    }
                    else if(state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        newStatus = CacheItem.CacheState.PAUSED;
                        setStatusText(newStatus);
                    }
                    else if(state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        newStatus = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
                        setStatusText(newStatus);
                    }
                    else if(state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        boolean downloadRequired = false;
                        if(playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if((playlistItem != null) && playlistItem.isDownloadable()) {
                                if(audioCacheService == null) {
                                    downloadRequired = true;
                                }
                                else {
                                    if(!audioCacheService.isCached(playlistItem.url)) {
                                        downloadRequired = true;
                                    }
                                }
                            }
                        }
                        if(downloadRequired) {
                            setStatus(getString(R.string.buffering));
                        }
                    }
                }

                // Neither return value is stored here; getActivityName receives analyticsId as set
                // in onCreate.
                getActivityTitleForAnalytics();
                AnalyticsHelper.getActivityName(this, analyticsId);
            }
        }
    }

    /**
     * Runs on every start. It loads the playlist and track, reads the play mode, binds both
     * services, registers the receivers if absent and finally refreshes the seek bar. That refresh
     * usually happens before any service is connected, and the connection callbacks refresh again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Ensure playlist is updated
        if(playlist == null) {
            // The playlist field is empty in a new instance and is filled from the playlist
            // manager on the first start.
            playlist = Podcast37469_PlaylistManager.getLoadedPlaylist();
        }

        if(playlist != null) {
            // Ensure the correct track is loaded
            int trackIndex = -1;
            // The local shadows the field. A track already chosen, restored from saved state or
            // loaded earlier, is reloaded. Only when the field is still -1 is the intent's
            // TRACK_INDEX read.
            if(this.trackIndex != trackIndex) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            }
            else {
                // A TRACK_INDEX of -1, or a missing extra, leaves the screen without a loaded
                // track.
                Intent intent = getIntent();
                if(intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if(trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // The play mode is read on every start, so a change made on the preferences screen applies
        // on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind, if necessary, to media service
        if(!serviceBound && !serviceBinding) {
            // The flag is set before bindService so that a second start cannot bind again while
            // the connection is pending.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
            // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it if
            // needed, and startAndBind starts it when playback begins.
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Load cache info
        if(!cacheBound && !cacheBinding) {
            // The cache service is both started and bound, so it runs on after this screen
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        }
        else if(cacheBound && (audioCacheService != null)) {
            // Already bound, so no connection callback will load the cache files; they are loaded
            // here instead.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast37469_cache.dat");
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and
        // clears the field, so every start-stop cycle registers exactly once.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
            // The filter also requires CATEGORY_DEFAULT, so broadcasts meant for these receivers
            // must carry that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // DOWNLOADED is part of this filter, but FileDownloaderReceiver has no branch for it, so
        // only PROGRESS, CANCELLED and ERROR change the screen.
        if(downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if(downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // These eight cache actions cover every branch of AudioCacheServiceReceiver.
        if(cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if(cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Now we can update progress
        updateProgress();
    }

    /**
     * Undoes onStart in order. It asks for the cache to be saved while the reference is still set,
     * then unbinds both services and clears their flags so the next start rebinds. It unregisters
     * the receivers and drops the cached status and seek bar views so they are found again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The cache service reference is passed here before it is set to null further down.
        AudioCacheService.requestSave(this, audioCacheService);
        if(serviceBound) {
            // Flags are reset only if a bind completed, and audioService is cleared at once since
            // no disconnect callback follows an unbind.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if(cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these views makes setStatus, setStatusText and getSeekBar look them up afresh
        // after the next start.
        statusTextView = null;
        seekBar = null;
    }

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private ProgressBar downloadProgressBar;

    /**
     * Sets up the broadcast manager, toolbar title, inflated controls, click listeners, context
     * menus, analytics id, saved track, ad banner, volume stream and tint. Binding and receivers
     * wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37469_activity_title);

        // Ensure media controls are displayed
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub becomes the episode_controls layout. setInflatedId(-1) means no replacement id,
        // so the inflated root keeps the id given in that layout.
        if(stub != null) {
            int layoutId = R.layout.episode_controls;
            stub.setLayoutResource(layoutId);
            // If inflation yields no view, the stub area is hidden rather than left empty.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if(view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons get click listeners and long-press context menus. The buttons
        // area gets only the context menu here, and setControlsPlaying gives it a click listener.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if(buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if(buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The index is looked up once and stays for the activity's life.
        if(analyticsId == -1) {
            analyticsId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev453956.app976468.Podcast37469");
        }

        // Load details of current item, if passed in savedInstanceState
        if(savedInstanceState != null) {
            // Restores the track shown before recreation; onStart then reloads it because the
            // field is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if((playlist != null) && (trackIndex != -1)) {
                loadTrack(trackIndex);
            }
        }
        // Track loading here depends on playlist already being set; otherwise onStart loads the
        // playlist and track.
        if(playlist != null) {
            // Ensure the correct track is loaded
            if(trackIndex == -1) {
                Intent intent = getIntent();
                if(intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    // The playlist is fetched again from the manager before the intent's track
                    // index is loaded.
                    playlist = Podcast37469_PlaylistManager.getLoadedPlaylist();
                    loadTrack(trackIndex);
                }
            }
        }

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this later.
        LinearLayout placeHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, placeHolder);

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // before playback starts.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // -1 selects the theme's toolbar colour; onToolbarSwatchReady may apply a different colour
        // later.
        applyTintColor(-1);
    }

    //#region ContextMenu
    // ContextMenu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from cache and playback state. A downloadable, uncached item
        // offers download, cancel, stream, pause and stop. Otherwise play, pause and stop follow
        // the playback state. Rewind and delete are added in both cases when they apply. Nothing
        // is added without both the cache service and a playlist.
        super.onCreateContextMenu(menu, v, menuInfo);

        if(menu == null) {
            return;
        }

        // The header title is set before the guard below, so the menu keeps its title even when no
        // items are added.
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if((audioCacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            // Same meaning as in updateMenuItems: the item is downloadable and not yet cached.
            boolean hasCache = (item != null) && item.isDownloadable()
                    && !audioCacheService.isCached(getCurrentUri());
            if(hasCache) {
                // Download-and-play and download-only appear together, and only when downloads are
                // enabled and canDownload accepts the current state.
                if(downloadEnabled && canDownload(getCurrentUri())) {
                    Podcast37469_Episode.addMenuItem(menu, ITEM_ID_CONTINUE, R.string.audio_context_menu_download_and_play);
                    Podcast37469_Episode.addMenuItem(menu, ITEM_ID_DOWNLOAD, R.string.audio_context_menu_download);
                }
                // Cancel is offered while the file is queued or downloading.
                if(isQueued(getCurrentUri())) {
                    Podcast37469_Episode.addMenuItem(menu, ITEM_ID_CANCEL, R.string.audio_context_menu_cancel_download);
                }
                // Streaming is offered only while the file is not already streaming, downloading,
                // downloaded, playing or paused.
                CacheItem.CacheState status = (audioCacheService != null) ? audioCacheService.getStatus(getCurrentUri()): CacheItem.CacheState.NONE;
                boolean canAdd = (status != CacheItem.CacheState.STREAMING);
                canAdd = canAdd && (status != CacheItem.CacheState.DOWNLOADING);
                canAdd = canAdd && (status != CacheItem.CacheState.DOWNLOADED);
                canAdd = canAdd && (status != CacheItem.CacheState.PLAYING);
                canAdd = canAdd && (status != CacheItem.CacheState.PAUSED);
                if(canAdd) {
                    Podcast37469_Episode.addMenuItem(menu, ITEM_ID_STREAM, R.string.audio_context_menu_stream);
                }
                // For an uncached item, pause and stop still appear while the service plays this
                // very track.
                if(isCurrentTrackActive() && audioService.isPlaying()) {
                    Podcast37469_Episode.addMenuItem(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    Podcast37469_Episode.addMenuItem(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no service bound, isCurrentTrackActive is false, so play is always added
                // and isPlaying is never reached.
                if(audioService == null) {
                    if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                        Podcast37469_Episode.addMenuItem(menu, ITEM_ID_PLAY, R.string.audio_context_menu_play);
                    }
                }
                else {
                    if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                        Podcast37469_Episode.addMenuItem(menu, ITEM_ID_PLAY, R.string.audio_context_menu_play);
                    }
                    if(isCurrentTrackActive() && audioService.isPlaying()) {
                        Podcast37469_Episode.addMenuItem(menu, ITEM_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        Podcast37469_Episode.addMenuItem(menu, ITEM_ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind appears only when the seek bar has moved past zero.
            if(seekBar != null) {
                if(seekBar.getProgress() > 0) {
                    Podcast37469_Episode.addMenuItem(menu, ITEM_ID_REWIND, R.string.audio_context_menu_rewind);
                }
            }
            // Delete follows the cache, whichever branch above ran.
            if(audioCacheService.isCached(getCurrentUri())) {
                Podcast37469_Episode.addMenuItem(menu, ITEM_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Runs the chosen context action. Cache actions call the bound service directly, or send an
     * equivalent intent to AudioCacheService when it is not bound. Playback actions act only when
     * the service holds this playlist. Cases that break fall through to the analytics call at the
     * end, and the rest return true at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case ITEM_ID_CONTINUE: {
                // "Download and Continue"
                if(playlist == null) {
                    // Without a playlist or item nothing can be downloaded, yet the selection
                    // still counts as handled.
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if(audioItem == null) {
                    return true;
                }
                int requestCode = RequestCodes.next();
                // The PendingIntent carries this playlist, track index and title together with the
                // request code, and is passed on with the download so the track can be played once
                // it is stored.
                PendingIntent autoplayIntent = Podcast37469.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode );

                // The bound path passes the URI and the PendingIntent to startDownload. The
                // unbound path sends the same URI and PendingIntent as extras with AUTOPLAY true.
                if(audioCacheService != null) {
                    String uri = getCurrentUri();
                    audioCacheService.startDownload(uri, false, true, autoplayIntent);
                }
                else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(intent);
                }
                break;
            }
            case ITEM_ID_DOWNLOAD: {
                // "Download Only"
                if(audioCacheService != null) {
                    // Download only: the download is queued without the autostart flag, matching
                    // AUTOPLAY false in the intent path.
                    audioCacheService.queueDownload(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case ITEM_ID_CANCEL: {
                // "Cancel download"
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case ITEM_ID_DELETE: {
                // "Delete"
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            case ITEM_ID_PLAY: {
                playEpisode(playerType);
                break;
            }
            // Stream always uses STREAM mode, whatever play mode the preferences set.
            case ITEM_ID_STREAM: {
                // "Stream"
                playEpisode(PlayerType.STREAM);
                break;
            }
            case ITEM_ID_PAUSE: {
                // "Pause"
                if(isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            }
            case ITEM_ID_STOP: {
                // "Stop"
                if(isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Rewind seeks the service to zero and stores zero for the playlist's current item.
            // The seek bar is reset only if the service is on the track shown, since the service
            // may be playing another track of this playlist.
            case ITEM_ID_REWIND: {
                // "Rewind"
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        // Update cached item
                        if(playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if(currentItem != null) {
                                audioCacheService.setProgress(currentItem.url, 0);
                            }
                        }
                    }

                    if((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Reached only from the download-and-play, play and stream cases.
        getActivityTitleForAnalytics();
        return true;
    }
    //#endregion

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the episode menu and keeps references to the goto, download, cancel and delete
        // items for later visibility updates. The share item is set to show as an action or is
        // removed, as showShareItem decides.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // This overload also takes the inflater and a flag, and its result is returned to the
        // framework.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible when the service holds this playlist, its current track is known, and
        // that track differs from the one shown. Without a playlist or service it is hidden.
        if(gotoCurrentTrackItem != null) {
            if((playlist != null) && (audioService != null)) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible((isActive) && (currentTrack != -1) && (currentTrack != trackIndex));
            }
            else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateMenuItems, these items are also hidden when downloadEnabled is false.
        // Cancel here also covers queued downloads through isQueued.
        if(downloadEnabled && (audioCacheService != null) && (playlist != null)) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean hasCache = (!((item == null) || !item.isDownloadable())) && !audioCacheService.isCached(uri);
            if(downloadItem != null) {
                downloadItem.setVisible(hasCache && canDownload(uri));
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(hasCache && isQueued(uri));
            }
            if(deleteItem != null) {
                deleteItem.setVisible(!hasCache && audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            // Jumps to the playlist's current track. When there is none, or no playlist, a toast
            // explains why and the screen stays as it is.
            case R.id.goto_current_track: {
                int messageId = 0;
                if(playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if(currentTrack != -1) {
                        loadTrack(currentTrack);
                        return true;
                    }
                    else {
                        messageId = R.string.no_current_track;
                    }
                }
                else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.share: {
                // Builds the shared text from the title, optional artist, album and date in
                // parentheses, and the URL. For title T, artist A, album B and no date, the text
                // is "T (A, B) " followed by the URL. An unparsable date is left out. With no item
                // the name is empty.
                String name = getTitle().toString();
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if(audioItem != null) {
                        name = audioItem.title;

                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        boolean hasDate = ((date != null) && (date.length() > 0));
                        if(hasArtist || hasAlbum || hasDate) {
                            name = name + " (";
                            if(hasArtist) {
                                name += artist;
                                if(hasAlbum) {
                                    name += ", " + album;
                                }
                                if(hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if(parsedDate != null) {
                                        name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasAlbum) {
                                name += album;
                                if(hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if(parsedDate != null) {
                                        name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if(hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if(parsedDate != null) {
                                    name += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            name += ")";
                        }
                        name += " ";

                        name += audioItem.url;
                    }
                    else {
                        name = "";
                    }
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text;
                // the name is wrapped in the listening_to string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, name));
                startActivity(intent);
                return true;
            }
            case R.id.download: {
                // "Download Only"
                if(audioCacheService != null) {
                    audioCacheService.queueDownload(getCurrentUri(), false);
                }
                else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case R.id.cancel_download: {
                // "Cancel download"
                if(audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                // "Delete"
                if(audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentUri());
                }
                else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;
            }
            // Same behaviour as the context menu's rewind.
            case R.id.rewind: {
                // "Rewind"
                if(isPlaylistActive()) {
                    audioService.seekTo(0);
                    if(audioCacheService != null) {
                        // Update cached item
                        if(playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if(currentItem != null) {
                                audioCacheService.setProgress(currentItem.url, 0);
                            }
                        }
                    }

                    if((getSeekBar() != null) && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Stop is sent only when the service holds this playlist, so it cannot stop a
            // different playlist.
            case R.id.stop: {
                // "Stop"
                if(isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            }
            // Opens the preferences screen; onStart rereads the play mode on return.
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // finish is requested before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Restored in onCreate under the same "Track" key.
        state.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
        // Stops the blink before the activity goes, so the timer stops toggling the time view.
        stopBlinking();
        super.onDestroy();

    }

    //#region Ads
    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same placeholder used in onCreate.
        super.onDelayedAdLoad();

        LinearLayout placeHolder = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, placeHolder);
    }
    //#endregion

    //#region Intents
    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent becomes the activity's intent. The manager's playlist replaces ours only
        // when it exists, and a TRACK_INDEX other than -1 is loaded at once.
        if(intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast37469_PlaylistManager.getLoadedPlaylist();
            if(playlist != null) {
                this.playlist = playlist;
            }

            // Ensure the correct track is loaded
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if(trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }
    //#endregion

    //#region Toolbar
    @Override
    protected void setContentView() {
        // The episode layout contains the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * A swatch colour of -1 leaves the backgrounds untouched, but the tint is still applied; a
     * textColor of -1 makes applyTintColor use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        // Set fields for controls background
        if(defaultColor != -1) {
            // The same colour is used behind the controls and the episode header.
            toolbarColor = defaultColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout thumbnailBackground = (LinearLayout)findViewById(R.id.episode_header);
            if(thumbnailBackground != null) {
                thumbnailBackground.setBackgroundColor(toolbarColor);
            }
        }

        applyTintColor(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker with the "material" key.
        return reachabilityChecker.isReachable(this, "material");
    }
    //#endregion

    //#region Parent
    static private MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the activity_000_classes string array resource.
        String[] classNameArray = getResources().getStringArray(R.array.activity_000_classes);
        return classNameArray;
    }
    //#endregion
}
