/*
 * Shows one episode of a playlist, with play and pause controls, a seek bar, time and status text,
 * and download, delete and share actions, and keeps them in step with a bound playback service and
 * a bound audio cache service. onStart fetches the playlist and track, binds both services and
 * registers three local broadcast receivers. onStop saves the cache, unbinds, unregisters and
 * drops the cached seek bar and status views. Connection callbacks and broadcasts drive loadTrack,
 * updateSeekBar, setStatusText and the menu updaters. These share the playlist, trackIndex,
 * audioService and audioCacheService fields, and mostly do nothing while a view or service is
 * still null.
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

public class Podcast37472_Episode extends MivorioActivity {
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Static gate read by onCreateContextMenu and onPrepareOptionsMenu before any download entry
	 * is offered. No code in this class assigns it.
	 */
	private static boolean canDownload = true;
	/**
	 * Each run applies the current blinkVisible flag to the elapsed-time text and then inverts it,
	 * so successive runs alternate between shown and hidden. Because the flag starts false, the
	 * first run after start hides the text. startBlinking and stopBlinking drive the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			// currentTimeText is looked up lazily by setCurrentTime, so a tick can arrive before
			// the view is known.
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Bundle key under which onSaveInstanceState stores trackIndex and onCreate reads it back.
	 */
	private static final String KEY_TRACK = "Track";

	// Activity ID resolved from the activity class name
    int activityId = -1;

	/**
	 * Each receiver field is non-null only while it is registered with localBroadcastManager.
	 * onStart creates and registers it when null, and onStop unregisters it and clears the field,
	 * so registration never doubles up across start and stop cycles.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Obtained in onCreate. It must exist before onStart registers the receivers.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The playlist on screen. It can be replaced by the service's own instance in
	 * onServiceConnected when both describe the same playlist, so index and state then come from
	 * the service.
	 */
	private Playlist playlist;
	/**
	 * Position of the episode shown on screen, which may differ from the one the service is
	 * playing; -1 means no track is loaded. loadTrack sets it only after the playlist returns a
	 * non-null item, so a bad index leaves the previous value.
	 */
	private int trackIndex = -1;

	/**
	 * Kept from onToolbarSwatchReady and used as the background of the controls and header.
	 */
	private int accentColor;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the action bar
	 * or removed.
	 */
	private boolean showShareItem = true;
	/**
	 * Menu item handles are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * which is why every updater checks them before use.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Starts as STREAM and is replaced in onStart from the stored preference. Both the play click
	 * and context item 15 pass it to startPlayback.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * View references are found lazily on first use and cached. onStop clears statusText and
	 * seekBar so they are looked up again against the current layout.
	 */
	private ProgressBar downloadProgress;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * audioServiceBinding is set as soon as bindService is requested and audioServiceBound once
	 * the connection delivers a live service. onStart checks both so a pending bind is not
	 * requested twice, and onStop resets both after unbinding.
	 */
	private AudioService audioService;
	private boolean audioServiceBinding;
	private boolean audioServiceBound;

	/**
	 * audioCacheStarted marks that the cache service was started and a bind requested during this
	 * start cycle; audioCacheBound is set by the connection. onStop clears both so the next
	 * onStart binds again.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheStarted;
	private boolean audioCacheBound;
	private boolean blinkVisible;

	/**
	 * Main-thread handler used to reset the status line a few seconds after a deleted-file
	 * message.
	 */
	private final Handler handler = new Handler();

	/**
	 * Colour applied to the play and pause icons and five text views. applyTintColor replaces it,
	 * either with the colour passed in or with one resolved from the toolbar theme.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Single instances are kept so updatePlayPauseButtons can swap the listener on the shared
	 * button area without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

    private final class PlayClickListener implements View.OnClickListener
    {
	    /**
	     * Starts playback of the shown track in the preferred mode. Whether that plays a local
	     * file, plays from the cache, streams or queues a download is decided in startPlayback.
	     */
	    public void onClick(View v) {
			startPlayback(playMode);

		    String activityTitle = getActivityTitleForAnalytics();
	    }
    }

    private final class PauseClickListener implements View.OnClickListener
    {
	    /**
	     * Has an effect only when the service is on this playlist and this track (see
	     * pausePlayback).
	     */
	    public void onClick(View v) {
		    pausePlayback();
	    }
    }

	/**
	 * A colour of 0xffffffff is treated as a request to take the colour from the toolbar theme
	 * attribute. If that attribute does not resolve, tintColor keeps its previous value. Any other
	 * colour is used as given. The result is then pushed to two icons and five text views, and
	 * views missing from the layout are skipped.
	 */
	private void applyTintColor(int color) {
		if (color == 0xffffffff) {
			int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int themeResId = ThemeUtils.resolveThemeValue(this, toolbarTheme);
				color = ThemeUtils.resolveColor(themeResId);
				tintColor = color;
			}
		} else {
			tintColor = color;
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			// SRC_IN paints the icon's shape in tintColor while keeping the icon's own
			// transparency.
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}

		tv = (TextView) findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	/**
	 * Finds and caches the seek bar on first use. Callers check the result for null and then use
	 * the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * A cache state other than NONE takes precedence over the caller's default. For example, while
	 * playing, a file the cache reports as DOWNLOADED shows DOWNLOADED, while a file with NONE, or
	 * no bound cache service, shows the default PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String url, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState status = audioCacheService != null
				? audioCacheService.getStatus(url)
				: CacheItem.CacheState.NONE;
		if (status != CacheItem.CacheState.NONE) {
			return status;
		}
		return defaultStatus;
	}

	/**
	 * The service is always started so it keeps running apart from this screen's binding. A bind
	 * is requested only when not yet bound. When already bound, no connection callback will
	 * follow, so the seek bar is refreshed here instead.
	 */
	private void startAudioService(Intent i) {
		startService(i);
		if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Adds an entry with group 0 and order 0 only if no entry with that id is present yet, so
	 * repeated calls for the same id leave a single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			menu.add(0, id, 0, titleResId);
		}
	}

	/**
	 * STOPPED and READY clear the status line. Every other state shows its own label, resolved
	 * through this context.
	 */
	private void setStatusText(CacheItem.CacheState status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	/**
	 * Exactly one of the play and pause buttons is visible. The surrounding button area gets the
	 * listener for the opposite action: pause while playing, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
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
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Does nothing until currentTimeText has been found by setCurrentTime. The text is forced
	 * visible after the timer starts, so blinking begins from a shown state.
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
	 * Without a cache service nothing is offered for download. Otherwise any state except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows it; for example, CANCELLED or ERROR return true,
	 * so a failed download can be retried.
	 */
	private boolean isDownloadable(String uriString) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(uriString);
		return !(status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING
				|| status == CacheItem.CacheState.DOWNLOADED
				|| status == CacheItem.CacheState.PLAYING);
	}

	/**
	 * True only for QUEUED or DOWNLOADING, and false while no cache service is bound. It is used
	 * to offer the cancel action.
	 */
	private boolean isDownloading(String uriString) {
		if (audioCacheService == null) {
			return false;
		}
		CacheItem.CacheState status = audioCacheService.getStatus(uriString);
		return status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * True when the service holds this same playlist, whatever track it is on.
	 * isCurrentTrackActive below also requires the service's track index to equal the shown track.
	 */
	private boolean isPlaylistActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentTrackIndex == trackIndex;
	}


	/**
	 * A null or empty URI never counts as current. This matters because getCurrentFile returns an
	 * empty string when no track is loaded.
	 */
	private boolean isCurrentFile(String uriString) {
		return uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile());
	}

	/**
	 * Marks the cache entry PAUSED before asking the service to pause, so the stored state changes
	 * even before the service reports back. When another track or playlist is active, nothing
	 * happens.
	 */
	private void pausePlayback() {
		if (isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
			}
			Intent i = new Intent("com.mivorio.dev453956.app976468.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);
			startService(i);
		}
	}

	/**
	 * Uses three paths. Local files and assets are sent straight to the service. Downloadable,
	 * non-live items are played from the cache when cached, streamed in STREAM mode, or queued for
	 * download in any other mode. Items that are neither local nor downloadable pass through
	 * without starting anything. A null playlist, an invalid index or a null item returns early.
	 */
	private void startPlayback(PlayerType mode) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(trackIndex)) {
			// The service is handed this playlist before the PLAY intent arrives, so the track
			// index in the intent refers to this playlist. The player type set here matches the
			// one carried by the intent.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item == null) {
				return;
			}
			if (item.isLocalFile() || item.isAsset()) {
				Intent i = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class);
				i.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);

				// Playback resumes at the position shown on the seek bar, which may come from
				// saved progress. The same position is stored in the cache so later visits restore
				// it.
				int seekPosition = getSeekPosition();
				i.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.url, seekPosition);
				}
				// Local files are labelled PLAYING at once, before the service confirms.
				setStatusText(CacheItem.CacheState.PLAYING);
				startAudioService(i);
			} else {
				if (!item.isLiveStream() && item.isDownloadable()) {
					if (audioCacheService == null) {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}
					if (audioCacheService.isCached(item.url)) {
						// Play from the cache
						Intent i = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
						i.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						i.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPosition);
						audioCacheService.setProgress(item.url, seekPosition);
						// Labelled STREAMING only if the service is already on this URL and
						// reports streaming; otherwise PLAYING.
						setStatusText(audioService != null
								&& isCurrentFile(audioService.getCurrentItem().url)
								&& audioService.isStreaming()
								? CacheItem.CacheState.STREAMING
								: CacheItem.CacheState.PLAYING);
						startAudioService(i);
					} else {

						// STREAM mode plays directly from the remote URL without adding the track
						// to the download queue.
						if (mode == PlayerType.STREAM) {
							// Stream and play just the current track.
							// This won't queue the download for this track.

							// File not cached. Stream this file directly
							Intent i = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);
							i.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							i.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(item.url, seekPosition);
							// Labelled PLAYING only when the service is already on this URL and
							// playing from the cache; otherwise STREAMING.
							setStatusText(audioService != null
									&& isCurrentFile(audioService.getCurrentItem().url)
									&& audioService.isPlayingFromCache()
									? CacheItem.CacheState.PLAYING
									: CacheItem.CacheState.STREAMING);
							startAudioService(i);

						} else {
							// Queue the download.
							if (isDownloadable(item.url)) {
								if (item.url != null && item.url.length() > 0) {
									if (StorageUtils.isExternalStorageAvailable()) {
									  	audioCacheService.setProgress(item.url, getSeekPosition());
										if (!audioCacheService.queueDownload(item.url, true)) {
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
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
	 * Only a positive saved position is applied, so a zero or missing value leaves the bar as it
	 * is. The bar's max must already be set, or a large value would be capped at the old range.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Returns 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Shows the cache's state for the given URI. With no cache service bound, the status line is
	 * left unchanged.
	 */
	private void updateStatusFor(String uriString) {
		if (audioCacheService != null) {
			CacheItem.CacheState status = audioCacheService.getStatus(uriString);
			setStatusText(status);
		}
	}

	/**
	 * The shown track's URL is the key for cache status, progress and broadcast matching. An empty
	 * string means no track.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.url;
			}
		}
		return "";
	}

	private void setCurrentTime(String timeValue) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeValue);
		}
	}
	
	private void setTotalTime(String timeValue) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeValue);
		}
	}
	
	/**
	 * Puts the bar and elapsed-time text back at zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Always re-finds the seek bar. Without the bar or the service it returns before attaching the
	 * listener. When the service is prepared and on this track, the bar takes the service's
	 * duration and position and, while playing, starts the one-second polling loop. Otherwise the
	 * bar shows the cache's saved progress for the shown track.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}

		boolean isActivePlaylist = (playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));

		boolean isActivePlayer = isActivePlaylist
				&& audioService.currentTrackIndex == trackIndex;

		if (audioService.isPrepared() && isActivePlayer) {
			seekBar.setMax(audioService.getDuration());

			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatTime(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			// Both values come from the service in milliseconds. A duration of 0 or less is shown
			// as 0:00.
			setTotalTime(duration > 0
					? TimeFormatter.formatTime(duration)
					: "0:00");
			if (audioService.isPlaying()) {
				// Starts the one-second loop in progressUpdater, which reschedules itself while
				// the service keeps playing.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCacheService != null && item != null) {
				int progress = audioCacheService.getProgress(item.url);
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// Without a cache service or an item only the bar is reset; the elapsed-time text
				// keeps what it showed.
				seekBar.setProgress(0);
			}
		}

		// The listener is set again on each call, replacing the previous one on the same bar.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// setProgress calls made by this class also reach this callback, with fromUser false,
			// so only real drags seek. A drag moves the service only when it is on this track, but
			// the position is always saved to the cache, so a later play starts there.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isCurrentTrackActive()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.formatTime(progress));
					if (audioCacheService != null) {
						audioCacheService.setProgress(getCurrentFile(), progress);
					}
				}
			}
		});
		// The pause button shows only when the service is playing this very track.
		updatePlayPauseButtons(audioService.isPlaying() && isActivePlayer);
	}
	
	/**
	 * Recomputes the three download-related menu items and invalidates the menu only when at least
	 * one visibility actually changed, which avoids needless menu rebuilds on every progress
	 * broadcast. Download items apply only to a downloadable item that is not yet cached; delete
	 * applies only to a cached file.
	 */
	private void updateDownloadMenuItems() {
		boolean invalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			boolean showDownloadItems = playlist.getItem(trackIndex) != null
					&& playlist.getItem(trackIndex).isDownloadable()
					&& !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				boolean oldValue = downloadItem.isVisible();
				// Download appears only when the item is downloadable and uncached, and the cache
				// reports a state that still allows downloading.
				boolean newValue = showDownloadItems && isDownloadable(uri);
				if (oldValue != newValue) {
					downloadItem.setVisible(newValue);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean oldValue = cancelDownloadItem.isVisible();
				// Cancel is shown only while the cache reports DOWNLOADING for this URI.
				boolean newValue = showDownloadItems
						&& audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
				if (oldValue != newValue) {
					cancelDownloadItem.setVisible(newValue);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean oldValue = deleteItem.isVisible();
				boolean newValue = !showDownloadItems && audioCacheService.isCached(getCurrentFile());
				if (oldValue != newValue) {
					deleteItem.setVisible(newValue);
					invalidate = true;
				}
			}

		} else {
			// With no cache service or playlist, all three items are hidden.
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
			// Makes the framework rebuild the menu, which calls onPrepareOptionsMenu.
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Loads the track at newIndex into the screen: title, "x of y" position, date, description,
	 * status, download bar, seek range and saved progress, and both menus. When the service is
	 * bound it also syncs the buttons, blinking and status with the service's state. A null
	 * playlist or an index with no item returns before trackIndex changes.
	 */
	private void loadTrack(int newIndex) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(newIndex);
		if (item == null) {
			return;
		}
		trackIndex = newIndex;

		String displayTitle = item.title;
		String displayDescription = item.description;
		String relativeTimeSpan = "";
		// A date that parses is shown relative to now, at minute resolution with abbreviated units
		// and month. A non-empty date that does not parse is shown as the raw string.
		if (item.date != null && item.date.length() > 0) {
	      	Date date = DateParser.parse(item.date);
	      	Date now = new Date();
	      	if (date != null) {
		      	relativeTimeSpan = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	      	} else {
	      		relativeTimeSpan = item.date;
	      	}
      	}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(displayTitle);
		}
		
		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// The position is shown 1-based: index 0 in a playlist of 12 passes 1 and 12 to the
			// x_of_y string.
			String displayTrack = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
			if (trackText != null) {
				trackText.setText(displayTrack);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView tv = (TextView)findViewById(R.id.date_text);
		// The date line is hidden when no date text resulted.
		if (relativeTimeSpan != null && relativeTimeSpan.length() > 0) {
			if (tv != null) {
				tv.setText(relativeTimeSpan);
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		tv = (TextView)findViewById(R.id.description_text);
		if (tv != null) {
			// Falls back to the no_description string when the item has no description.
			tv.setText(displayDescription != null ? displayDescription : getString(R.string.no_description));
		}

		TextView artistHeadingTv = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
		tv = (TextView)findViewById(R.id.artist_text);
		if ("".length() > 0) {
			if (artistHeadingTv != null) {
				artistHeadingTv.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (tv != null) {
				tv.setText("");
				tv.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeadingTv != null) {
				artistHeadingTv.setVisibility(View.GONE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}
			if (tv != null) {
				tv.setVisibility(View.GONE);
			}
		}

		// The status is first taken from the cache. The block at the end may override it with the
		// service's playback state.
		updateStatusFor(item.url);
		
		CacheItem.CacheState status = audioCacheService != null
				? audioCacheService.getStatus(item.url)
				: CacheItem.CacheState.NONE;
		if (status != CacheItem.CacheState.DOWNLOADING) {
			// The progress bar should be hidden unless it's actually downloading
			hideDownloadProgress();
		}
		if (item.duration > 0) {
			// The item's duration is in seconds, formatted with formatSeconds, while positions
			// elsewhere are in milliseconds.
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null) {
				// The seek bar range is in milliseconds: a duration of 1800 gives a max of
				// 1,800,000. It is set only for positive durations, otherwise the previous max
				// stays.
				seekBar.setMax(item.duration * 1000);
			}
		}
		// After the max, so that a saved position beyond the old max is not cut to it.
		restoreProgress(item.url);
		// Both menu updaters depend on trackIndex, so they run after it has changed.
		updateGotoTrackMenu();
		updateDownloadMenuItems();

		// pbState is null when the service is not on this track, so no branch below runs and the
		// cache-based status stays.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackActive());
			AudioService.PlaybackState pbState = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
			if (pbState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
			} else if (pbState == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheState.PAUSED);
            } else if (pbState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
				startBlinking();
				setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
			} else if (pbState == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem current = playlist.getItem(trackIndex);
					if (current != null && current.isDownloadable()) {
						if (audioCacheService == null || !audioCacheService.isCached(current.url)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		String activityTitle = getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(AnalyticsHelper.getActivityName(this, activityId)).append(")");
	}

	/**
	 * Shows free text, for example a progress or error message, as opposed to setStatusText which
	 * shows a state's label.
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
	 * Hides the download bar, finding it lazily first.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * -1 means the player is not on this track. In that case only the status is stored and the
	 * saved playback position is left unchanged.
	 */
	private void storeCacheStatus(String uriString, CacheItem.CacheState status) {
		// Nothing is stored without a URI, a cache service and a playlist.
		if (uriString != null && audioCacheService != null && playlist != null) {
			int playbackProgress = isCurrentTrackActive()
					? audioService.getPosition()
					: -1;
			if (playbackProgress != -1) {
				audioCacheService.setProgressStatus(uriString, playbackProgress, status);
			} else {
				audioCacheService.setStatus(uriString, status);
			}
		}
	}

	/**
	 * The item is visible when the service plays this playlist but its current index differs from
	 * the shown track. For example, with the service on index 3 and index 5 shown, the item
	 * appears. The menu is invalidated only when the value changes.
	 */
	private void updateGotoTrackMenu() {
		if (gotoTrackItem == null) {
			return;
		}

		boolean oldValue = gotoTrackItem.isVisible();
		boolean newValue = audioService != null
				&& trackIndex != -1
				&& isPlaylistActive()
				&& (playlist != null && playlist.getCurrentIndex() != trackIndex);

		if (oldValue != newValue) {
			gotoTrackItem.setVisible(newValue);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Polls the service once per second. The position is copied to the bar only while the service
	 * is on the shown track. The loop ends when playback stops or pauses, or when onStop has
	 * cleared seekBar or audioService.
	 */
	private Runnable progressUpdater = new Runnable() {
	    public void run() {
	    	if (seekBar == null || audioService == null) {
		    	return;
	    	}
	    	if (audioService.isPlaying() || audioService.isPaused()) {
        		boolean isActivePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        		boolean isActivePlayer = isActivePlaylist
        				&& audioService.currentTrackIndex == trackIndex;

        		if (isActivePlayer) {
	        		int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
        		}
		        // Reschedules only while playing, so a paused service gets one last update and
		        // then the loop ends.
		        if (audioService.isPlaying()) {
		            seekBar.postDelayed(progressUpdater, 1000);
		        }
	    	}
	    }
    };

	/**
	 * Handles the audio service connection and reconciles playlists once the service is live.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder wraps a reference that can yield null. In that case the connection is
			// ignored and audioServiceBound stays false.
			ServiceBinder svcBinder = (ServiceBinder) binder;
			audioService = (AudioService) svcBinder.serviceReference.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// Reconciliation: if the service holds the same playlist, its instance replaces
				// ours. If it holds another playlist, ours is handed over only when that one is
				// not preparing, playing or paused. If it holds none or an empty one, ours is
				// handed over.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
					} else {
						if (audioServicePlaylist.state == AudioService.PlaybackState.Preparing
								|| audioServicePlaylist.state == AudioService.PlaybackState.Playing
								|| audioServicePlaylist.state == AudioService.PlaybackState.Paused) {
							// Don't overwrite playing/paused but not visible activity
						} else {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// Returning to the track the service has paused shows steady rather than blinking
				// time.
				if (audioService != null &&
						playlist.getCurrentIndex() == trackIndex &&
						audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem current = playlist.getCurrentItem();
					if (current != null && current.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}

			} else {
				// Without a playlist of its own, the screen adopts the service's playlist when it
				// is non-empty, has the matching player type and belongs to this class. It matches
				// when its owner class name equals this class's name or its owner name is part of
				// that name, and the service's current track is then loaded.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null
						&& audioServicePlaylist.size() > 0
						&& audioService.getPlayerType() == 2) {
					String className = Podcast37472_Episode.this.getClass().getName();
					if (className.equals(audioServicePlaylist.ownerClassName)
							|| className.contains(audioServicePlaylist.ownerName)) {
						playlist = audioServicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		// Runs when the service process goes away unexpectedly. Later calls then see a null
		// service and skip service work.
		public void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Handles the cache service connection. It selects the shared cache file and merges this
	 * screen's own file, refreshes the shown track's status, and restores the saved position only
	 * when the service is not playing that track, since a playing track's position comes from the
	 * service.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			ServiceBinder svcBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) svcBinder.serviceReference.get();
			audioCacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndLoad("Podcast37472_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.url);
						boolean isActivePlaylist = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isActiveTrack = isActivePlaylist
								&& audioService.currentTrackIndex == trackIndex;

						if (!isActiveTrack) {
							restoreProgress(item.url);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Reacts to cache broadcasts. LOADED is matched against the two cache file names this screen
	 * loads; every other action applies only when its URI equals the shown track's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast37472_cache.dat"))) {
					updateDownloadMenuItems(); 
				}
		    } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {
		    	String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
		    	if (uriString != null && uriString.length() > 0) {
		    		if (uriString.equals(getCurrentFile())) {
						updateDownloadMenuItems();
		    		}
		    	}
		    } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action)) {
		    	String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
		    	if (uriString != null && uriString.length() > 0) {
		    		if (uriString.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
		    			setStatusText(CacheItem.CacheState.DOWNLOADED);
		    			storeCacheStatus(uriString, CacheItem.CacheState.DOWNLOADED);
		    		}
		    	}
		    } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
		    	String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
		    	if (uriString != null && uriString.length() > 0) {
		    		if (uriString.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
		    			setStatusText(CacheItem.CacheState.DOWNLOADED);
		    			storeCacheStatus(uriString, CacheItem.CacheState.DOWNLOADED);
		    		}
		    	}
		    } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
		    	String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
		    	if (uriString != null && uriString.length() > 0) {
		    		if (uriString.equals(getCurrentFile())) {
						// The deleted message stays for 4.5 seconds. The status is then rebuilt
						// from the service (playing, paused) or from the cache, and the menus are
						// updated.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Reset the status
							handler.postDelayed(new Runnable() {

								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheState.PLAYING);
										} else
										if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheState.PAUSED);
										} else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									} else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast37472_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
		    		}
		    	}
		    } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
		    	String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
		    	if (uriString != null && uriString.length() > 0) {
		    		if (uriString.equals(getCurrentFile())) {
		    			setStatusText(CacheItem.CacheState.CANCELLED);
		    			updateDownloadMenuItems();
		    		}
		    	}
		    } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
		    	String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
		    	if (uriString != null && uriString.length() > 0) {
		    		if (uriString.equals(getCurrentFile())) {
		    			String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
		    			if (errorMessage != null && errorMessage.length() > 0) {
			    			setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    			} else {
			    			setStatusText(CacheItem.CacheState.ERROR);
		    			}
		    			updateDownloadMenuItems();
		    		}
		    	}
		    } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		    	String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
		    	if (uriString != null && uriString.length() > 0) {
		    		if (uriString.equals(getCurrentFile())) {
			    		String statusString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATUS");
			    		if (statusString != null) {
			    			CacheItem.CacheState newStatus = CacheItem.CacheState.valueOf(statusString);
			    			setStatusText(newStatus);
			    			updateDownloadMenuItems();
			    		}
		    		}
		    	}
		    }
		}
	}

	/**
	 * Reacts to playback service broadcasts about state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");

				// A state change is applied only for the matching player type, when the playlist's
				// current index equals the shown track and the broadcast item is that same item.
				// Any other state change resets the bar and shows the play button.
				if (playerType == 2
						&& playlist != null
						&& item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(pbState == AudioService.PlaybackState.Playing);
					if (pbState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.PLAYING));
					} else if (pbState == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheState.PAUSED);
		            } else if (pbState == AudioService.PlaybackState.Stopped) {
		                resetSeekBar();
						startBlinking();
						setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheState.STOPPED));
					} else if (pbState == AudioService.PlaybackState.Preparing) {
						startBlinking();
						if (playlist != null) {
							AudioItem current = playlist.getItem(trackIndex);
							if (current != null && current.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isCached(current.url)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					// The go-to-track item is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
						updateGotoTrackMenu();
					}
				} else {
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for the shown file move the bar and time text and are saved to
				// the cache, so progress survives leaving the screen.
				String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
				if (isCurrentFile(uriString)) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(uriString, seekPosition);
					}
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track only when it plays this same playlist and the
				// index differs from the one shown.
				int newTrackIndex = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", -1);
				if (newTrackIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newTrackIndex);
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to download progress, cancel and error broadcasts for the shown track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentFile())) {
					long currentBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES", 0);
					// With a known total, the text shows "x of y" sizes and the bar shows
					// progress. With a total of 0 only the downloaded size is shown and the bar is
					// left alone.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter
								.formatDownloadProgress(context,
										currentBytes,
										totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both byte counts go through the same toProgressUnits conversion before
						// reaching the int-based ProgressBar.
						int progressUnits = TimeFormatter.toProgressUnits(currentBytes);
						int maxUnits = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(maxUnits);
							downloadProgress.setProgress(progressUnits);
							// The bar hides itself once progress reaches max: 5 of 10 units stays
							// visible, 10 of 10 is gone.
							downloadProgress.setVisibility(progressUnits < maxUnits ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter
								.formatBytes(context,
										currentBytes,
										context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFile())) {
						setStatusText(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
				String uriString = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0) {
					if (uriString.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
			    			setStatusMessage(context.getString(R.string.error_message, errorMessage));
		    			} else {
			    			setStatusText(CacheItem.CacheState.ERROR);
		    			}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37472_activity_title);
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
	 * Parent activity class names come from the activity_000_classes string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
	      return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with this activity and the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
	    return reachabilityChecker.isReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
	    setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onBackPressed() {
    	finish();
    	super.onBackPressed();
    }

    /**
     * Inflates the episode controls into the stub, wires the play, pause and button-area views to
     * their click listeners and context menus, resolves the analytics activity index once, loads
     * the ad banner, and applies the theme-derived tint. The track itself is loaded in onStart
     * once the playlist is fetched.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37472_activity_title);

	    ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
	    if (musicControlsView != null) {
		    musicControlsView.setLayoutResource(R.layout.episode_controls);
		    // NO_ID keeps the inflated layout's own root id instead of replacing it.
		    musicControlsView.setInflatedId(ViewStub.NO_ID);
		    View musicControlsActualView = musicControlsView.inflate();
		    if (musicControlsActualView == null) {
			    musicControlsView.setVisibility(View.GONE);
		    }
	    }

        if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
            // A long press on each of these views opens the menu built by onCreateContextMenu.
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

	    if (activityId == -1) {
		    activityId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev453956.app976468.Podcast37472");
	    }

        if (savedInstanceState != null) {
        	trackIndex = savedInstanceState.getInt(KEY_TRACK);
        	if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
        	}
        }
        if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
        	if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37472_PlaylistManager.getCurrentPlaylist();
	    		loadTrack(i);
        	}
        }

	    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// 0xffffffff makes applyTintColor resolve the colour from the toolbar theme.
		applyTintColor(0xffffffff);
    }

    /**
     * Handles a new intent delivered to an existing instance. The playlist is refreshed from the
     * manager when it has one, and a TRACK_INDEX of -1 keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
        	setIntent(intent);

	    	// Fetch the current list, if any, from the PlaylistManager
			Playlist currentPlaylist = Podcast37472_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

	    	int i = intent.getIntExtra("TRACK_INDEX", -1);
	    	if (i != -1) {
	    		loadTrack(i);
	    	}
    	}
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

	    AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
    protected void onDestroy() {
        // The blink timer must stop before the activity goes away, so its runnable no longer
        // touches the view.
        stopBlinking();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Handles the context menu entries 11 to 19 added in onCreateContextMenu: download and play,
     * download, cancel, stream, play in the preferred mode, pause, stop, rewind and delete. While
     * the cache service is unbound, download and delete are sent as start intents to the cache
     * service, and cancel is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
        	case 11: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// A fresh request code keeps each autoplay PendingIntent distinct from
						// earlier ones.
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast37472.buildPlayIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
						} else {
							Intent dlIntent = new Intent(
									"com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
							dlIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
							dlIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", playIntent);
							startService(dlIntent);
						}
						break;
					}
				}
				return true;
        	}

        	case 12: {
        		if (audioCacheService != null) {
        			audioCacheService.queueDownload(getCurrentFile(), false);
        		} else {
        			Intent dlIntent = new Intent(
        					"com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
        					null,
        					getApplicationContext(),
        					AudioCacheService.class);
					dlIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					dlIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
					startService(dlIntent);
        		}
        		return true;
        	}

        	case 13: {
        		if (audioCacheService != null) {
        			audioCacheService.cancelDownload(getCurrentFile());
        		}
        		return true;
        	}

        	case 14: {
        		startPlayback(PlayerType.STREAM);
        		break;
        	}

        	case 15: {
        		startPlayback(playMode);
        		break;
        	}

        	case 16: {
        		pausePlayback();
        		return true;
        	}

        	case 17: {
				if (isPlaylistActive()) {
					i = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(i);
				}
				return true;
        	}

        	case 18: {
        		// Rewind
        		if (isPlaylistActive()) {
					// Rewind seeks the service to 0 and clears the saved progress of the service's
					// current item. The bar is reset only when that item is the shown one.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.url, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
        		return true;
        	}

        	case 19: {
        		if (audioCacheService != null) {
        			audioCacheService.deleteCache(getCurrentFile());
        		} else {
        			Intent deleteIntent = new Intent(
        					"com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
        					null,
        					getApplicationContext(),
        					AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
        		}
        		return true;
        	}

            default:
            	return super.onContextItemSelected(item);
        }

	    String activityTitle = getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Built anew for each long press from the current state. Without a cache service or playlist,
     * only the header is set. An uncached, downloadable track gets download, cancel, stream, pause
     * and stop entries as their states allow; other tracks get play, pause and stop. Rewind and
     * delete are added last for any track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	if (menu == null) {
    		return;
    	}

    	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	if (audioCacheService == null) {
    		return;
    	}
		if (playlist == null) {
			return;
		}
		boolean isDownloadable = playlist.getItem(trackIndex) != null
				&& playlist.getItem(trackIndex).isDownloadable()
				&& !audioCacheService.isCached(getCurrentFile());
		if (isDownloadable) {
	    	if (canDownload) {
				if (isDownloadable(getCurrentFile())) {
	    			addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
			}
			if (isDownloading(getCurrentFile())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

		    String uri = getCurrentFile();
			CacheItem.CacheState status = audioCacheService != null
					? audioCacheService.getStatus(uri)
					: CacheItem.CacheState.NONE;
			// Stream is offered only when the cache is not already busy with or holding this file.
			// For example, QUEUED or ERROR keep it, while DOWNLOADING or PAUSED hide it.
			boolean showStream = !(status == CacheItem.CacheState.STREAMING
					|| status == CacheItem.CacheState.DOWNLOADING
					|| status == CacheItem.CacheState.DOWNLOADED
					|| status == CacheItem.CacheState.PLAYING
					|| status == CacheItem.CacheState.PAUSED);

			if (showStream) {
	    		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}

    		if (isCurrentTrackActive() && audioService.isPlaying()) {
    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
    		}
    		if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
    		}
		} else {
			if (audioService == null) {
				if (!(isCurrentTrackActive() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			} else {
				if (!(isCurrentTrackActive() && audioService.isPlaying())) {
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
	    		if (isCurrentTrackActive() && audioService.isPlaying()) {
	    			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	    		}
	    		if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
	    			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
	    		}
			}
		}
		// Rewind is offered only once the bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		// Delete appears whenever the shown file is in the cache.
		if (audioCacheService.isCached(getCurrentFile())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}

    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
    	// trackIndex is read back in onCreate and reloaded in onStart.
    	state.putInt(KEY_TRACK, trackIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Fetches the playlist if needed and loads the saved or requested track, reads the play mode,
     * binds the playback service, starts and binds the cache service (or reloads its files when
     * still bound), registers the three receivers, and refreshes the bar. That last refresh needs
     * a bound service; otherwise onServiceConnected does it.
     */
    @Override
    protected void onStart() {
        super.onStart();
    	
    	// Fetch the current list, if any, from the PlaylistManager
    	if (playlist == null) {
    		playlist = Podcast37472_PlaylistManager.getCurrentPlaylist();
    	}
    	if (playlist != null) {
        	int i = -1;
        	// A track already shown or restored wins over the intent's TRACK_INDEX.
        	if (trackIndex != -1) {
				i = trackIndex;
				loadTrack(i);
        	} else {
                Intent intent = getIntent();
            	if (intent != null) {
            		i = intent.getIntExtra("TRACK_INDEX", -1);
            		if (i != -1) {
    		    		loadTrack(i);
            		}
            	}        		
        	}
        }
        
        playMode = PodcastPreferences.getDefaultPlayMode(this);

    	if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
	    	// The playback service is only bound here, not started; startAudioService starts it
	    	// when playback begins.
	    	Intent i = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, getApplicationContext(), AudioService.class);
	    	i.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
	        bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}

    	if (!audioCacheBound && !audioCacheStarted) {
    		audioCacheStarted = true;
    		Intent i = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START",
    				null,
    				getApplicationContext(),
    				AudioCacheService.class);
			startService(i);
			// Started and bound with BIND_IMPORTANT as well as auto-create, so the cache service
			// keeps running after this screen unbinds.
			bindService(i, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	} else if (audioCacheBound) {
    		if (audioCacheService != null) {
				// When already bound, the cache files are selected and merged again, as in the
				// connection callback.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.mergeAndLoad("Podcast37472_cache.dat");
    		}
    	}

    	if (audioServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
    		// With the default category in the filter, broadcasts that carry that category still
    		// match.
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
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
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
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
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
    		}
    	}

		updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is asked to save before the service reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Bound flags and service fields are reset so the next onStart binds afresh, and callbacks
        // in between see null services.
        if (audioServiceBound) {
        	unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (audioCacheBound) {
        	unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
        	fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
        	audioCacheServiceReceiver = null;
        }

        // Clearing seekBar also ends the progressUpdater loop at its next tick.
        statusText = null;
		seekBar = null;
    }

    /**
     * Inflates the options menu and keeps handles to the go-to-track, download, cancel and delete
     * items so the updaters can toggle them later. When sharing is on, the share item is pinned to
     * the action bar with its icon; otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

	    if (showShareItem) {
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
     * Recomputes visibilities each time the menu is shown. Go-to-track also requires a current
     * index other than -1. Download, cancel and delete follow the same rules as
     * updateDownloadMenuItems, except that cancel also covers a QUEUED download through
     * isDownloading, and all three are hidden while downloads are disabled or nothing is bound.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (gotoTrackItem != null) {
    		if (playlist != null && audioService != null) {
    			boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
	    		int currentIndex = playlist.getCurrentIndex();
	    		gotoTrackItem.setVisible(same && currentIndex != -1 && currentIndex != trackIndex);
    		} else {
	    		gotoTrackItem.setVisible(false);
    		}
    	}
		if (canDownload && audioCacheService != null && playlist != null) {
			String uri = getCurrentFile();
			boolean showDownloadItems = playlist.getItem(trackIndex) != null
					&& playlist.getItem(trackIndex).isDownloadable()
					&& !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(showDownloadItems && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(showDownloadItems && isDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(!showDownloadItems && audioCacheService.isCached(getCurrentFile()));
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

    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case R.id.rewind: {
        		if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem aItem = playlist.getCurrentItem();
						if (aItem != null) {
							audioCacheService.setProgress(aItem.url, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
        		return true;
        	}

        	// Jumps the screen to the track the playlist marks as current, or explains with a
        	// toast why it cannot.
        	case R.id.goto_current_track: {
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
        	}

        	case R.id.stop: {
        		if (isPlaylistActive()) {
					Intent i = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);
					startService(i);
				}
				return true;
        	}

        	case R.id.cancel_download: {
        		if (audioCacheService != null) {
        			audioCacheService.cancelDownload(getCurrentFile());
        		}
        		return true;
        	}

        	case R.id.delete: {
        		if (audioCacheService != null) {
        			audioCacheService.deleteCache(getCurrentFile());
        		} else {
        			Intent deleteIntent = new Intent(
        					"com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
        					null,
        					getApplicationContext(),
        					AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					startService(deleteIntent);
        		}
        		return true;
        	}

        	case R.id.download: {
        		if (audioCacheService != null) {
        			audioCacheService.queueDownload(getCurrentFile(), false);
        		} else {
        			Intent dlIntent = new Intent(
        					"com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
        					null,
        					getApplicationContext(),
        					AudioCacheService.class);
					dlIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					dlIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
					startService(dlIntent);
        		}
        		return true;
        	}

            case R.id.preferences: {
	            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
            }

	        // Builds share text as title, an optional parenthesised list of author, album and
	        // formatted date, then the URL. For example, author "A", no album and a parseable date
	        // give "Title (A, date) url". When the date is the only field and does not parse, the
	        // parentheses stay empty.
	        case R.id.share: {
				String trackName = "";
				String label = getTitle().toString();
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						trackName = currentItem.title;

						String author = currentItem.artist;
						String album = currentItem.album;
						String dateString = currentItem.date;
						boolean showAuthor = author != null && author.length() > 0;
						boolean showAlbum = album != null && album.length() > 0;
						boolean showDate = dateString != null && dateString.length() > 0;
						if (showAuthor || showAlbum || showDate) {
							trackName += " (";
							if (showAuthor) {
								trackName += author;
								if (showAlbum) {
									trackName += ", " + album;
								}
								if (showDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showAlbum) {
								trackName += album;
								if (showDate) {
									Date date = DateParser.parse(dateString);
									if (date != null) {
										trackName += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (showDate) {
								Date date = DateParser.parse(dateString);
								if (date != null) {
									trackName += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							trackName += ")";
						}
						trackName += " ";
						trackName += currentItem.url;
					}
					label = trackName;
				}
        		Intent sendIntent = new Intent(Intent.ACTION_SEND);        		
        		sendIntent.setType("text/plain");
        		// The label fills the listening_to string. Without a playlist it stays the window
        		// title.
        		sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, label));
        		startActivity(sendIntent);
        		return true;
            }

        	default:
	            return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * An accent of 0xffffffff leaves the backgrounds unchanged; any other value colours the
	 * controls and header. The toolbar text colour then goes to applyTintColor, where 0xffffffff
	 * again means a theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady(int accentColor, int toolbarTextColor) {
		if (accentColor != 0xffffffff) {
			this.accentColor = accentColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.accentColor);
			}
			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.accentColor);
			}
		}

		applyTintColor(toolbarTextColor);
	}
}
