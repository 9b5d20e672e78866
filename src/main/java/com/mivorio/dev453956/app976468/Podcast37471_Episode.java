/*
 * Shows one podcast episode from a playlist with play and pause controls, a seek bar, time and
 * status texts, and menus to download, cancel, delete or share it. In onStart it binds an audio
 * playback service and an audio cache service, and onStop unbinds both. Both services arrive later
 * through ServiceConnection callbacks, so most methods check them for null before use. Three local
 * broadcast receivers feed playback, position, track, download and cache events into the screen.
 * showTrack is the main refresh, and the shared playlist and trackIndex fields decide which URL
 * every lookup through getCurrentFile targets.
 */
package com.mivorio.dev453956.app976468;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.mivorio.dev453956.app976468.MivorioActivity.ParentChecker;
import com.mivorio.dev453956.app976468.CacheItem.CacheState;

import java.util.Date;

/**
 * The screen state is spread over many fields: views found lazily, binding flags for each service,
 * menu item references taken in onCreateOptionsMenu, and the playlist and trackIndex that pick the
 * shown episode.
 */
public class Podcast37471_Episode extends MivorioActivity {

	private SeekBar seekBar;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;

	/**
	 * Set just before bindService so onStart does not bind twice while a connection is pending; it
	 * is cleared only in onStop.
	 */
	private boolean audioServiceBinding;
	private boolean audioServiceBound;
	private boolean blinkVisible;
	/**
	 * Stays -1 until onCreate resolves it through AnalyticsHelper; showTrack reads it to build an
	 * activity name.
	 */
	int analyticsId = -1;
	private TextView statusText;
	private TextView timeCurrent;
	private TextView timeTotal;
	private boolean cacheBinding;
	private boolean cacheBound;
	private Playlist playlist;
	/**
	 * -1 means no episode is shown. showTrack sets it only after the playlist returns an item for
	 * the index, and onCreate restores it from the "Track" key of the saved state.
	 */
	private int trackIndex = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * True here, so onCreateOptionsMenu keeps the share item and pins it to the toolbar instead of
	 * removing it.
	 */
	private boolean showShare = true;
    private int toolbarColor;
    /**
     * Starts as STREAM and is replaced in onStart by the default play mode from
     * PodcastPreferences; the play button and the context "play" entry pass it to playTrack.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Posts the delayed status restore after a delete; it is created with the activity, so its
	 * runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the current time text and flips blinkVisible, so the time flashes
	 * while playback is paused; it does nothing until timeCurrent has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starting tint; applyTint overwrites it with the theme color or the toolbar text color.
	 */
	private int tintColor = -536870913;

    private PlayListener playListener = new PlayListener();

    /**
     * Looks the seek bar up once and caches it; onStop clears the field, so after a restart the
     * view is found again.
     */
    private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's view wins unless it has nothing to say. Example: if the service reports
	 * DOWNLOADED for the file, that is returned; if it reports NONE or is not bound, the given
	 * fallback such as PLAYING is returned.
	 */
	private CacheState resolveCacheState(String file, CacheState fallback) {
		CacheState state = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
		if (state != CacheState.NONE) return state;
		return fallback;
	}

	/**
	 * For white, the tint comes from the toolbar theme attribute; if that attribute resolves to 0,
	 * the previous tintColor is kept. Any other color is used as is. The icons get an SRC_IN
	 * filter, so only their shape keeps alpha and takes the tint, and the five texts get the same
	 * color.
	 */
	private void applyTint(int color) {
		if (color == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tintColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
			}
		}
		else {
			tintColor = color;
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(tintColor);
		}
		TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(tintColor);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(tintColor);
		}
		TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(tintColor);
		}
		TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(tintColor);
		}
	}

	/**
	 * The service is started so it keeps running after this screen unbinds. It is bound only when
	 * no binding exists yet; when already bound, onServiceConnected will not fire again, so the
	 * seek bar is refreshed here.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Skips ids already present, so calling this twice for one menu adds no duplicate; each entry
	 * is added in group 0 with order 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int message) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, message);
		}
	}

	/**
	 * STOPPED and READY clear the status text instead of showing a label, so an idle episode shows
	 * no status line.
	 */
	private void setStatusState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

    /**
     * Decides how to play the shown track, checked in this order: asset or local file plays
     * directly; live streams or non-downloadable items do nothing; no cache service shows a toast; a
     * cached file plays; STREAM mode streams; anything else queues a download. Every play path
     * sends the seek bar position as SEEK_TO and stores it as the item's saved progress.
     */
    private void playTrack(PlayerType playerType) {
		// Nothing happens without a playlist or with an index the playlist rejects, including the
		// -1 of no shown track.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		// The playlist and player type go to the bound service before the PLAY intent is sent, so
		// the TRACK_INDEX extra refers to this playlist; type 2 is the same value the
		// STATE_CHANGED receiver checks.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;
		if (item.isAsset() || item.isLocalFile()) {
			// Asset or local file - play directly
			Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
			// Starts from the seek bar position, which is in milliseconds. Saving it in the cache
			// service as well means the same point is restored when the screen reopens.
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", position);
			if (audioCacheService != null) {
				audioCacheService.setProgress(item.url, position);
			}
			setStatusState(CacheState.PLAYING);

			startAndBindService(intent);
		}
		else if (item.isLiveStream() || !item.isDownloadable()) {
			// Not cacheable - nothing to do
			return;
		}
		else if (audioCacheService == null) {
			// All branches below use audioCacheService without a null check, because a missing
			// cache service stops here.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
		else if (audioCacheService.isCached(item.url)) {
			// Cache file found - play cached
			Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.url, position);
			// STREAMING is shown only when the service already has this very URL loaded and
			// reports it as streaming; otherwise the cached file is labelled PLAYING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);

			startAndBindService(intent);
		}
		else if (playerType == PlayerType.STREAM) {
			// Not in cache - stream
			Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", position);
			audioCacheService.setProgress(item.url, position);
			// Reversed test from the cached branch: when the service already plays this URL from
			// the cache the label is PLAYING, otherwise STREAMING.
			setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache() ? CacheState.PLAYING : CacheState.STREAMING);

			startAndBindService(intent);
		}
		else {
			// Not in cache - start downloading
			if (canDownload(item.url)) {
				String fromUri = item.url;
				if (fromUri != null && fromUri.length() > 0) {
					if (StorageUtils.isExternalStorageAvailable()) {
						audioCacheService.setProgress(item.url, getSeekPosition());
						// The saved seek position is stored before queuing, and a false result
						// from queueDownload is reported with a toast.
						boolean queued = audioCacheService.queueDownload(fromUri, true);
						if (!queued) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	/**
	 * Exactly one of play and pause is visible, and a click on the surrounding buttons area runs
	 * the listener that matches the icon the user sees.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseListener: playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false without a cache service. Example: status NONE or CANCELLED gives true, while
	 * QUEUED gives false.
	 */
	private boolean canDownload(String file) {
		if (audioCacheService == null) return false;

		CacheState state = audioCacheService.getStatus(file);
		return state != CacheState.QUEUED && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING ;
	}

	/**
	 * Returns early without changing trackIndex when there is no playlist or no item at the index,
	 * so the screen keeps its previous episode.
	 */
	private void showTrack(int trackIndex) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		this.trackIndex = trackIndex;
		String title = item.title;
		String text = item.description;
		String date = "";

		// A parsable date becomes a span relative to now, with minute resolution and abbreviated
		// month; a date DateParser cannot read is shown as its raw string.
		if (item.date != null && item.date.length() > 0) {
			Date dt = DateParser.parse(item.date);
			Date today = new Date();
			if (dt != null) {
				date = DateUtils.getRelativeTimeSpanString(dt.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = item.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}
		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// The displayed position is 1-based. Example: trackIndex 0 in a playlist of 12 passes
			// 1 and 12 to the x_of_y template.
			String trackTemplate = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackTemplate);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		if (descriptionText != null) {
			descriptionText.setText(text != null ? text : getString(R.string.no_description));
		}
		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		// artist is set to the empty string, so the else branch runs and the artist heading, line
		// and text are hidden.
		String artist = "";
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
		}
		else {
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
		// The download progress bar stays only while the cache reports DOWNLOADING; every other
		// state hides it.
		updateCacheStatus(item.url);
		CacheState statusState = audioCacheService != null ? audioCacheService.getStatus(item.url) : CacheState.NONE;
		if (statusState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// Item durations are in seconds and the seek bar works in milliseconds. Example: 1800 s
		// gives a max of 1,800,000. A duration of 0 leaves the previous max in place.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// Saved progress goes after the max, so that a position beyond the old max is not cut to
		// it. updateSeekBar later overrides it when the service has this track loaded.
		restoreCachedProgress(item.url);

		// Both menu updaters invalidate the options menu only when a visibility actually changed.
		updateGotoTrackItem();
		updateCacheMenuItems();
		if (audioService != null) {
			// Pause is shown only if the service plays and the loaded track is this one; playing
			// another episode keeps the play icon here.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackLoaded());

			// When another track is loaded the state is null and none of the branches below runs,
			// so the status stays as updateCacheStatus left it.
			AudioService.PlaybackState playbackState = isCurrentTrackLoaded() ? audioService.getPlaybackState() : null;
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopStatusBlink();
				String file = getCurrentFile();
				CacheState state = resolveCacheState(file, CacheState.PLAYING);
				setStatusState(state);
			}
			else if (playbackState == AudioService.PlaybackState.Paused) {
				// Paused makes the current time blink; the other states stop the blink and reset
				// its visibility.
				startStatusBlink();
				CacheState state = CacheState.PAUSED;
				setStatusState(state); // Paused
			}
			else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopStatusBlink();
				String file = getCurrentFile();
				CacheState state = resolveCacheState(file, CacheState.STOPPED);
				setStatusState(state);
			}
			else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopStatusBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(this.trackIndex);
					// "Buffering" is shown only for a downloadable item that is not in the cache;
					// a cached or non-downloadable item keeps its current status.
					if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.url))) {
						showStatus(getString(R.string.buffering));
					}
				}
			}
		}

		String activityTitle = getActivityTitleForAnalytics();
		String analyticsName = AnalyticsHelper.getActivityName(this, analyticsId);
		String layoutTitle = "Podcast (" + analyticsName + ")";
	}

	/**
	 * True when the service holds the same playlist as this screen, whichever track it has loaded.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String file) {
		if (audioCacheService == null) return false;

		CacheState state = audioCacheService.getStatus(file);
		return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
	}

	/**
	 * Stricter than isPlaylistActive: the service's current track index must also equal the shown
	 * one.
	 */
	private boolean isCurrentTrackLoaded() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private boolean isCurrentFile(String file) {
		// Null or empty values never match, so a broadcast without a FILE extra is ignored.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * Pauses only when the service has this playlist and this track loaded. The cache status is
	 * set to PAUSED first, then the PAUSE intent goes to the service.
	 */
	private void pausePlayback() {
		if (audioService == null || playlist == null) return;
		if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void showStatus(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * Returns 0 when the seek bar is not in the layout, so playback then starts from the
	 * beginning.
	 */
	private int getSeekPosition() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

    private void updateCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheState state = audioCacheService.getStatus(file);
			setStatusState(state);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers compare
	 * incoming URIs against this, and an empty value never equals a non-empty URI.
	 */
	private String getCurrentFile() {
		String file = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			file = item != null ? item.url : "";
		}
		return file;
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar where it is.
	 */
	private void restoreCachedProgress(String file) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(file);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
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

	private void setTotalTime(String time) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(time);
		}
	}

	/**
	 * Visible when the service is bound, an episode is shown, this playlist is the service's, and
	 * the playlist's current index points elsewhere, offering a jump to the track being played.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean isVisible = audioService != null
					&& trackIndex != -1
					&& isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != trackIndex);

			if (wasVisible != isVisible) {
				gotoTrackItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(time);
		}
	}

	private void updateCacheMenuItems() {
		// Collects changes so the options menu is invalidated at most once, however many items
		// switched.
		boolean dirty = false;
		// Without the cache service or a playlist, no cache action can run, so download, cancel
		// and delete are all hidden.
		if (audioCacheService == null || playlist == null) {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					dirty = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					dirty = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					dirty = true;
				}
			}
		}
		else {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			// Cacheable means downloadable and not yet in the cache; download and cancel need it,
			// delete needs it to be false.
			boolean isCacheable =  item != null
					&& item.isDownloadable()
					&& !audioCacheService.isCached(file);

			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean isVisible = isCacheable && canDownload(file);
				if (wasVisible != isVisible) {
					downloadItem.setVisible(isVisible);
					dirty = true;
				}
			}

			// Only an active DOWNLOADING status shows cancel here; a QUEUED file does not.
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean isVisible = isCacheable
						&& audioCacheService != null
						&& audioCacheService.getStatus(file) == CacheState.DOWNLOADING;
				if (wasVisible != isVisible) {
					cancelDownloadItem.setVisible(isVisible);
					dirty = true;
				}
			}

			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean isVisible = !isCacheable
						&& audioCacheService.isCached(getCurrentFile());
				if (wasVisible != isVisible) {
					deleteItem.setVisible(isVisible);
					dirty = true;
				}
			}
		}

		if (dirty) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Clears the shown position only; the progress saved in the cache service is left unchanged.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always finds the seek bar anew. If the service is prepared and has this track loaded, max,
	 * position and total come from the service and a one-second progress tick starts while it
	 * plays; otherwise the position saved in the cache is shown. Nothing happens while the audio
	 * service is unbound.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isTrackLoaded = isActive && audioService.currentTrackIndex == trackIndex;
			if (audioService.isPrepared() && isTrackLoaded) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.formatTime(duration) : "0:00");
				if (audioService.isPlaying()) {
					// progressUpdater re-posts itself while the service plays, so this call starts
					// a chain of one-second updates.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int progress = audioCacheService.getProgress(item.url);
					if (progress > 0) {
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

			// The listener is set again on each call; it reads the fields when called, so it uses
			// the current playlist and services.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// Only user drags count. The service seeks only when this track is loaded, but
					// the position is always saved in the cache, so a later play starts there
					// through getSeekPosition.
					if (fromTouch && audioService != null) {
						boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isTrackLoaded = isActive && audioService.currentTrackIndex == trackIndex;
						if (isTrackLoaded) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}
				}
			});


			// Keeps the icons in step with the service each time the seek bar is refreshed.
			updatePlayPauseButtons(audioService.isPlaying() && isTrackLoaded);
		}
	}

    private void startStatusBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopStatusBlink() {
		// Resets the time text to visible, so a pause blink cannot leave it hidden after playback
		// resumes or stops.
		if (blinkTimer != null && timeCurrent != null) {
			blinkTimer.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	// region Service connections
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference so no method calls a service whose process has gone; a later
			// onStart binds again.
			audioServiceBound = false;
			audioService = null;
		}

		// The binder holds a reference to the service; if it yields null the screen stays unbound.
		// Otherwise the seek bar is synced and the playlists of screen and service are reconciled.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) return;

			audioServiceBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The same playlist is replaced by the service's instance, so both share one
					// current index and state.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
					}
					else {
						// A different playlist is replaced only while the service is not
						// preparing, playing or paused, so opening this screen never cuts off
						// other audio.
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing
								&& servicePlaylist.state != AudioService.PlaybackState.Playing
								&& servicePlaylist.state != AudioService.PlaybackState.Paused) {

							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else {
					// A service with no playlist or an empty one simply takes this screen's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				if (audioService != null) {
					// If the service is paused on the very item shown here, the time blink
					// resumes, since no STATE_CHANGED broadcast may arrive to start it.
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem playlistItem = playlist.getCurrentItem();
							if (playlistItem != null) {
								AudioItem serviceItem = audioService.getCurrentItem();
								if (playlistItem.isSameAs(serviceItem)) {
									startStatusBlink();
								}
							}
						}
					}
				}
			}
			else {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {

					// Without its own playlist, the screen adopts the service's playlist only for
					// player type 2 and when the owner names match this class, then shows the
					// service's current track.
					if (audioService.getPlayerType() == 2) {
						String className = Podcast37471_Episode.this.getClass().getName();
						if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
	};
	/**
	 * Binds the cache service that stores download status and the saved position of each URL.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound before the null check, so onStop still unbinds when the binder yields
			// no service.
			cacheBound = true;
			if (audioCacheService == null) return;

			// Selects the shared cache file and merges this podcast's own cache data; the LOADED
			// handler reacts to exactly these two names.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndLoad("Podcast37471_cache.dat");

			if (playlist == null) return;

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				updateCacheStatus(item.url);

				boolean isLoaded = audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						audioService.currentTrackIndex == trackIndex;
				// The saved position is restored only when the service is not playing this track,
				// since updateSeekBar already shows the live position then.
				if (!isLoaded) {
					restoreCachedProgress(item.url);
				}
			}
			updateCacheMenuItems();
		}
	};
	// endregion

	// region IntentReceivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * STATE_CHANGED first decides whether the broadcast concerns the shown episode: player
		 * type 2, and the broadcast item equals the playlist's current item at the shown index.
		 * Any other state change resets the seek bar, shows play and stops the blink.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");
				boolean active = false;
				if (playerType == 2) {
					if (playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
						active = true;
					}
				}
				if (!active) {
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopStatusBlink();
					return;
				}
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// null or unknown name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopStatusBlink();
					String file = getCurrentFile();
					CacheState cacheState = resolveCacheState(file, CacheState.PLAYING);
					setStatusState(cacheState);

				}
				else if (playbackState == AudioService.PlaybackState.Paused) {
					startStatusBlink();
					CacheState cacheState = CacheState.PAUSED;
					setStatusState(cacheState); // Paused
				}
				else if (playbackState == AudioService.PlaybackState.Stopped) {
					resetSeekBar();
					stopStatusBlink();
					String file = getCurrentFile();
					CacheState cacheState = resolveCacheState(file, CacheState.STOPPED);
					setStatusState(cacheState);
				}
				else if (playbackState == AudioService.PlaybackState.Preparing) {
					stopStatusBlink();
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isCached(audioItem.url))) {
							showStatus(getString(R.string.buffering));
						}
					}
				}

				// Only a transition to Playing refreshes the go-to-track item, because the
				// service's current track may just have changed.
				if (playbackState == AudioService.PlaybackState.Playing) {
					updateGotoTrackItem();
				}
			}
			else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
				if (isCurrentFile(file)) {
					int currentPosition = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatTime(currentPosition));
					}

					if (audioCacheService != null) {
						audioCacheService.setProgress(file, currentPosition);
					}
				}
			}
			else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track only when this playlist is the service's
				// and the index differs from the one shown.
				int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast37471_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			}
			else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// ignored
			}
			else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
				// An error is shown only while bound; when the screen is not bound to the audio
				// service the status is left as it is.
				if (audioService == null) return;
				CacheState state = CacheState.ERROR;
				setStatusState(state);
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Cache events are applied only when they concern the shown URL, and LOADED only for the
		 * two cache files selected on connect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
				if (file != null && (file.equals("audio_cache.dat") || file.equals("Podcast37471_cache.dat"))) {
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusState(CacheState.DOWNLOADED); // Downloaded

					// After the UI update, the cache's own record is updated too; this needs both
					// the cache service and a playlist.
					if (audioCacheService == null || playlist == null) return;

					// -1 marks "no position known". When the service has this track loaded the
					// position is stored together with DOWNLOADED; otherwise only the status is set.
					int currentPosition = -1;
					if (isCurrentTrackLoaded()) {
						currentPosition = audioService.getPosition();
					}
					if (currentPosition != -1) {
						audioCacheService.setProgressStatus(fromUri, currentPosition, CacheState.DOWNLOADED);
					}
					else {
						audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					// "Deleted" is shown for 4500 ms; the runnable then restores the status from
					// the playback state or, failing that, from the cache status, and refreshes
					// the menu.
					showStatus(context.getString(R.string.status_deleted));

					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										CacheState state = CacheState.PLAYING;
										setStatusState(state);
									}
									else if (audioService.isPaused()) {
										CacheState state = CacheState.PAUSED;
										setStatusState(state);
									}
									else if (audioCacheService != null) {
										CacheState state = audioCacheService.getStatus(getCurrentFile());
										setStatusState(state);
									}
								}
								else if (audioCacheService != null) {
									CacheState state = audioCacheService.getStatus(getCurrentFile());
									setStatusState(state);
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					// The toast appears at once, independent of the delayed status restore.
					Toast.makeText(Podcast37471_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				} 
			}
			else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					CacheState state = CacheState.CANCELLED;
					setStatusState(state);
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
					// A non-empty error message from the broadcast is shown in the status text;
					// without one, the generic ERROR label appears.
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else {
						CacheState state = CacheState.ERROR;
						setStatusState(state);
					}
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				String file = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
					String statusText = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATUS");
					if (statusText != null) {
						// STATUS must name a CacheState constant, or valueOf throws; a missing
						// extra is skipped.
						CacheState state = CacheState.valueOf(statusText);
						setStatusState(state);
						updateCacheMenuItems();
					}
				}
			}
		}
	}
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Download progress and outcomes for the shown URL update the status text, the progress
		 * bar and the cache menu items.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					long progress = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES", 0);
					// A known total gives an "x of y" text and a bar scaled by
					// TimeFormatter.toProgressUnits; an unknown total of 0 shows only the bytes
					// read so far.
					if (total > 0) {
						String downloadProgress = TimeFormatter.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatus(downloadProgress);

						int downloadProgressKilobytes = TimeFormatter.toProgressUnits(progress);
						int downloadTotalKilobytes = TimeFormatter.toProgressUnits(total);
						if (Podcast37471_Episode.this.downloadProgress == null) {
							Podcast37471_Episode.this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (Podcast37471_Episode.this.downloadProgress != null) {
							Podcast37471_Episode.this.downloadProgress.setMax(downloadTotalKilobytes);
							Podcast37471_Episode.this.downloadProgress.setProgress(downloadProgressKilobytes);
							// The bar is hidden once the converted progress reaches the converted
							// total, so a finished download leaves no full bar behind.
							Podcast37471_Episode.this.downloadProgress.setVisibility(downloadProgressKilobytes < downloadTotalKilobytes ? View.VISIBLE: View.GONE);
						}

					}
					else {
						String downloadProgress = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatus(downloadProgress);
					}
					updateCacheMenuItems();
				}

			}
			else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					CacheState state = CacheState.CANCELLED;
					setStatusState(state); // Cancelled
					// Besides the CANCELLED label, the partial progress bar is hidden.
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {

				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

					String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatus(context.getString(R.string.error_message, errorMessage));
					}
					else {
						CacheState state = CacheState.ERROR;
						setStatusState(state);
					}
					// The progress bar is hidden whichever error text is shown.
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}


	}
	// endregion

	// region Handlers
	private final class PlayListener implements View.OnClickListener {
		/**
		 * Reads the playerType field at click time, so a changed preference applies after the next
		 * onStart.
		 */
		@Override
		public final void onClick(View view) {
			playTrack(playerType);
			String activityTitle = getActivityTitleForAnalytics();
		}
	}
	private PauseListener pauseListener = new PauseListener();

    /**
     * The buttons area switches between this and PlayListener in updatePlayPauseButtons.
     */
    private final class PauseListener implements View.OnClickListener {
		@Override
		public final void onClick(View view) {
			pausePlayback();
		}
	}

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// The chain ends when onStop has cleared seekBar or the service is unbound.
			if (seekBar == null || audioService == null) return;

			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isTrackLoaded = isActive && audioService.currentTrackIndex == trackIndex;

				// A service playing another track keeps ticking but leaves this seek bar alone.
				if (isTrackLoaded) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Re-posts only while playing, so pausing ends the chain; updateSeekBar starts it
				// again when playback resumes.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	//endregion

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37471_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Shared by all instances; it checks whether the parent screen can be reached under the
	 * "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Static and true here; gates the download entries in the context and options menus.
	 */
	private static boolean downloadEnabled = true;

	@Override
	protected void onStart() {
		// Runs after onCreate, so broadcastManager is set and trackIndex may already be restored
		// from saved state.
		super.onStart();

		// On a fresh instance playlist is still null here, so the manager's last playlist is taken
		// and the episode is shown from the restored index or the intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast37471_PlaylistManager.getLastPlaylist();
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, not started; it is started when the user plays.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is both started and bound, so it keeps running downloads after this
		// screen unbinds.
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndLoad("Podcast37471_cache.dat");
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
		// Does nothing until the audio service is bound; onServiceConnected calls it again once
		// the binding is ready.
		updateSeekBar();
	}

	@Override
	protected void onStop() {

		super.onStop();

		// The save request goes out before the cache service reference is cleared below.
		AudioCacheService.requestSave(this, audioCacheService);

		// Flags are cleared together with unbinding so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCacheService = null;
		}
		// The receivers are unregistered and nulled, so onStart registers new ones and no
		// broadcast reaches a stopped screen.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// The cached views are dropped so the getters find them again after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this key back to restore the shown episode.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);

	}

	@Override
	public void onBackPressed() {
		// Finishes the activity before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the banner again into the content ad layout when the delayed ad load fires.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
		// broadcastManager is set here because onStart registers the receivers with it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast37471_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout file.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// The play, pause and buttons views all open the context menu built in
			// onCreateContextMenu.
			this.registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			this.registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			this.registerForContextMenu(buttonsView);
		}
		if (analyticsId == -1) {
            analyticsId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev453956.app976468.Podcast37471");
        }

		// Only trackIndex is restored; the episode is shown in onStart, which sees the index is
		// not -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		// Loads the playlist from the manager and shows the intent's track when a playlist exists
		// but no track has been chosen yet.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37471_PlaylistManager.getLastPlaylist();
				showTrack(trackIndex);
			}
		}


		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Volume keys then change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White means no swatch color yet, so applyTint takes the toolbar theme color.
		applyTint(Color.WHITE);
	}

    @Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// The intent is replaced so a later getIntent in onStart sees the new TRACK_INDEX; the
			// manager's latest playlist is adopted when there is one.
			setIntent(intent);
			Playlist latestPlaylist = Podcast37471_PlaylistManager.getLastPlaylist();
			if (latestPlaylist != null) {
				playlist = latestPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop:
				// Stop and rewind act only when the service holds this playlist.
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					// Rewinds the service and clears the saved position of the playlist's current
					// item, which is the track being played and can differ from the one shown.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.url, 0);
						}
					}
					// The shown seek bar is reset only if it displays the loaded track.
					if (getSeekBar() != null && isCurrentTrackLoaded()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// Without a bound cache service the request goes to the service as an intent with
				// AUTOPLAY false.
				if (audioCacheService != null) {
					audioCacheService.queueDownload(getCurrentFile(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			case R.id.share:
				String shareText = "";
				// Share text example: title "Ep 5", artist "Host", no album and a parsable date
				// give "Ep 5 (Host, <date>) <url>". With no artist, album or date it is "Ep 5
				// <url>"; an unparsable date adds nothing. Without a playlist the activity title
				// is used.
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String itemTitle = audioItem.title;
						String itemArtist = audioItem.artist;
						String itemAlbum = audioItem.album;
						String itemDate = audioItem.date;
						boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
						boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
						boolean haveDate = itemDate != null && itemDate.length() > 0;
						if (haveArtist || haveAlbum || haveDate) {
							String text = itemTitle + " (";
							if (haveArtist) {
								text += itemArtist;
								if (haveAlbum) {
									text += ", " + itemAlbum;
								}
								if (haveDate) {
									Date dt = DateParser.parse(itemDate);
									if (dt != null) {
										text += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum) {
								text += itemAlbum;
								if (haveDate) {
									Date dt = DateParser.parse(itemDate);
									if (dt != null) {
										text += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveDate) {
								Date dt = DateParser.parse(itemDate);
								if (dt != null) {
									text += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							text += ")";
							itemTitle = text;
						}
						itemTitle += " ";
						itemTitle += audioItem.url;
						shareText = itemTitle;
					}
				}
				else {
					shareText = title;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is wrapped in the listening_to string and sent as plain text
				// to any app that takes ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;
			case R.id.preferences:
				Intent settingsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(settingsIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Ids 11 to 19 match those added in onCreateContextMenu. Cases that break fall through to
		// the final return true instead of returning directly.
		switch (item.getItemId()) {
			case 15: // play
				playTrack(playerType);

				String activityTitle = getActivityTitleForAnalytics();

				return true;
			case 14: // stream
				playTrack(PlayerType.STREAM);
				break;
			case 12: // download
				if (audioCacheService != null) {
					audioCacheService.queueDownload(getCurrentFile(), false);
				}
				else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(trackIndex);
					if (playItem != null) {
						// The play intent gets a fresh request code from RequestCodes.next and
						// goes to the cache service, with AUTOPLAY true on the intent path.
						int requestCode = RequestCodes.next();
						String title = playItem.title;
						PendingIntent autoplayIntent = Podcast37471.createPlayIntent(this, playlist, this.trackIndex, title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, autoplayIntent);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			case 13: // cancel download
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;
			case 16: // pause

				{
					// Pause acts only on the loaded track; pausePlayback checks the same thing
					// again.
					if (isCurrentTrackLoaded()) {
						pausePlayback();
					}
				}
				return true;
			case 17: // stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 18: // rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setProgress(currentItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackLoaded()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: // delete
				if (audioCacheService != null) {
					audioCacheService.deleteCache(getCurrentFile());
				}
				else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(this.trackIndex);
			boolean isCacheable =  item != null
					&& item.isDownloadable()
					&& !audioCacheService.isCached(getCurrentFile());

			if (isCacheable) {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String file = getCurrentFile();
				CacheState state = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
				// Stream is offered only while the file is not streaming, downloading, downloaded,
				// playing or paused.
				boolean showStream = audioCacheService != null && state != CacheState.STREAMING && state != CacheState.DOWNLOADING && state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
				if (showStream)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackLoaded() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				// A non-cacheable item is one already cached or not downloadable, so it is played
				// directly.
				if (audioService != null) {
					if (!isCurrentTrackLoaded() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackLoaded() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackLoaded() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// With no audio service isCurrentTrackLoaded is false, so play is always added
					// and audioService is never called.
					if (!isCurrentTrackLoaded() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			// Rewind appears only when the shown position is past 0.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// The references kept here are what updateGotoTrackItem, updateCacheMenuItems and
		// onPrepareOptionsMenu change later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}


		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistTrackIndex = playlist.getCurrentIndex();
				// Go-to-track needs the service to hold this playlist and the playlist's current
				// index to be a real track other than the shown one.
				gotoTrackItem.setVisible(isActivePlaylist && playlistTrackIndex != -1 && playlistTrackIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable =  item != null
					&& item.isDownloadable()
					&& !audioCacheService.isCached(file);

			if (downloadItem != null) {
				downloadItem.setVisible(isCacheable && canDownload(file));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(file));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(!isCacheable &&
						audioCacheService.isCached(getCurrentFile()));
			}
		}
		else {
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
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Stops the blink timer before the activity is torn down.
		stopStatusBlink();
		super.onDestroy();

	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A white swatch keeps the layout backgrounds; any other color paints the controls and
		// header, and the text color is always passed on as the tint.
		if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
		applyTint(textColor);
	}

	@Override
	protected void setContentView() {
		// Sets the episode layout, which holds the controls stub inflated in onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}


}
