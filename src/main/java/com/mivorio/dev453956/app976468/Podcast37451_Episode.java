/*
 * Shows one episode from a shared podcast playlist and drives its playback and offline caching. On
 * start it binds an audio playback service and an audio cache service, registers three local
 * broadcast receivers, and redraws the title, date, description, seek bar, status text and menus
 * through showTrack for the episode at trackIndex. Buttons, the context menu and the options menu
 * become direct calls on a bound service, or start-service intents when it is not bound. Service
 * broadcasts about playback state, position, track changes, downloads and cache status come back
 * through the receivers, which mostly act only when their URL equals the shown episode's URL.
 * onStop unbinds, unregisters and clears the cached views, so the service fields hold values only
 * between onStart and onStop.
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

import com.mivorio.dev453956.app976468.AudioService.PlaybackState;
import com.mivorio.dev453956.app976468.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single playlist entry. trackIndex selects the entry, and most helpers read
 * the episode through getCurrentFile, which resolves trackIndex to that entry's URL.
 */
public class Podcast37451_Episode extends MivorioActivity  {
    /**
     * Stays -1 until onCreate looks up the index for the podcast's list activity. showTrack passes
     * it to AnalyticsHelper.getActivityName.
     */
    int analyticsId = -1;

    /**
     * Shared by all instances. Gates the download entries in the context menu and the download,
     * cancel and delete option items in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One checker shared across instances. isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate. startLocalReceivers and onStop use it, so it must be set before the
     * first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Null until cacheServiceConnection connects and again after onStop. Every use either checks
     * for null or sits inside a branch that already did.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * cacheServiceStarted turns true as soon as the bind is requested, so a second onStart before
     * the connection arrives does not bind twice. Both flags reset in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;

    /**
     * Views looked up lazily the first time a setter needs them. statusText is cleared in onStop
     * so it is looked up again after the screen returns.
     */
    private TextView timeCurrentText, timeTotalText;
    private TextView statusText;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Either taken from Podcast37451_PlaylistManager or replaced by the audio service's own
     * instance when both describe the same playlist. A value of -1 in trackIndex means no episode
     * is shown yet.
     */
    private Playlist playlist;
    private int trackIndex = -1;

    /**
     * Flipped by the blink runnable on each tick. It decides whether the next tick shows or hides
     * the current-time text.
     */
    private boolean statusBlinkVisible;

    private boolean shareEnabled = true;

    /**
     * Starts as STREAM and is replaced in onStart by the user's default play mode. The play button
     * and the play context item pass it to playEpisode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks them first.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;

    /**
     * Returns the cached seek bar or looks it up. After onStop clears the field, the next call
     * finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Seek bar whose max is the track length in milliseconds (duration times 1000 in showTrack, or
     * the service duration in updateProgress). Its progress is the position sent to the audio
     * service and stored in the cache.
     */
    private SeekBar seekBar;

    /**
     * Prefers the cache service's status for the URL and falls back to stoppedState when the cache
     * reports NONE or is not bound. For example, an uncached URL with the Playing state yields
     * PLAYING, while a DOWNLOADED URL keeps DOWNLOADED.
     */
    private CacheState resolveCacheState(
            final String filename,
            final CacheState stoppedState) {
        CacheState status = CacheState.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }
        if (status == CacheState.NONE) {
            status = stoppedState;
        }

        return status;
    }

    /**
     * Created with the activity, so it posts to the main thread. The cache receiver uses it to
     * restore the status text a few seconds after a delete.
     */
    private final Handler handler = new Handler();

    /**
     * A tint of -1 means resolve the color from the toolbar theme. If that theme attribute
     * resolves to 0, the previous tintColor is kept. The result then colors both control icons
     * with SRC_IN, so only their shapes take the color, and the five header and time texts.
     */
    private void applyTint(int tintColor) {
        if (tintColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                tintColor = ThemeUtils.resolveColor(
                        ThemeUtils.resolveThemeValue(this, toolbarThemeResId));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        // Each lookup may return null when the controls layout lacks that view, so each one is
        // checked before it is tinted.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * Default tint used until applyTint resolves one from the theme or the toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * Held as fields so that setControlsVisible can swap these same instances onto the buttons
     * container whenever playback starts or stops.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Plays the shown episode in the preferred play mode, which is STREAM until onStart reads the
     * preference.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playEpisode(playerType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Sends a pause only when the shown episode is the one the audio service is on. See
     * pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * The bound audio service, or null before connection and after onStop. audioServiceStarted
     * marks a bind request in flight so that onStart and startAudioService do not issue another.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    private boolean audioServiceStarted;
    /**
     * Runs once binding completes and reconciles this screen's playlist with the service's
     * playlist. A shared playlist object keeps indices and state in step between the two.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service. If it yields null, the connection is
            // ignored and audioServiceBound stays false.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;

            // Draws the seek bar and controls first, using whatever playlist the screen holds
            // before reconciliation.
            updateProgress();

            // An empty service gets this playlist. A matching one replaces the local instance so
            // both share state. A different one is replaced only when it is not preparing, playing
            // or paused, so another playlist's active playback is left alone.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.state != PlaybackState.Preparing &&
                                servicePlaylist.state != PlaybackState.Playing &&
                                servicePlaylist.state != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Forces onPrepareOptionsMenu to run again, now that the service is known, so the
                // go-to-current-track item is recomputed.
                supportInvalidateOptionsMenu();

                // A paused current track keeps blinking
                if (audioService != null) {
                    // The blink starts only when the playlist's current index is the shown track
                    // and the service's current item matches that entry.
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex == trackIndex) {
                        PlaybackState serviceState = audioService.state;
                        if (serviceState == PlaybackState.Paused) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            if (audioItem != null) {
                                AudioItem serviceAudioItem = audioService.getCurrentItem();
                                if (audioItem.isSameAs(serviceAudioItem)) {
                                    startBlink();
                                }
                            }
                        }
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    Class thisActivityClass = Podcast37451_Episode.this.getClass();
                    String thisClassName = thisActivityClass.getName();
                    if (thisClassName.equals(servicePlaylist.ownerClassName) ||
                            thisClassName.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Always starts the service, so that it keeps running after unbinding. Binding is requested
     * only when not yet bound. When already bound, onServiceConnected will not fire again, so the
     * progress is refreshed here instead.
     */
    private void startAudioService(final Intent serviceIntent) {
        startService(serviceIntent);
        if (!audioServiceBound) {
            audioServiceStarted = true;
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    /**
     * A swatch value of -1 means no color was extracted, so the control bar and header keep their
     * background. The tint is applied either way; a title color of -1 makes applyTint fall back to
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(swatchTitleColor);
    }

    /**
     * Last swatch color applied to the control bar and episode header.
     */
    private int toolbarColor;

    /**
     * Adds the entry only when no item with that id exists yet, so repeated adds for the same id
     * leave a single entry.
     */
    private static void addMenuItem(final ContextMenu menu,
                                    final int itemId,
                                    final int stringResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(
                    Menu.NONE,
                    itemId,
                    Menu.NONE,
                    stringResourceId);
        }
    }

    /**
     * STOPPED and READY clear the text because the controls already show that state. Every other
     * state shows its own label, for example PAUSED or DOWNLOADED.
     */
    private void updateStatusText(final CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheState.STOPPED) ||
                    (status == CacheState.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Here visible means playing. With true, the play icon is GONE, the pause icon shows, and
     * tapping the buttons area pauses. With false it is the reverse, and a tap plays.
     */
    private void setControlsVisible(boolean visible) {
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
            buttonsView.setOnClickListener(visible ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless a playlist is held and trackIndex is valid in it. When bound, the
     * service first gets this playlist with auto-start on. The item then picks one of four paths:
     * local or asset, cached download, streaming by preference, or queueing a download. Live
     * streams and non-downloadable remote items get no play intent here.
     */
    private void playEpisode(final PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // The PLAY intent carries the track index, player type 2, and the seek bar
                    // position, so playback resumes where the bar shows.
                    Intent playTrackIntent = new Intent(
                            "com.mivorio.dev453956.app976468.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    playTrackIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.TRACK_INDEX",
                            trackIndex);
                    playTrackIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
                            2);
                    int seekToPosition = getSeekPosition();
                    playTrackIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.SEEK_TO",
                            seekToPosition);
                    // Records the start position in the cache so that reopening the episode
                    // restores the same point.
                    if (cacheService != null) {
                        cacheService.setProgress(
                                audioItem.url,
                                seekToPosition);
                    }

                    // The status is shown before the service starts, so it appears at once. Later
                    // STATE_CHANGED broadcasts refine it.
                    updateStatusText(CacheState.PLAYING);
                    startAudioService(playTrackIntent);
                } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
                    // Without the cache service the code cannot tell whether the file is cached,
                    // so it only warns the user.
                    if (cacheService == null) {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (cacheService.isCached(audioItem.url)) {
                        Intent playTrackIntent = new Intent(
                                "com.mivorio.dev453956.app976468.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        playTrackIntent.putExtra(
                                "com.mivorio.dev453956.app976468.extra.TRACK_INDEX",
                                trackIndex);
                        playTrackIntent.putExtra(
                                "com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
                                2);
                        int seekToPosition = getSeekPosition();
                        playTrackIntent.putExtra(
                                "com.mivorio.dev453956.app976468.extra.SEEK_TO",
                                seekToPosition);
                        cacheService.setProgress(
                                audioItem.url,
                                seekToPosition);
                        // A cached file normally shows PLAYING. If the service's current item is
                        // this URL and the service reports it is streaming, STREAMING is shown
                        // instead.
                        CacheState status = CacheState.PLAYING;
                        if (audioService != null) {
                            AudioItem currentAudioItem = audioService.getCurrentItem();
                            if (isCurrentFile(currentAudioItem.url)) {
                                if (audioService.isStreaming()) {
                                    status = CacheState.STREAMING;
                                }
                            }
                        }
                        updateStatusText(status);
                        startAudioService(playTrackIntent);
                    } else if (playerType == PlayerType.STREAM) {
                        Intent playTrackIntent = new Intent(
                                "com.mivorio.dev453956.app976468.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class);
                        playTrackIntent.putExtra(
                                "com.mivorio.dev453956.app976468.extra.TRACK_INDEX",
                                trackIndex);
                        playTrackIntent.putExtra(
                                "com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
                                2);
                        int seekToPosition = getSeekPosition();
                        playTrackIntent.putExtra(
                                "com.mivorio.dev453956.app976468.extra.SEEK_TO",
                                seekToPosition);
                        cacheService.setProgress(
                                audioItem.url,
                                seekToPosition);

                        // The reverse of the cached case: STREAMING by default, or PLAYING if the
                        // service, already on this URL, reports it plays from the cache.
                        CacheState status = CacheState.STREAMING;
                        if (audioService != null) {
                            AudioItem currentAudioItem = audioService.getCurrentItem();
                            if (isCurrentFile(currentAudioItem.url)) {
                                if (audioService.isPlayingFromCache()) {
                                    status = CacheState.PLAYING;
                                }
                            }
                        }
                        updateStatusText(status);
                        startAudioService(playTrackIntent);
                    } else if (isDownloadable(audioItem.url)) {
                        String from = audioItem.url;
                        if ((from != null) && (from.length() > 0)) {
                            if (StorageUtils.isExternalStorageAvailable()) {
                                cacheService.setProgress(
                                        audioItem.url,
                                        getSeekPosition());
                                // A false result means the cache service refused the download, and
                                // the user is told with a toast.
                                boolean res = cacheService.queueDownload(from, true);
                                if (!res) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_download,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, and false when the
     * cache is not bound. For example, ERROR or CANCELLED returns true, so a failed download can
     * be started again.
     */
    private boolean isDownloadable(String path) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(path);
        if ((status != CacheState.QUEUED) &&
                (status != CacheState.DOWNLOADING) &&
                (status != CacheState.DOWNLOADED) &&
                (status != CacheState.PLAYING)) {
            return true;
        }

        return false;
    }

    /**
     * Indices with no playlist item are ignored, leaving trackIndex and the view unchanged.
     * trackIndex is set before anything else because getCurrentFile and the status helpers read
     * it.
     */
    private void showTrack(final int newTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);
            if (audioItem != null) {
                trackIndex = newTrackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String episodeDate = "";
                // A parsable date becomes an abbreviated span relative to now with minute
                // resolution. A string DateParser cannot parse is shown raw, and a null or empty
                // date hides the date line.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date date = DateParser.parse(audioItem.date);
                    Date now = new Date();
                    if (date != null) {
                        episodeDate = DateUtils.getRelativeTimeSpanString(
                                date.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        episodeDate = audioItem.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                // The position text is one-based. Shown index 0 in a 12-item playlist passes 1 and
                // 12 to the x_of_y string.
                textView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    String trackText = getString(
                            R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((episodeDate != null) && (episodeDate.length() > 0)) {
                    if (textView != null) {
                        textView.setText(episodeDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Only null is replaced by the no-description string. An empty description is set
                // as it is.
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    textView.setText(description);
                }

                textView = (TextView) findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // The artist is fixed for this podcast and empty
                String value = "";
                if ((value != null) && (value.length() > 0)) {
                    if (textView != null)
                        textView.setVisibility(View.VISIBLE);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(value);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // The status text comes from the cache first. The download bar stays only while
                // this URL is downloading, so a bar left from another episode disappears.
                updateCacheStatus(audioItem.url);
                CacheState status = CacheState.NONE;
                if (cacheService != null) {
                    status = cacheService.getStatus(audioItem.url);
                }
                if (status != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration is in seconds and the seek bar max in milliseconds: 125 seconds gives a
                // max of 125000. A zero duration leaves the previous max and total text in place.
                if (audioItem.duration > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.duration));
                    if (getSeekBar() != null) {
                        getSeekBar().setMax(audioItem.duration * 1000);
                    }
                }
                // After the max, so that a saved position beyond the old max is not cut to it.
                restoreSavedProgress(audioItem.url);

                // Both menu updates depend on trackIndex and the cache status just read, so they
                // run after them.
                updateGotoTrackItem();
                updateMenuItems();

                // Controls and status follow the service only when the shown track is the one it
                // is on. Otherwise playbackState is null, no branch runs, and the cache status set
                // above stays.
                if (audioService != null) {
                    setControlsVisible(audioService.isPlaying() && isCurrentTrackActive());
                    PlaybackState playbackState = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
                    if (playbackState == PlaybackState.Playing) {
                        updateProgress();
                        stopBlink();
                        updateStatusText(resolveCacheState(
                                getCurrentFile(),
                                CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheState(
                                getCurrentFile(),
                                CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Only remote items that are not cached need buffering
                                if (item.isDownloadable() &&
                                        (cacheService == null || !cacheService.isCached(item.url))) {
                                    // Buffering text replaces the status only while the service
                                    // prepares an uncached remote item. Cached and local items
                                    // keep their status.
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (")
                        .append(AnalyticsHelper.getActivityName(this, analyticsId))
                        .append(")");
            }
        }
    }

    /**
     * The go-to-current-track item is shown when the service is bound, an episode is shown, this
     * playlist is the service's, and the playlist's current index differs from the shown track.
     * The menu is invalidated only when the visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean gotoTrackItemWasVisible = gotoTrackItem.isVisible();
            boolean gotoTrackItemVisible = false;
            if (audioService != null) {
                if (trackIndex != -1) {
                    if (isPlaylistActive()) {
                        if (playlist == null || playlist.getCurrentIndex() != trackIndex) {
                            gotoTrackItemVisible = true;
                        }
                    }
                }
            }
            if (gotoTrackItemWasVisible != gotoTrackItemVisible) {
                gotoTrackItem.setVisible(gotoTrackItemVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * True when this screen's playlist is the one loaded in the bound audio service, as judged by
     * isSamePlaylist.
     */
    private boolean isPlaylistActive() {
        return (((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()))));
    }

    /**
     * isDownloadableStream means a downloadable item not yet cached. Download shows when the
     * status also permits a new download, cancel shows while DOWNLOADING, and delete shows for a
     * cached file. For example, an uncached DOWNLOADING item hides download and delete and shows
     * cancel. The menu is invalidated once at the end, and only if something changed.
     */
    private void updateMenuItems() {
        boolean invalidateOptionsMenu = false;

        if ((cacheService != null) && (playlist != null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadableStream =
                    item != null && item.isDownloadable() && !cacheService.isCached(file);

            if (downloadItem != null) {
                boolean downloadItemWasVisible = downloadItem.isVisible();
                boolean downloadItemVisible = (isDownloadableStream &&
                        isDownloadable(file));
                if (downloadItemWasVisible != downloadItemVisible) {
                    downloadItem.setVisible(downloadItemVisible);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean cancelDownloadItemWasVisible = cancelDownloadItem.isVisible();
                boolean cancelDownloadItemVisible = (isDownloadableStream &&
                        (cacheService != null)
                        && (cacheService.getStatus(file) == CacheState.DOWNLOADING));
                if (cancelDownloadItemWasVisible != cancelDownloadItemVisible) {
                    cancelDownloadItem.setVisible(cancelDownloadItemVisible);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean deleteItemWasVisible = deleteItem.isVisible();
                boolean deleteItemVisible = (!isDownloadableStream &&
                        cacheService.isCached(getCurrentFile()));
                if (deleteItemWasVisible != deleteItemVisible) {
                    deleteItem.setVisible(deleteItemVisible);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidateOptionsMenu = true;
                }
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * True while the URL is QUEUED or DOWNLOADING. The options menu uses this for cancel, so
     * cancel also shows for a queued file there, while updateMenuItems checks only DOWNLOADING.
     */
    private boolean isDownloading(String path) {
        if (cacheService == null) {
            return false;
        }

        CacheState status = cacheService.getStatus(path);
        if ((status == CacheState.QUEUED) ||
                (status == CacheState.DOWNLOADING)) {
            return true;
        }

        return false;
    }

    /**
     * Narrower than isPlaylistActive: the service must also be positioned on the shown track
     * index.
     */
    private boolean isCurrentTrackActive() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Uses the field directly, so it does nothing to the bar once onStop has cleared it and before
     * updateProgress looks it up again. The time text is still reset.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Null or empty never matches. That keeps an empty getCurrentFile result from matching a
     * broadcast with a blank file extra.
     */
    private boolean isCurrentFile(final String newFile) {
        if (newFile != null && newFile.length() > 0) {
            String currentFile = getCurrentFile();
            if (newFile.equals(currentFile)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an empty string when no playlist or item is available, so URL comparisons in the
     * receivers simply fail.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.url;
            }
        }
        return "";
    }

    /**
     * Pauses only when the service is on the shown track of this playlist. The cache is marked
     * PAUSED before the PAUSE intent goes out, so status checks made in between already see it.
     */
    private void pausePlayback() {
        if ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        (audioService.currentTrackIndex == trackIndex))) {
            if (cacheService != null) {
                cacheService.setStatus(
                        getCurrentFile(),
                        CacheState.PAUSED);
            }

            Intent playbackIntent = new Intent(
                    "com.mivorio.dev453956.app976468.audio.action.PAUSE",
                    null,
                    getApplicationContext(),
                    AudioService.class);
            startService(playbackIntent);
        }
    }

    /**
     * Sets free text, such as a buffering or error message, bypassing the state labels of
     * updateStatusText.
     */
    private void setStatusText(final String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Returns the bar's progress in its millisecond units, or 0 when no bar is found.
     */
    private int getSeekPosition() {
        int seekTo = 0;

        if (getSeekBar() != null) {
            seekTo = getSeekBar().getProgress();
        }

        return seekTo;
    }

    /**
     * Handles cache-service broadcasts. Apart from LOADED, each branch compares the broadcast's
     * URL to the shown episode and ignores other episodes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED refers to a cache file. Only the shared file and the podcast file loaded by
            // the connection trigger a menu refresh, since loading may change which URLs count as
            // cached.
            if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename =
                        intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
                if ((filename != null) && (
                        filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast37451_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri =
                        intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        hideDownloadProgress();

                        updateMenuItems();

                        updateStatusText(CacheState.DOWNLOADED);

                        if (fromUri != null) {
                            if (cacheService != null && playlist != null) {
                                // A position of -1 means the audio service is not on this track.
                                // Then only the DOWNLOADED status is stored, without a position.
                                int position = -1;
                                if (isCurrentTrackActive()) {
                                    position = audioService.getPosition();
                                }
                                if (position != -1) {
                                    cacheService.setProgressStatus(
                                            fromUri,
                                            position,
                                            CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(
                                            fromUri,
                                            CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(
                                    (new Runnable() {
                                        @Override
                                        public void run() {
                                            if (audioService != null) {
                                                if (audioService.isPlaying()) {
                                                    updateStatusText(CacheState.PLAYING);
                                                } else if (audioService.isPaused()) {
                                                    updateStatusText(CacheState.PAUSED);
                                                } else if (cacheService != null) {
                                                    updateStatusText(cacheService.getStatus(getCurrentFile()));
                                                }
                                            } else if (cacheService != null) {
                                                updateStatusText(cacheService.getStatus(getCurrentFile()));
                                            }
                                            updateMenuItems();
                                        }
                                    }),
                                    4500L);
                        }

                        Toast.makeText(
                                Podcast37451_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        final String errorMessage =
                                intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(
                                    context.getString(
                                            R.string.error_message,
                                            errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATUS");
                        if (statusName != null) {
                            CacheState status = CacheState.valueOf(statusName);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles audio-service broadcasts: playback state, position, now-playing text, track change
     * and error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast from another player type, with no playlist or item, or about an item
            // other than the shown track resets the screen to idle. For example, with the
            // playlist's current index at 3 and the shown trackIndex at 1, the seek bar resets,
            // the play icon shows and the blink stops.
            if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");
                if (playerType != 2 ||
                        (playlist == null || currentItem == null ||
                                (playlist.getCurrentIndex() != trackIndex ||
                                        !currentItem.isSameAs(playlist.getCurrentItem())))) {
                    resetSeekBar();
                    setControlsVisible(false);
                    stopBlink();
                } else {
                    // Enum valueOf throws on a null or unknown state name, so the STATE extra must
                    // be present on matching broadcasts.
                    PlaybackState playbackState = PlaybackState.valueOf(stateName);
                    boolean controlsVisible = playbackState == PlaybackState.Playing;
                    setControlsVisible(controlsVisible);
                    if (playbackState == PlaybackState.Playing) {
                        updateProgress();
                        stopBlink();
                        updateStatusText(resolveCacheState(
                                getCurrentFile(),
                                CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlink();
                        updateStatusText(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheState(
                                getCurrentFile(),
                                CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                // Only remote items that are not cached need buffering
                                if (item.isDownloadable() &&
                                        (cacheService == null || !cacheService.isCached(item.url))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The go-to-current-track item is refreshed only when playback reaches
                    // Playing.
                    if (PlaybackState.valueOf(stateName) == PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
                String fromFile = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
                if (isCurrentFile(fromFile)) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        getSeekBar().setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPos));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(fromFile, seekPos);
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown here
            } else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
                // A missing extra yields -1. The screen follows a track change only while its
                // playlist is the one playing and the index differs from the shown one.
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while bound, because without a service they
                // cannot belong to this screen's session.
                if (audioService != null) {
                    updateStatusText(CacheState.ERROR);
                }
            }
        }
    }

    // Toggles the current time text on each tick
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    // Does nothing until timeCurrentText has been looked up. Each tick applies the
                    // flag and then flips it, so the time text alternates between visible and
                    // invisible.
                    if (timeCurrentText != null) {
                        timeCurrentText.setVisibility(statusBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        statusBlinkVisible = !statusBlinkVisible;
                    }
                }
            });

    /**
     * Used for the paused state. Blink timing is set inside BlinkTimer.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only when the time text exists and forces the text visible, so a blink
     * stopped mid-cycle cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (timeCurrentText != null) {
                blinkTimer.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the bar from the service once per second while it plays. It stops rescheduling
     * when paused or stopped, or when seekBar is null after onStop; updateProgress starts it
     * again. Positions are applied only for the shown track of this playlist.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() ||
                        audioService.isPaused()) {
                    boolean isPlaylistActive =
                            ((playlist != null) &&
                                    (playlist.isSamePlaylist(audioService.getPlaylist())));
                    if ((isPlaylistActive) &&
                            (audioService.currentTrackIndex == trackIndex)) {
                        int currentPosition = audioService.getPosition();
                        // A zero or negative position is shown as the start of the track.
                        if (currentPosition > 0) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Always looks the seek bar up again, then takes the max, position and total time from the
     * service when it is prepared on the shown track. Otherwise it shows the position saved in the
     * cache. The seek listener is attached on each call, and the play and pause icons are set to
     * match.
     */
    private void updateProgress() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (getSeekBar() != null && audioService != null) {
            boolean isPlaylistActive = (
                    ((playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())))
            );
            boolean isCurrentTrackIndex = isPlaylistActive &&
                    (audioService.currentTrackIndex == trackIndex);
            if (audioService.isPrepared() && isCurrentTrackIndex) {
                // The service duration replaces the max set from the item's metadata in showTrack.
                getSeekBar().setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    getSeekBar().setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                } else {
                    getSeekBar().setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Starts the once-per-second progressUpdater loop only while playing.
                if (audioService.isPlaying()) {
                    getSeekBar().postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int progress = cacheService.getProgress(item.url);
                    if (progress > 0) {
                        getSeekBar().setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    } else {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    getSeekBar().setProgress(0);
                }
            }

            getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. The service seeks only when it is on this track;
                    // otherwise the new position is just stored in the cache, and playEpisode
                    // later sends it as the start point.
                    if (fromUser && audioService != null) {
                        if (((playlist != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist()))) &&
                                (audioService.currentTrackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));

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

            setControlsVisible((audioService.isPlaying()) &&
                    (isPlaylistActive &&
                            (audioService.currentTrackIndex == trackIndex)));
        }
    }

    /**
     * Lazily finds the current-time text. The blink runnable and stopBlink depend on this field
     * being filled here.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    }

    /**
     * No-op without the cache service, so the status text keeps its previous content.
     */
    private void updateCacheStatus(final String filename) {
        if (cacheService != null) {
            CacheState status = cacheService.getStatus(filename);
            updateStatusText(status);
        }
    }

    /**
     * Despite the name, the stored value is whatever setProgress recorded, which is in the seek
     * bar's millisecond units. Zero or missing progress leaves the bar untouched.
     */
    private void restoreSavedProgress(final String filename) {
        if (cacheService != null) {
            int progressInSeconds = cacheService.getProgress(filename);
            if (progressInSeconds > 0) {
                if (getSeekBar() != null) {
                    getSeekBar().setProgress(progressInSeconds);
                    setCurrentTimeText(TimeFormatter.formatTime(progressInSeconds));
                }
            }
        }
    }

    /**
     * Lazily finds the download bar and hides it. The PROGRESS handler shows it again on the next
     * update.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * On connection the cache selects its shared file and merges in this podcast's file. It then
     * shows the shown episode's status, restores saved progress only when the service is not
     * playing that episode (so a live position is not overwritten), and refreshes the menus.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // Set even when the reference resolves to null, which also makes onStop unbind.
            cacheServiceBound = true;

            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndLoad("Podcast37451_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.url);
                        if (audioService == null || !(
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                        audioService.currentTrackIndex == trackIndex)) {
                            // No active playback for current item, restore saved progress
                            restoreSavedProgress(audioItem.url);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Handles downloader broadcasts for the shown URL: progress, cancellation and error.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        long bytesDownloaded = intent.getLongExtra(
                                "com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES",
                                0L);
                        long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev453956.app976468.extra.TOTAL_BYTES",
                                0L);

                        // With a known total, the status shows downloaded and total sizes and the
                        // bar is updated. A total of 0 means unknown, so only the downloaded size
                        // is shown.
                        if (totalBytes > 0) {
                            setStatusText(
                                    TimeFormatter.formatDownloadProgress(
                                            context,
                                            bytesDownloaded,
                                            totalBytes,
                                            context.getString(R.string.downloading_x_of_y_bytesize)));

                            // ProgressBar takes ints while byte counts are longs. Both counts go
                            // through the same toProgressUnits call so that max and progress share
                            // units.
                            int progressInSeconds =
                                    TimeFormatter.toProgressUnits(bytesDownloaded);
                            int totalInSeconds =
                                    TimeFormatter.toProgressUnits(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                // The max is set before the progress so the progress is not
                                // clamped to an old max. If the two conversions return 40 and 100,
                                // the bar shows 40 of 100 and stays visible; once they are equal
                                // the bar hides.
                                downloadProgress.setMax(totalInSeconds);
                                downloadProgress.setProgress(progressInSeconds);
                                downloadProgress.setVisibility(
                                        progressInSeconds < totalInSeconds ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            setStatusText(TimeFormatter.formatBytes(context, bytesDownloaded,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateStatusText(CacheState.CANCELLED);

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (fromUri.equals(getCurrentFile())) {
                        final String errorMessage =
                                intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            setStatusText(
                                    context.getString(
                                            R.string.error_message,
                                            errorMessage));
                        } else {
                            updateStatusText(CacheState.ERROR);
                        }

                        hideDownloadProgress();

                        updateMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each receiver is created and registered only when its field is null, so a repeated onStart
     * without onStop does not register twice. onStop unregisters them and clears the fields.
     */
    private void startLocalReceivers() {
        IntentFilter filter;
        // Local receivers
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

        if (cacheServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }
    }

    /**
     * Fixed type and title reported to analytics by the base activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37451_activity_title);
    }

    /**
     * The ids 11 to 19 match those added in onCreateContextMenu. Each handled id returns true; any
     * other id goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:                           // download_and_play
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A new request code per pending intent keeps it distinct from earlier
                        // ones, since PendingIntents with equal request codes and intents are
                        // reused. The intent plays this playlist at the shown track when the
                        // download is ready.
                        int pendingIntentId = RequestCodes.next();
                        PendingIntent playWhenReadyIntent =
                                Podcast37451.createPlayIntent(
                                        this,
                                        playlist,
                                        trackIndex,
                                        audioItem.title,
                                        pendingIntentId);

                        // Calls the bound cache service directly. Otherwise a DOWNLOAD intent with
                        // the autoplay extras asks the service to start and do the same.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true,
                                    playWhenReadyIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev453956.app976468.extra.FROM_URI",
                                    getCurrentFile());
                            downloadIntent.putExtra(
                                    "com.mivorio.dev453956.app976468.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT",
                                    playWhenReadyIntent);
                            startService(downloadIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
            }
            return true;

            // Plain download with autoplay off, by direct call or by a DOWNLOAD intent when
            // unbound.
            case 12:            // download
                if (cacheService != null) {
                    cacheService.queueDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.FROM_URI",
                            getCurrentFile());
                    downloadIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                }
                return true;

            // Cancelling needs the bound service. Without it the item is consumed with no effect.
            case 13:                             // cancel_download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Streams regardless of the play-mode preference.
            case 14: {          // stream
                playEpisode(PlayerType.STREAM);
            }
            getActivityTitleForAnalytics();
            return true;

            // Plays using the preferred play mode.
            case 15: {          // play
                playEpisode(playerType);
            }
            getActivityTitleForAnalytics();
            return true;

            case 16:                            // pause
            {
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
            }
            return true;

            // Stops the service only when it holds this playlist, whichever track it is on.
            case 17:                            // stop
            {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent(
                            "com.mivorio.dev453956.app976468.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class);
                    startService(stopIntent);
                }
            }
            return true;

            // The service seeks its current track to 0. The saved progress is cleared for the
            // playlist's current item, which may differ from the shown one. The seek bar resets
            // only when the shown track is the active one.
            case 18:                            // rewind
            {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(
                                    currentItem.url,
                                    0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
            }
            return true;

            // Deletes the cached file, directly or by a DELETE intent when unbound. The DELETED
            // broadcast then updates status and menus.
            case 19:                            // delete
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent =
                            new Intent(
                                    "com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
                    startService(deleteIntent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The header title is set whenever a menu is given. Without the cache service or a playlist
     * nothing else is added. A non-downloadable or cached item gets play, pause and stop; an
     * uncached downloadable one gets download, cancel, stream, pause and stop. Rewind and delete
     * are then added by their own checks.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item == null || !item.isDownloadable() ||
                cacheService.isCached(getCurrentFile())) {
            if (audioService == null) {
                if (!isCurrentTrackActive() ||
                        !audioService.isPlaying()) {
                    Podcast37451_Episode.addMenuItem(menu, 15 /* play */, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackActive() ||
                        !audioService.isPlaying()) {
                    Podcast37451_Episode.addMenuItem(menu, 15 /* play */, R.string.audio_context_menu_play);
                }
                // Pause and stop need the service on the shown track, and stop appears for playing
                // or paused.
                if (isCurrentTrackActive() &&
                        audioService.isPlaying()) {
                    Podcast37451_Episode.addMenuItem(menu, 16 /* pause */, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    Podcast37451_Episode.addMenuItem(menu, 17 /* stop */, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // Both download entries need downloads enabled and a status that permits starting one.
            if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                Podcast37451_Episode.addMenuItem(menu, 11 /* download_and_play */, R.string.audio_context_menu_download_and_play);
                Podcast37451_Episode.addMenuItem(menu, 12 /* download */, R.string.audio_context_menu_download);
            }
            if (isDownloading(getCurrentFile())) {
                Podcast37451_Episode.addMenuItem(menu, 13 /* cancel_download */, R.string.audio_context_menu_cancel_download);
            }
            String file = getCurrentFile();
            boolean isStreamable = false;
            if (cacheService != null) {
                CacheState status = cacheService.getStatus(file);
                // Stream is offered unless the file is already streaming, downloading, downloaded,
                // playing or paused. A QUEUED file therefore offers stream next to cancel.
                isStreamable = (status != CacheState.STREAMING) &&
                        (status != CacheState.DOWNLOADING) &&
                        (status != CacheState.DOWNLOADED) &&
                        (status != CacheState.PLAYING) &&
                        (status != CacheState.PAUSED);
            }
            if (isStreamable) {
                Podcast37451_Episode.addMenuItem(menu, 14 /* stream */, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackActive() &&
                    audioService.isPlaying()) {
                Podcast37451_Episode.addMenuItem(menu, 16 /* pause */, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                Podcast37451_Episode.addMenuItem(menu, 17 /* stop */, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears once the bar has moved past 0.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                Podcast37451_Episode.addMenuItem(menu, 18 /* rewind */, R.string.audio_context_menu_rewind);
            }
        }
        // Delete appears for any cached file, whichever branch ran above.
        if (cacheService.isCached(getCurrentFile())) {
            Podcast37451_Episode.addMenuItem(menu, 19 /* delete */, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Stores the cache and go-to-track items for later visibility updates. With sharing on, the
     * share item stays on the toolbar with the share icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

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

    /**
     * Handles options items. The cache items mirror the context menu's download, delete and cancel
     * paths, and unhandled ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Builds text such as "Title (artist, album, date) url". Missing parts are skipped and
            // a date DateParser cannot parse is dropped. For example, title "Ep 5", artist "Host"
            // and no album or date give "Ep 5 (Host) url". Without a playlist the activity title
            // is shared.
            case R.id.share: {
                String recommendedAppName = getTitle().toString();
                String serviceValue = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String recommendedEpisodeName = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = recommendedEpisodeName + " (";
                            if (hasArtist) {
                                details += artist;
                                if (hasAlbum) {
                                    details += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                details += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        details += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        d.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    details += DateUtils.formatDateTime(
                                            this,
                                            d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            recommendedEpisodeName = details + ")";
                        }

                        serviceValue = recommendedEpisodeName + " " + audioItem.url;
                    }

                    // With a playlist but no item at trackIndex, serviceValue was never filled, so
                    // the shared text gets an empty argument.
                    recommendedAppName = serviceValue;
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, recommendedAppName));
                startActivity(sendIntent);

                return true;
            }

            case R.id.download:
                if (cacheService != null) {
                    cacheService.queueDownload(getCurrentFile(), false);
                } else {
                    Intent downloadIntent = new Intent(
                            "com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.FROM_URI",
                            getCurrentFile());
                    downloadIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.AUTOPLAY",
                            false);
                    startService(downloadIntent);
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFile());
                } else {
                    Intent deleteIntent = new Intent(
                            "com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    deleteIntent.putExtra(
                            "com.mivorio.dev453956.app976468.extra.FROM_URI",
                            getCurrentFile());
                    startService(deleteIntent);
                }

                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Same stop rule as the context menu: only while this playlist is loaded in the
            // service.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent =
                            new Intent(
                                    "com.mivorio.dev453956.app976468.audio.action.STOP",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class);
                    startService(stopIntent);
                }
                return true;

            // Same as the rewind context item: the service's current track goes to 0, and the bar
            // resets only when it is the shown track.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setProgress(
                                    currentItem.url,
                                    0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        getSeekBar().setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;
            }

            // Jumps to the playlist's current track. A current index of -1 toasts that there is no
            // current track, and a missing playlist toasts an error.
            case R.id.goto_current_track: {
                int messageId;
                if (playlist != null) {
                    int playlistTrackIndex = playlist.getCurrentIndex();
                    if (playlistTrackIndex != -1) {
                        showTrack(playlistTrackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(
                        this,
                        messageId,
                        Toast.LENGTH_LONG)
                        .show();

                return true;
            }

            // The default play mode changed there is read again in the next onStart.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the control stub, wires the play and pause buttons and the buttons area for taps
     * and long-press context menus, and resolves the analytics index. It then restores the track
     * index, loads the banner and tints from the theme. The playlist itself is fetched in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37451_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // Passing -1, which is View.NO_ID, leaves the inflated root with the id from its own
            // layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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

        if (analyticsId == -1) {
            analyticsId = AnalyticsHelper.getActivityIndex(
                    this,
                    "com.mivorio.dev453956.app976468.Podcast37451");
        }

        // The saved index is restored here. onStart shows it once the playlist has been fetched,
        // because trackIndex is then no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast37451_PlaylistManager.getCurrentPlaylist();
                    showTrack(newTrackIndex);
                }
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Applies the theme tint now. onToolbarSwatchReady may later replace it with a swatch
        // color.
        applyTint(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, contentAdLayout);

    }

    /**
     * setIntent lets later getIntent calls see the new extras. The playlist is replaced only when
     * the manager returns one, and the view changes only for a real track index.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast37451_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stops the blink timer so it does not keep ticking against views of a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    /**
     * Saved under "Track" and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(
                "Track",
                trackIndex);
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
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every managed item whenever the menu is prepared. Go-to-track also requires a
     * current index other than -1, and the cache items also require downloads to be enabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActive &&
                        playlistTrackIndex != -1 &&
                        playlistTrackIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            // Same classification as updateMenuItems, except that cancel uses isDownloading and so
            // also shows for a QUEUED file.
            boolean isDownloadableStream =
                    item != null && item.isDownloadable() && !cacheService.isCached(file);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadableStream && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadableStream && isDownloading(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!isDownloadableStream && cacheService.isCached(getCurrentFile()));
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

    /**
     * Order matters: fetch the playlist, show the track, read the play mode, bind both services,
     * register receivers, then draw progress. Views and the playlist must exist before the
     * connections' callbacks use them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast37451_PlaylistManager.getCurrentPlaylist();
        }

        int newTrackIndex;
        if (playlist != null) {
            // A restored or earlier index wins over the intent's TRACK_INDEX extra, which is read
            // only while trackIndex is -1.
            if (trackIndex != -1) {
                newTrackIndex = trackIndex;
                showTrack(newTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, and BIND_AUTO_CREATE creates it if needed.
        // startAudioService starts it explicitly when playback begins.
        if (!audioServiceBound && !audioServiceStarted) {
            audioServiceStarted = true;
            Intent audioServiceIntent =
                    new Intent(
                            "com.mivorio.dev453956.app976468.audio.action.START",
                            null,
                            getApplicationContext(),
                            AudioService.class);
            audioServiceIntent.putExtra(
                    "com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
                    2);
            bindService(
                    audioServiceIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it outlives this screen's binding while
        // downloads run.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;
            Intent cacheServiceIntent =
                    new Intent(
                            "com.mivorio.dev453956.app976468.AudioCache.action.START",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(
                    cacheServiceIntent,
                    cacheServiceConnection,
                    Context.BIND_AUTO_CREATE |
                            Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndLoad("Podcast37451_cache.dat");
            }
        }

        startLocalReceivers();

        updateProgress();
    }

    /**
     * Saves the cache before unbinding, while cacheService still holds the bound service. The
     * flags are reset so the next onStart binds again, the receivers are dropped, and clearing
     * seekBar ends the progressUpdater loop.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * Finishes this screen explicitly before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
