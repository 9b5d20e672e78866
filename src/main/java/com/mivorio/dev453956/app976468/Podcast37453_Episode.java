/*
 * Shows one episode from a loaded podcast playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. The activity binds to an audio playback service and an
 * audio cache service in onStart and unbinds both in onStop, so either reference can be null at
 * any moment and nearly every method checks it first. Playback starts by sending action intents to
 * the playback service; cache actions go to the bound cache service, or to start intents when it
 * is not bound. Three local broadcast receivers carry playback state, position and download
 * progress back into the seek bar, time labels, status text, play/pause buttons and options menu.
 * The playlist and trackIndex fields decide whether the service's current track is the one on
 * screen, and most UI decisions hinge on that comparison.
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

import com.mivorio.dev453956.app976468.CacheItem.CacheState;

import java.util.Date;

/**
 * Parent lookup, toolbar handling, analytics naming and content layout come from overriding
 * MivorioActivity hooks further down; everything else is episode playback and cache handling.
 */
public class Podcast37453_Episode extends MivorioActivity {

	/**
	 * Item ids for the long-press context menu; onContextItemSelected switches on them, so each
	 * value must stay distinct from the others added in onCreateContextMenu.
	 */
	private static final int MENU_ITEM_AUDIO_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_ITEM_AUDIO_DOWNLOAD = 12;
	private static final int MENU_ITEM_AUDIO_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_AUDIO_STREAM = 14;
	private static final int MENU_ITEM_AUDIO_PLAY = 15;
	private static final int MENU_ITEM_AUDIO_PAUSE = 16;
	private static final int MENU_ITEM_AUDIO_STOP = 17;
	private static final int MENU_ITEM_AUDIO_REWIND = 18;
	private static final int MENU_ITEM_AUDIO_DELETE = 19;

	/**
	 * View references are looked up lazily on first use and cached; onStop clears statusText and
	 * seekBar so that the next lookup fetches them again.
	 */
	private View controlsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView statusText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is first
	 * built, and every visibility update skips them while null.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Set by audioConnection when the bind completes and cleared in onStop or on disconnect; null
	 * means no live playback service to query.
	 */
	private AudioService audioService;
    /**
     * Set by cacheConnection; null means cache status, progress and download calls cannot be made
     * directly and the code falls back to start intents or does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean audioServiceBound;
    private boolean cacheBound;
    /**
     * Set before each bindService call so that onStart and startAudioService do not ask for a
     * second bind while one is pending; onStop clears them together with the bound flags.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    private Playlist playlist;
    /**
     * -1 means the activity index has not been looked up yet; onCreate fills it once.
     */
    int appId = -1;
    /**
     * Index of the shown item in playlist, or -1 when nothing is shown; only showTrack changes it,
     * and only when the index resolves to an item. It is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    private final Handler handler = new Handler();
    /**
     * Static, so one value is shared by every instance; it gates the download entries in both the
     * context menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Flipped on each tick of the blink runnable to alternate the current-time label between shown
     * and hidden.
     */
    private boolean blinkVisible;
    /**
     * Mode used by the play button and the context menu Play item; onStart replaces it with the
     * mode from the podcast preferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * Colour applied to the control icons and labels; applyToolbarColor overwrites it.
	 */
	private int filterColor = -536870913;
	private boolean showShareAction = true;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

	/**
	 * Adds an entry only when the menu has no item with that id yet, so reaching the same action
	 * twice still yields a single entry.
	 */
	private static void addMenuItemIfAbsent(final ContextMenu menu, final int itemId,
										final int titleResId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, titleResId);
		}
	}

	/**
	 * Passing Color.WHITE means use the theme's toolbar colour: the toolbar_theme attribute is
	 * resolved and its colour read; if the attribute resolves to 0 the previous filterColor stays.
	 * Any other value is used as is. The colour then tints the play and pause icons and colours
	 * five labels, and each view is skipped if this layout lacks it.
	 */
	private void applyToolbarColor(final int filterColor) {
		if (filterColor == Color.WHITE) {
			final int attrId = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);

			if (attrId != 0) {
				this.filterColor = ThemeUtils.resolveColor(
						ThemeUtils.resolveThemeValue(this, attrId));
			}
		} else {
			this.filterColor = filterColor;
		}

		// SRC_IN keeps the icon's shape from its own alpha and replaces its colours with the
		// filter colour.
		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.filterColor,
										PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(this.filterColor,
										PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(this.filterColor);
		}

		textView = (TextView) findViewById(R.id.status_text);

		if (textView != null) {
			textView.setTextColor(this.filterColor);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null) {
			textView.setTextColor(this.filterColor);
		}

		textView = (TextView) findViewById(R.id.track_text);

		if (textView != null) {
			textView.setTextColor(this.filterColor);
		}

		textView = (TextView) findViewById(R.id.date_text);

		if (textView != null) {
			textView.setTextColor(this.filterColor);
		}
	}

	/**
	 * False while the cache service is unbound. Otherwise a download can start unless the URL is
	 * already queued, downloading, downloaded or playing; every other state, NONE, PAUSED and
	 * CANCELLED included, allows it.
	 */
	private boolean canStartDownload(final String uri) {
		if (this.audioCacheService == null) {
			return false;
		} else {
			final CacheState status = this.audioCacheService.getStatus(uri);
			return !((status == CacheState.QUEUED)
					|| (status == CacheState.DOWNLOADING)
					|| (status == CacheState.DOWNLOADED)
					|| (status == CacheState.PLAYING));
		}
	}

	/**
	 * Callers often test this and then use this.seekBar directly, relying on the lookup having
	 * stored the view in the field.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return this.seekBar;
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress =
							(ProgressBar) findViewById(R.id.download_progress);
		}

		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * An empty name never matches. getCurrentFile returns "" when no item is shown, so without the
	 * length check an empty broadcast file name would match the "no track" case.
	 */
	private boolean isCurrentFile(final String fileName) {
		return ((fileName != null)
				&& (fileName.length() > 0)
				&& fileName.equals(getCurrentFile()));
	}

	/**
	 * Despite the name, this does not check that audio is playing; it only checks that the service
	 * holds the same playlist and that its current index equals the shown track. Callers add
	 * isPlaying() or isPaused() where the actual state matters.
	 */
	private boolean isCurrentTrackPlaying() {
		return (this.audioService != null)
				&& (this.playlist != null)
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
				&& (this.audioService.currentTrackIndex == this.trackIndex);
	}

	/**
	 * Same playlist test as isCurrentTrackPlaying but for any track in it, which is what the stop
	 * and rewind actions use.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService != null)
				&& (this.playlist != null)
				&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(final String uri) {

		if (this.audioCacheService == null) {
			return false;
		}

		final CacheState status = this.audioCacheService.getStatus(uri);
		return (status == CacheState.QUEUED)
				|| (status == CacheState.DOWNLOADING);
	}

	/**
	 * The shown item's URL is the key for every cache service call. The result is "" when there is
	 * no playlist or the index does not resolve to an item.
	 */
	private String getCurrentFile() {
		String result = "";

		if (this.playlist != null) {
			final AudioItem audioItem =
								this.playlist.getItem(this.trackIndex);

			if (audioItem != null) {
				result = audioItem.url;
			}
		}

		return result;
	}

	/**
	 * Returns the seek bar's progress in milliseconds, or 0 when the bar is not in the layout.
	 */
	private int getSeekPosition() {
		int result = 0;

		if (getSeekBar() != null) {
			result = this.seekBar.getProgress();
		}

		return result;
	}

	/**
	 * Acts only when the service is on the shown track, so the pause button cannot pause another
	 * episode. The cache status is set to PAUSED before the PAUSE intent is sent, so a status
	 * query made right away already reads paused.
	 */
	private void pausePlayback() {
		if ((this.audioService != null)
			&& (this.playlist != null)
			&& this.playlist.isSamePlaylist(
										this.audioService.getPlaylist())
			&& (this.audioService.currentTrackIndex == this.trackIndex)) {

			if (this.audioCacheService != null) {
				this.audioCacheService.setStatus(getCurrentFile(),
												CacheState.PAUSED);
			}

			final Intent intent = new Intent(
					"com.mivorio.dev453956.app976468.audio.action.PAUSE",
					null,
					getApplicationContext(),
					AudioService.class);

			startService(intent);
		}
	}

	/**
	 * Does nothing unless the index is valid. When the service is bound it first receives this
	 * playlist with auto-start on. The item then picks one of four paths: assets and local files
	 * play at once; downloadable, non-live items play from the cache when cached; otherwise they
	 * stream in STREAM mode; in any other mode a download is queued. Live streams and remote items
	 * that are not downloadable match no branch and get no action here.
	 */
	private void playWithMode(final PlayerType playerType) {
		if ((this.playlist != null)
				&& this.playlist.isValidIndex(this.trackIndex)) {

			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setAutoStart(true);
			}

			final AudioItem audioItem = this.playlist.getItem(this.trackIndex);

			if (audioItem != null) {

				// Direct path: the seek bar position goes into SEEK_TO and is also stored as cache
				// progress, so restoreProgress finds the same position later.
				if (audioItem.isAsset() || audioItem.isLocalFile()) {
					final Intent intent = new Intent(
							"com.mivorio.dev453956.app976468.audio.action.PLAY",
							null,
							getApplicationContext(),
							AudioService.class);

					intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX",
										this.trackIndex);

					intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
										2);

					// For example, with the bar at 65000 the service is told to start at 65000 ms
					// and 65000 is stored for this URL.
					final int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO",
									seekTo);

					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(audioItem.url, seekTo);
					}

					setCacheStatus(CacheState.PLAYING);

					startAudioService(intent);
				} else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {

					// This check comes first, so an unbound cache service blocks streaming as well
					// as cached playback and only shows the toast.
					if (this.audioCacheService == null) {
						Toast.makeText(
								this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					} else if (this.audioCacheService.isCached(audioItem.url)) {
						final Intent intent = new Intent(
								"com.mivorio.dev453956.app976468.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);

						intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX",
										this.trackIndex);
						intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
										2);

						final int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO",
										seekTo);

						this.audioCacheService.setProgress(audioItem.url,
															seekTo);

						// The label shows STREAMING only when the service's current item is this
						// file and the service reports it is streaming; any other case shows
						// PLAYING.
						setCacheStatus((this.audioService != null)
								&& isCurrentFile(this.audioService.
																getCurrentItem().
																		url)
								&& this.audioService.isStreaming()
										? CacheState.STREAMING
										: CacheState.PLAYING);

						startAudioService(intent);
					} else if (playerType == PlayerType.STREAM) {
						final Intent intent = new Intent(
									"com.mivorio.dev453956.app976468.audio.action.PLAY",
									null,
									getApplicationContext(),
									AudioService.class);

						intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX",
										this.trackIndex);

						intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
										2);

						final int seekTo = getSeekPosition();
						intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO",
										seekTo);

						this.audioCacheService.setProgress(audioItem.url,
																seekTo);

						setCacheStatus((this.audioService != null)
									&& isCurrentFile(this.audioService.
																getCurrentItem().url)
									&& this.audioService.isPlayingFromCache()
											? CacheState.PLAYING
											: CacheState.STREAMING);

						startAudioService(intent);
					} else if (canStartDownload(audioItem.url)
								&& (audioItem.url != null)
										&&
							(audioItem.url.length() > 0)) {

						if (StorageUtils.isExternalStorageAvailable()) {
							// The current position is stored first so that playback can resume
							// from it once the file is cached; queueDownload gets true where the
							// menu download actions pass false together with an AUTOPLAY false
							// extra in the intent fallback.
							this.audioCacheService.setProgress(
														audioItem.url,
														getSeekPosition());

							// A false return means the cache service did not accept the download,
							// which is reported with a toast.
							if (!this.audioCacheService.
															queueDownload(
																	audioItem.url,
																	true)) {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_download,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(
									Podcast37453_Episode.this,
									R.string.error_external_storage_not_available,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the bar to 0 and the label to 0:00 without changing the stored cache progress.
	 */
	private void resetSeekBar() {

		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Only a positive stored progress is applied; 0 or a missing entry leaves the bar as it is.
	 * For example, a stored 125000 moves the bar to 125000 and the label to that time formatted.
	 */
	private void restoreProgress(final String uri) {

		if (this.audioCacheService != null) {
			final int progress = this.audioCacheService.getProgress(uri);

			if ((progress > 0) && (getSeekBar() != null)) {
				this.seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * STOPPED and READY show an empty label; every other state shows its own localised label.
	 */
	private void setCacheStatus(final CacheState status) {

		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			if (((status == CacheState.STOPPED)
					|| (status == CacheState.READY))) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setCurrentTime(final String text) {

		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setText(text);
		}
	}

	/**
	 * Swaps the play and pause buttons and repoints the click handler of the whole button area, so
	 * a tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void setPlayingControls(final boolean isPlaying) {

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.controlsView == null) {
			this.controlsView = findViewById(R.id.buttons);
		}

		if (this.controlsView != null) {
			this.controlsView.setOnClickListener(
									isPlaying
											? this.pauseClickListener
											: this.playClickListener);
		}

		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying
											? View.GONE
											: View.VISIBLE);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying
											? View.VISIBLE
											: View.GONE);
		}
	}

	private void setStatusText(final String text) {

		if (this.statusText == null) {
			this.statusText = (TextView) findViewById(R.id.status_text);
		}

		if (this.statusText != null) {
			this.statusText.setText(text);
		}
	}

	private void setTotalTime(final String text) {

		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText(text);
		}
	}

	/**
	 * Central refresh for a track. If the index does not resolve to an item nothing changes,
	 * trackIndex included. Otherwise it stores the index, fills the text fields, status, duration
	 * and stored progress, refreshes both menu helpers, and finally matches the controls, blinking
	 * and status to the service's state when the service is on this track.
	 */
	private void showTrack(final int trackIndex) {

		if (this.playlist != null) {
			final AudioItem audioItem =
							this.playlist.getItem(trackIndex);

			if (audioItem != null) {
				this.trackIndex = trackIndex;
				final String title = audioItem.title;
				final String desc = audioItem.description;
				String date = "";

				// A date that DateParser cannot read is shown as the raw feed string instead of a
				// relative time.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date parsedDate = DateParser.parse(audioItem.date);
					Date nowDate = new Date();

					if (parsedDate != null) {
						// Relative span such as minutes, hours or days ago, measured to the
						// minute, with abbreviated units and month names.
						date = DateUtils.getRelativeTimeSpanString(
								parsedDate.getTime(),
								nowDate.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = audioItem.date;
					}
				}

				TextView textView = (TextView) findViewById(R.id.title_text);

				if (textView != null) {
					textView.setText(title);
				}

				textView = (TextView) findViewById(R.id.track_text);

				if ((this.trackIndex != -1) && (this.playlist != null)) {
					// The label is 1-based: index 0 in a 12-item playlist reads as 1 of 12.
					final String track = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());

					if (textView != null) {
						textView.setText(track);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.date_text);

				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) findViewById(R.id.description_text);

				if (textView != null) {
					if (desc != null) {
						textView.setText(desc);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				String artist = "";

				final TextView artistHeadingTextView =
						(TextView) findViewById(R.id.artist_heading);

				final View artistLineView =
							findViewById(R.id.artist_line);

				final TextView artistTextView =
						(TextView) findViewById(R.id.artist_text);

				if (artist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(artist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}

					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// The label comes from the cache state first; the progress bar stays visible only
				// while this URL is downloading.
				updateCacheStatus(audioItem.url);
				CacheState status =
							(this.audioCacheService != null
									? this.audioCacheService.getStatus(audioItem.url)
									: CacheState.NONE);

				if (status != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Only a positive feed duration sets the total label and bar maximum; 0 leaves
				// them as they were.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

					if (getSeekBar() != null) {
						// The feed duration is in seconds while the bar works in milliseconds. For
						// example, 95 s gives a max of 95000, matching formatTime on progress.
						// updateSeekBar later replaces this with the service's own duration.
						this.seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// After the max, so that a saved position beyond the old max is not cut to it.
				restoreProgress(audioItem.url);

				updateCurrentTrackOption();
				updateCacheMenu();

				// With the service bound, the pause button shows only when it is playing this very
				// track. playbackState is null when the service is on another track or playlist,
				// so none of the branches below run then.
				if (this.audioService != null) {
					setPlayingControls(this.audioService.isPlaying() && isCurrentTrackPlaying());

					final AudioService.PlaybackState playbackState =
							isCurrentTrackPlaying() ? this.audioService.getPlaybackState() : null;

					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();

						setCacheStatus(
								resolveCacheState(
										getCurrentFile(),
										CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						// Paused blinks the current-time label; Playing and Stopped stop the blink
						// and show the label.
						startBlink();

						setCacheStatus(CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();

						status = resolveCacheState(getCurrentFile(),
															CacheState.STOPPED);

						setCacheStatus(status);
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();

						if (this.playlist != null) {
							final AudioItem trackItem =
								this.playlist.getItem(this.trackIndex);

							if ((trackItem != null)
									&& trackItem.isDownloadable()
									&& ((this.audioCacheService == null)
											|| !this.audioCacheService.isCached(trackItem.url))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (")
						.append(AnalyticsHelper.getActivityName(this, this.appId))
						.append(")");
			}
		}
	}

	/**
	 * Starting the service before binding keeps it running after onStop unbinds. When not yet
	 * bound the connection callback refreshes the seek bar later; when already bound the refresh
	 * happens here.
	 */
	private void startAudioService(final Intent intent) {
		startService(intent);

		if (!this.audioServiceBound) {
			this.audioBindRequested = true;

			bindService(
					intent,
					this.audioConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the status label keeps its previous
	 * text.
	 */
	private
	void updateCacheStatus(final String uri) {

		if (this.audioCacheService != null) {
			final CacheState status =
								this.audioCacheService.getStatus(uri);

			setCacheStatus(status);
		}
	}

	/**
	 * Recomputes the download, cancel and delete items and invalidates the menu only when a
	 * visibility actually changed, since download progress broadcasts call this repeatedly.
	 * canDownload means a downloadable item not in the cache; cancel here needs the DOWNLOADING
	 * state, while onPrepareOptionsMenu also accepts QUEUED. Without the cache service or a
	 * playlist all three are hidden.
	 */
	private void updateCacheMenu() {
		boolean refreshMenu = false;

		if ((this.audioCacheService != null)
				&& (this.playlist != null)) {
			final String currentFile = getCurrentFile();
			final AudioItem audioItem = this.playlist.getItem(
																	this.trackIndex);
			final boolean canDownload = ((audioItem != null)
												&& audioItem.isDownloadable())
											&& !this.audioCacheService.
																isCached(currentFile);

			if (this.downloadItem != null) {
				final boolean downloadVisible =
										this.downloadItem.isVisible();

				final boolean newVisibility = canDownload
												&& canStartDownload(currentFile);

				if (downloadVisible != newVisibility) {
					this.downloadItem.setVisible(newVisibility);
					refreshMenu = true;
				}
			}

			if (this.cancelDownloadItem != null) {
				final boolean cancelVisible =
										this.cancelDownloadItem.isVisible();

				final boolean newVisibility = canDownload
												&& ((this.audioCacheService != null)
														&& (this.audioCacheService.getStatus(currentFile)
																== CacheState.DOWNLOADING));

				if (cancelVisible != newVisibility) {
					this.cancelDownloadItem.setVisible(newVisibility);
					refreshMenu = true;
				}
			}

			if (this.deleteItem != null) {
				final boolean deleteVisible = this.deleteItem.isVisible();

				// Delete needs canDownload to be false and download needs it true, so the two are
				// never visible together.
				final boolean newVisibility = !canDownload
												&& this.audioCacheService.isCached(
																getCurrentFile());

				if (deleteVisible != newVisibility) {
					this.deleteItem.setVisible(newVisibility);
					refreshMenu = true;
				}
			}
		} else {
			if ((this.downloadItem != null) && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				refreshMenu = true;
			}

			if ((this.cancelDownloadItem != null) && this.cancelDownloadItem.
																			isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				refreshMenu = true;
			}

			if ((this.deleteItem != null) && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				refreshMenu = true;
			}
		}

		if (refreshMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The item is visible when the service plays this playlist and the playlist's current index
	 * differs from the shown one; for example shown 3 and current 5 shows it, and shown 5 hides
	 * it.
	 */
	private void updateCurrentTrackOption() {

		if (this.gotoCurrentItem != null) {
			final boolean oldVisibility = this.gotoCurrentItem.isVisible();

			final boolean newVisibility = (this.audioService != null)
					&& (this.trackIndex != -1)
					&& isPlayingThisPlaylist()
					&& !((this.playlist != null)
							&& (this.playlist.getCurrentIndex() == this.trackIndex));

			if (oldVisibility != newVisibility) {
				this.gotoCurrentItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Always looks the bar up again rather than using the cached field. When the service is
	 * prepared on this track, the service's duration and position drive the bar and labels;
	 * otherwise the cache's stored progress does. Afterwards the change listener is installed and
	 * the play/pause controls are set.
	 */
	private void updateSeekBar() {

		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null && this.audioService != null) {
			final boolean samePlaylist = ((this.playlist != null)
												&& this.playlist.
																isSamePlaylist(
																		this.audioService.getPlaylist()));

			final boolean sameTrack = samePlaylist
											&& (this.audioService.currentTrackIndex
														== this.trackIndex);

			if (this.audioService.isPrepared() && sameTrack) {
				// The service's duration replaces the max derived from the feed in showTrack.
				this.seekBar.setMax(this.audioService.getDuration());

				final int position = this.audioService.getPosition();

				// A position of 0 or below is shown as 0 and 0:00.
				if (position > 0) {
					this.seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatTime(position));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int duration = this.audioService.getDuration();
				setTotalTime(
						duration > 0
									? TimeFormatter.formatTime(duration)
									: "0:00");

				if (this.audioService.isPlaying()) {
					// Starts the one-second refresh loop in progressUpdater; it is started only
					// while playing and stops on its own once playback ends.
					this.seekBar.postDelayed(this.progressUpdater, 1000);
				}
			} else {
				final AudioItem audioItem =
									this.playlist != null
											? this.playlist.getItem(this.trackIndex)
											: null;

				if ((this.audioCacheService != null)
						&& (audioItem != null)) {
					final int progress =
						this.audioCacheService.getProgress(audioItem.url);

					if (progress > 0) {
						this.seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					this.seekBar.setProgress(0);
				}
			}

			// Only user drags act. The service is seeked only when it is on this track, but the
			// label and stored progress change either way, so a position picked before playing is
			// used by the next play.
			this.seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(
									final SeekBar seekBar,
									final int progress,
									final boolean fromUser) {

						if (fromUser && (audioService != null)) {

							if ((playlist != null)
									&& playlist.isSamePlaylist(
											audioService.getPlaylist())
									&& (audioService.currentTrackIndex == trackIndex)) {

								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatTime(progress));

							if (audioCacheService != null) {
								audioCacheService.setProgress(
													getCurrentFile(),
													progress);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

			// Uses sameTrack so a service playing another episode does not show the pause button
			// here.
			final boolean playing = (this.audioService.isPlaying()
										&& sameTrack);

			setPlayingControls(playing);
		}
	}

	// Refreshes the seek bar once a second while playback is running.
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// Runs while the service is playing or paused but re-posts itself only while playing,
			// so pausing or stopping ends the loop after one last update.
			if ((Podcast37453_Episode.this.seekBar != null)
					&& (Podcast37453_Episode.this.audioService != null)
					&& (Podcast37453_Episode.this.audioService.isPlaying()
							|| Podcast37453_Episode.this.audioService.isPaused())) {
				final boolean samePlaylist = ((Podcast37453_Episode.this.playlist
														!= null)
												&& Podcast37453_Episode.this.playlist.
																isSamePlaylist(
																		Podcast37453_Episode.this.audioService.getPlaylist()));

				final boolean sameTrack = samePlaylist
										&& (Podcast37453_Episode.this.audioService.currentTrackIndex ==
																			Podcast37453_Episode.this.trackIndex);

				// Progress is written only when the service is on the shown track; otherwise the
				// bar keeps what showTrack put there.
				if (sameTrack) {
					final int position = Podcast37453_Episode.this.audioService.getPosition();

					if (position > 0) {
						Podcast37453_Episode.this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						Podcast37453_Episode.this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (Podcast37453_Episode.this.audioService.isPlaying()) {
					Podcast37453_Episode.this.seekBar.postDelayed(this, 1000);
				}

				}
				  }
	};

	/**
	 * Both do nothing if the timer is missing; stopBlink also needs the label, which is found
	 * lazily by setCurrentTime.
	 */
	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	private void stopBlink() {

		if ((this.blinkTimer != null) && (this.currentTimeText != null)) {
			// The label is made visible after stopping so the blink cannot leave it hidden on an
			// off phase.
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A cache state of NONE, or no cache service, gives the default; for example an uncached track
	 * that starts playing reports PLAYING, while one with DOWNLOADED reports DOWNLOADED.
	 */
	private CacheState resolveCacheState(final String fileName,
										final CacheState defaultStatus) {
		CacheState status = (this.audioCacheService != null)
								? this.audioCacheService.getStatus(fileName)
								: CacheState.NONE;

		if (status == CacheState.NONE) {
			status = defaultStatus;
		}

		return status;
	}

	@Override
	protected boolean isDetailActivity() { return true; }

	@Override
	public
	String[] getParentClassNamesArray() {
		// Parent activity class names come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected
	boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected
	boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected
	boolean isToolbarEnabled() { return true; }

	@Override
	protected
	void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37453_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

	/**
	 * A white primary colour is ignored so the control and header backgrounds keep their layout
	 * colour; the text colour is always applied, and white there means the theme colour in
	 * applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {

		if (primaryColor != Color.WHITE) {
			this.toolbarColor = primaryColor;

			LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);

			if (linear != null) {
				linear.setBackgroundColor(this.toolbarColor);
			}

			linear = (LinearLayout) findViewById(R.id.episode_header);

			if (linear != null) {
				linear.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	public void onBackPressed() {
		// The activity is finished before the default back handling runs.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast37453_activity_title);

		// The controls layout goes into the stub; setInflatedId(View.NO_ID) leaves the inflated
		// root's own id in place instead of giving it the stub's id.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflatedView = stub.inflate();

			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			// A long press on play, pause or the button area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(this.playButton);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if (this.controlsView == null) {
			this.controlsView = findViewById(R.id.buttons);
		}

		if (this.controlsView != null) {
			registerForContextMenu(this.controlsView);
		}

		if (this.appId == -1) {
			this.appId = AnalyticsHelper.getActivityIndex(this,"com.mivorio.dev453956.app976468.Podcast37453");
		}

		// The restored index is kept so that onStart shows that track rather than the one named in
		// the launching intent.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");

			if ((this.playlist != null) && (this.trackIndex != -1)) {
				showTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1) {

			Intent intent = getIntent();

			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX",-1);

				this.playlist = Podcast37453_PlaylistManager.getLoadedPlaylist();

				showTrack(trackIndex);

				}

			}

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// White makes applyToolbarColor use the theme's toolbar colour until onToolbarSwatchReady
		// supplies one.
		applyToolbarColor(Color.WHITE);

		}

	/**
	 * Only the header is added unless both the cache service and the playlist are available. A
	 * missing, non-downloadable or cached item gets play, pause and stop by service state; an item
	 * that still needs downloading gets download, cancel and stream, plus pause and stop. Both
	 * cases may add rewind and delete.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu,
									final View view,
									final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) { return; }

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((this.audioCacheService != null)
				&& (this.playlist != null)) {
			final AudioItem audioItem = this.playlist.
															getItem(this.trackIndex);

			if ((audioItem == null)
					|| !audioItem.isDownloadable()
					|| this.audioCacheService.isCached(getCurrentFile())) {

				if (this.audioService == null) {

					if (!((this.audioService != null)
							&& isCurrentTrackPlaying()
							&& this.audioService.isPlaying())) {
						addMenuItemIfAbsent(menu,
												MENU_ITEM_AUDIO_PLAY,
												R.string.audio_context_menu_play);
					}
				} else {

					// Play is left out only when this track is already playing.
					if (!(isCurrentTrackPlaying()
							&& this.audioService.isPlaying())) {
						addMenuItemIfAbsent(menu,
												MENU_ITEM_AUDIO_PLAY,
												R.string.audio_context_menu_play);
					}

					if ((isCurrentTrackPlaying()
							&& this.audioService.isPlaying())) {
						addMenuItemIfAbsent(menu,
												MENU_ITEM_AUDIO_PAUSE,
												R.string.audio_context_menu_pause);
					}

					// Stop is offered while this track is playing or paused.
					if (isCurrentTrackPlaying()
							&& (this.audioService.isPlaying()
									|| this.audioService.isPaused())) {
						addMenuItemIfAbsent(menu,
												MENU_ITEM_AUDIO_STOP,
												R.string.audio_context_menu_stop);
					}
				}
			} else {

				// Both download entries need the shared flag and a URL that is not queued,
				// downloading, downloaded or playing.
				if (this.downloadEnabled
						&& canStartDownload(getCurrentFile())) {
					addMenuItemIfAbsent(menu,
											MENU_ITEM_AUDIO_DOWNLOAD_AND_PLAY,
											R.string.audio_context_menu_download_and_play);

					addMenuItemIfAbsent(menu,
										MENU_ITEM_AUDIO_DOWNLOAD,
										R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItemIfAbsent(menu,
										MENU_ITEM_AUDIO_CANCEL_DOWNLOAD,
										R.string.audio_context_menu_cancel_download);
				}

				{
					final String uri = getCurrentFile();

					final CacheState state = (this.audioCacheService != null)
							? this.audioCacheService.getStatus(uri)
							: CacheState.NONE;

					// Stream is hidden once the URL is streaming, downloading, downloaded, playing
					// or paused; NONE, QUEUED and other states still offer it.
					final boolean showStream =
									(state != CacheState.STREAMING)
									&& (state != CacheState.DOWNLOADING)
									&& (state != CacheState.DOWNLOADED)
									&& (state != CacheState.PLAYING)
									&& (state != CacheState.PAUSED);

					if (showStream) {
					addMenuItemIfAbsent(menu,
										MENU_ITEM_AUDIO_STREAM,
										R.string.audio_context_menu_stream);
					}
				}

				// isCurrentTrackPlaying is false while audioService is null, so the isPlaying call
				// after it is reached only when bound.
				if (isCurrentTrackPlaying()
						&& this.audioService.isPlaying()) {
					addMenuItemIfAbsent(menu,
										MENU_ITEM_AUDIO_PAUSE,
										R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackPlaying()
						&& (this.audioService.isPlaying()
								|| this.audioService.isPaused())) {
					addMenuItemIfAbsent(menu,
										MENU_ITEM_AUDIO_STOP,
										R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the bar is past 0; the field can be null here until the
			// bar has been looked up again.
			if ((this.seekBar != null)
				&& (this.seekBar.getProgress() > 0)) {
				addMenuItemIfAbsent(menu,
									MENU_ITEM_AUDIO_REWIND,
									R.string.audio_context_menu_rewind);
			}

			if (this.audioCacheService.isCached(getCurrentFile())) {
				addMenuItemIfAbsent(menu,
									MENU_ITEM_AUDIO_DELETE,
									R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cache actions use the bound service, falling back to start intents for delete and download.
	 * Cancel has no fallback, so it does nothing while the cache service is unbound.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

			case MENU_ITEM_AUDIO_DELETE: {

				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCache(getCurrentFile());
				} else {
					final Intent intent = new Intent(
							"com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);

					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",
									getCurrentFile());

					startService(intent);
				}

				return true;
			}

			case MENU_ITEM_AUDIO_DOWNLOAD: {

				if (this.audioCacheService != null) {
					this.audioCacheService.queueDownload(getCurrentFile(),
														false);
				} else {
					final Intent intent = new Intent(
							"com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);

					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",
									getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY",
									false);

					startService(intent);
				}

				return true;
			}

			case MENU_ITEM_AUDIO_CANCEL_DOWNLOAD: {

				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;
			}

			case MENU_ITEM_AUDIO_DOWNLOAD_AND_PLAY: {

				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.getItem(this.trackIndex);

					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent from matching, and so
						// replacing, one created for an earlier download.
						final int uniqueId = RequestCodes.next();
						final PendingIntent intent = Podcast37453.
										createPlayPendingIntent(
															this,
															this.playlist,
															this.trackIndex,
															audioItem.title,
															uniqueId);

						if (this.audioCacheService != null) {
							// The pending intent is handed to the cache service, and the fallback
							// sends it as the AUTOPLAY_INTENT extra with AUTOPLAY true.
							this.audioCacheService.startDownload(getCurrentFile(), false, true, intent);
						} else {
							final Intent svcIntent = new Intent(
								"com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							svcIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",getCurrentFile());
							svcIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY",true);

							svcIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT",
								intent);

							startService(svcIntent);
						}

						// Leaves the switch to the shared return after it, which also returns
						// true.
						break;
					}
				}

				return true;
			}

			case MENU_ITEM_AUDIO_STREAM: {
				// Stream always uses STREAM mode, whatever mode the preferences set.
				playWithMode(PlayerType.STREAM);
				break;
			}

			case MENU_ITEM_AUDIO_PLAY: {
				playWithMode(this.playbackMode);
				break;
			}

			case MENU_ITEM_AUDIO_PAUSE: {

				if (isCurrentTrackPlaying()) {
					pausePlayback();
				}

				return true;
			}

			case MENU_ITEM_AUDIO_STOP: {

				// Stop acts when the service holds this playlist, even if it is on another track
				// of it.
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
							"com.mivorio.dev453956.app976468.audio.action.STOP",
							null,
							getApplicationContext(),
							AudioService.class);

					startService(intent);
				}

				return true;
			}

			case MENU_ITEM_AUDIO_REWIND: {

				if (isPlayingThisPlaylist()) {
					// The service is seeked to 0, and the stored progress is cleared for the
					// playlist's current item, the one the service plays. The bar resets only when
					// that is also the shown track.
					this.audioService.seekTo(0);

					if ((this.audioCacheService != null)
						&& (this.playlist != null)) {
						final AudioItem currentItem =
								this.playlist.getCurrentItem();

						if (currentItem != null) {
							this.audioCacheService.setProgress(currentItem.url, 0);
						}
					}

					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}

		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * The four item references are kept so that updateCacheMenu, updateCurrentTrackOption and
	 * onPrepareOptionsMenu can change their visibility later.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.showShareAction) {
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
	protected void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(final Intent intent) {

		if (intent != null) {
			// Replacing the intent means a later onStart with no shown track reads the new
			// TRACK_INDEX.
			setIntent(intent);

			// A newly loaded playlist replaces the current one only if one exists; an index of -1
			// leaves the shown track unchanged.
			final Playlist playlist = Podcast37453_PlaylistManager.getLoadedPlaylist();

			if (playlist != null) {
				this.playlist = playlist;
			}

			final int trackIndex = intent.getIntExtra("TRACK_INDEX",-1);

			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			// No fallback without the cache service, as in the context menu.
			case R.id.cancel_download: {

				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(getCurrentFile());
				}

				return true;
			}

			case R.id.delete: {

				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCache(getCurrentFile());
				} else {
					final Intent intent = new Intent(
									"com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);

					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",
									getCurrentFile());

					startService(intent);
				}

				return true;
			}

			case R.id.download: {

				if (this.audioCacheService != null) {
					this.audioCacheService.queueDownload( getCurrentFile(),
														false);
				} else {
					final Intent intent = new Intent(
									"com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);

					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",
									getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY",
									false);

					startService(intent);
				}

				return true;
			}

			// Jumps to the playlist's current index; -1 means nothing is current and gives a
			// toast.
			case R.id.goto_current_track: {

				if (this.playlist != null) {
					final int index = this.playlist.getCurrentIndex();

					if (index != -1) {
						showTrack(index);

						return true;
					}

					Toast.makeText(
							this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				return true;
			}

			case R.id.preferences: {
				final Intent myIntent = new Intent(this, PodcastPreferences.class);
				startActivity(myIntent);
				return true;
			}

			case R.id.rewind: {

				if (isPlayingThisPlaylist()) {
					this.audioService.seekTo(0);

					if ((this.audioCacheService != null)
						&& (this.playlist != null)) {
						final AudioItem currentItem =
									this.playlist.getCurrentItem();

						if (currentItem != null) {
							this.audioCacheService.setProgress(currentItem.url,0);
						}
					}

					if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			case R.id.share: {
				// With a playlist the shared text becomes the title, then artist, album and date
				// in parentheses, then the URL; for example title Ep 5 with only an artist A
				// becomes Ep 5 (A) followed by the URL. When the playlist has no item at the
				// index, the text becomes the empty message.
				String title = getTitle().toString();
				String message = "";

				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.
														getItem(this.trackIndex);

					if (audioItem != null) {
						String name = audioItem.title;
						final String artist = audioItem.artist;
						final String album = audioItem.album;
						final String date = audioItem.date;

						final boolean hasArtist = ((artist != null) && (artist.length() > 0));

						final boolean hasAlbum = ((album != null) && (album.length() > 0));

						final boolean hasDate = ((date != null) && (date.length() > 0));

						if (hasArtist || hasAlbum || hasDate) {
							name+=" (";

							if (hasArtist) {
								// With an artist, album and date follow after commas; without one,
								// the album leads, and a lone date stands alone inside the
								// parentheses.
								name+=artist;

								if (hasAlbum) {
									name+=", " + album;
								}

								if (hasDate) {
									final Date parsedDate = DateParser.parse(date);

									if (parsedDate != null) {
										name+=", " + DateUtils.formatDateTime(
																		this,
																		parsedDate.getTime(),
																		DateUtils.FORMAT_ABBREV_ALL
																					| DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasAlbum) {
								name+=album;

								if (hasDate) {
									final Date parsedDate = DateParser.parse(date);

									if (parsedDate != null) {
										name+=", " + DateUtils.formatDateTime(
																	this,
																	parsedDate.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL
																				| DateUtils.FORMAT_SHOW_DATE);
									}
								}

							} else if (hasDate) {
								final Date parsedDate = DateParser.parse(date);

								if (parsedDate != null) {
									name+=DateUtils.formatDateTime(
												this,
												parsedDate.getTime(),
												DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
								}
							}

							name+=")";
						}

						name+=" ";
						message = name + audioItem.url;
					}

					title = message;
				}

				// Plain-text share whose text is the listening_to string wrapped around the built
				// title.
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

				startActivity(sendIntent);

				return true;
			}

			case R.id.stop: {

				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(
									"com.mivorio.dev453956.app976468.audio.action.STOP",
									null,
									getApplicationContext(),
									AudioService.class);

					startService(intent);
				}

				return true;
			}

			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs every time the menu is shown or invalidated, recomputing visibility from scratch.
	 * Go-to-current needs the service on this playlist and a current index that is set and differs
	 * from the shown one. Cancel here appears for queued as well as running downloads.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {

		if (this.gotoCurrentItem != null) {

			if ((this.playlist != null)
				&& (this.audioService != null)) {
				final boolean isSamePlaylist =
								this.playlist.isSamePlaylist(
										this.audioService.getPlaylist());

				final int currentIndex = this.playlist.getCurrentIndex();

				this.gotoCurrentItem.setVisible(isSamePlaylist
													&& (currentIndex != -1)
													&& (currentIndex != this.trackIndex));
			} else {
				this.gotoCurrentItem.setVisible(false);
			}
		}

		// Without the shared download flag, the cache service or a playlist, all three cache items
		// are hidden.
		if (this.downloadEnabled
				&& (this.audioCacheService != null)
				&& (this.playlist != null)) {
			final String currentFile = getCurrentFile();
			final AudioItem audioItem = this.playlist.
															getItem(this.trackIndex);

			final boolean isDownloadable = ((audioItem != null)
												&& audioItem.isDownloadable())
											&&	!this.audioCacheService.
															isCached(currentFile);

			if (this.downloadItem != null) {
				this.downloadItem.setVisible(isDownloadable
											&& canStartDownload(currentFile));
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(isDownloadable
										&& isQueuedOrDownloading(currentFile));
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(!isDownloadable
									&& this.audioCacheService.isCached(getCurrentFile()));

			}

		} else {

			if ((this.downloadItem != null)) {
				this.downloadItem.setVisible(false);
			}

			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}

			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Restored in onCreate, which keeps onStart on the same track after recreation.
		savedInstanceState.putInt("Track",this.trackIndex);
	}

	/**
	 * Order matters: the playlist and shown track come first so the service connections can
	 * compare against them; then the play mode is read; then both services are bound if no bind is
	 * active or pending; then the three receivers are registered; and finally the seek bar is
	 * synced, which does nothing until the playback service is bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (this.playlist == null) {
			this.playlist = Podcast37453_PlaylistManager.getLoadedPlaylist();
		}

		if (this.playlist != null) {
			final int trackIndex;
			if (this.trackIndex != -1) {
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX",-1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		this.playbackMode = PodcastPreferences.
										getDefaultPlayMode(this);

		if (!this.audioServiceBound
			&& !this.audioBindRequested) {
			this.audioBindRequested = true;

			// The playback service is only bound here, not started; it is created by the bind and
			// started later by startAudioService.
			final Intent audioIntent = new Intent(
					"com.mivorio.dev453956.app976468.audio.action.START",
					null,
					getApplicationContext(),
					AudioService.class);

			audioIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",
						2);

			bindService(audioIntent,
						this.audioConnection,
						Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound
				&& !this.cacheBindRequested) {
			this.cacheBindRequested = true;

			final Intent cacheIntent = new Intent(
					"com.mivorio.dev453956.app976468.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class);

			// Started as well as bound so that the cache service keeps running after onStop
			// unbinds, letting downloads go on.
			startService(cacheIntent);

			bindService(
					cacheIntent,
					this.cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheBound
					&& (this.audioCacheService != null)) {
			// When already bound, the same two calls as on first connection run again, in the same
			// order; the LOADED broadcast for these file names then refreshes the menu.
			this.audioCacheService.setCurrentFile("audio_cache.dat");
			this.audioCacheService.mergeAndLoad("Podcast37453_cache.dat");
		}

		// Each receiver is registered once and only with the local broadcast manager, so only
		// broadcasts from this app's process arrive; onStop unregisters them and clears the fields
		// so the next onStart registers them again.
		if (this.audioReceiver == null) {

			final IntentFilter filter =
					new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();

			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioReceiver,
						filter);
			}
		}

		if (this.downloadReceiver == null) {

			final IntentFilter filter =
					new IntentFilter("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloadReceiver = new FileDownloaderReceiver();

			if (this.downloadReceiver != null) {
				this.broadcastManager.registerReceiver(
										this.downloadReceiver,
										filter);
			}
		}

		if (this.cacheReceiver == null) {

			final IntentFilter filter =
					new IntentFilter(
							"com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING");
			filter.addAction(
					"com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction(
					"com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
			filter.addAction(
					"com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
			filter.addAction(
					"com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();

			if (this.cacheReceiver != null) {
				this.broadcastManager.registerReceiver(
										this.cacheReceiver,
										filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Called before unbinding, while the cache service reference is still set.
		AudioCacheService.requestSave(this, this.audioCacheService);

		if (this.audioServiceBound) {
			unbindService(this.audioConnection);
			this.audioServiceBound = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}

		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}

		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(
					this.audioReceiver);

			this.audioReceiver = null;
		}

		if (this.downloadReceiver != null) {
			this.broadcastManager.unregisterReceiver(
					this.downloadReceiver);

			this.downloadReceiver = null;
		}

		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(
					this.cacheReceiver);

			this.cacheReceiver = null;
		}

		// Dropping these cached views forces fresh lookups on the next start.
		this.statusText = null;
		this.seekBar = null;
	}

	/**
	 * Each branch acts only when the broadcast's URL or file equals the shown track's URL, so
	 * events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() { super(); }

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// A reload refreshes the menu only for the two cache files this activity loads.
			if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName =
					intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");

				if ((fileName != null) && (fileName.equals("audio_cache.dat")
												|| fileName.equals("Podcast37453_cache.dat"))) {
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri =
					intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& fromUri.equals(getCurrentFile())) {
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action)
						|| "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri =
					intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& fromUri.equals(getCurrentFile())) {
					hideDownloadProgress();
					updateCacheMenu();

					setCacheStatus(CacheState.DOWNLOADED);

					// A position of -1 means the audio service is not prepared on this track, in
					// which case only the status is stored, without a position.
					if ((fromUri != null) && (Podcast37453_Episode.this.audioCacheService != null)
												&& (Podcast37453_Episode.this.playlist != null)) {
									int position = isCurrentTrackPlaying()
									? Podcast37453_Episode.this.audioService.getPosition()
									: -1;

							if (position != -1) {
								Podcast37453_Episode.this.audioCacheService.
										setProgressStatus(
											fromUri,
											position,
											CacheState.DOWNLOADED);
							} else {
								Podcast37453_Episode.this.audioCacheService.
										setStatus(
											fromUri,
											CacheState.DOWNLOADED);
							}
														}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri =
						intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& fromUri.equals(getCurrentFile())) {
					setStatusText(
							context.getString(R.string.status_deleted));

					// The deleted message stays for 4.5 seconds, then the status is worked out
					// again from the service, or from the cache when not playing or paused, and
					// the menu refreshed.
					if (Podcast37453_Episode.this.handler != null) {
						Podcast37453_Episode.this.handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {

										if (audioService != null) {
											if (audioService.
																isPlaying()) {
												setCacheStatus(CacheState.PLAYING);
											} else if (audioService.
																isPaused()) {
												setCacheStatus(CacheState.PAUSED);
											} else if (audioCacheService != null) {
												setCacheStatus(
													audioCacheService.
														getStatus(
																getCurrentFile()));
											}
										} else if (audioCacheService != null) {
											setCacheStatus(
												audioCacheService.
													getStatus(
															getCurrentFile()));
										}

										updateCacheMenu();
									}
								}, 4500);
					}

					Toast.makeText(
							Podcast37453_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri =
					intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& fromUri.equals(getCurrentFile())) {
					setCacheStatus(CacheState.CANCELLED);
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
				final String fromUri =
						intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& fromUri.equals(getCurrentFile())) {
					final String errorMessage = intent.getStringExtra(
													"com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusText(
								context.getString(
										R.string.error_message,
										errorMessage));
					} else {
						setCacheStatus(CacheState.ERROR);
					}

					updateCacheMenu();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String fileName = intent.getStringExtra(
														"com.mivorio.dev453956.app976468.extra.FILE");

				if ((fileName != null)
					&& (fileName.length() > 0)
					&& fileName.equals(getCurrentFile())) {
					final String status = intent.getStringExtra(
														"com.mivorio.dev453956.app976468.extra.STATUS");

					if (status != null) {
						// The STATUS extra must be the name of a CacheState constant; valueOf
						// throws IllegalArgumentException for any other string.
						setCacheStatus(CacheState.valueOf(status));
						updateCacheMenu();
					}
				}
			}
		}

	}

	/**
	 * The service comes from the binder's serviceReference. After connecting, the playlists are
	 * reconciled: an empty service takes this playlist, the same playlist is adopted from the
	 * service so indexes are shared, and a different one is replaced only when the service is not
	 * preparing, playing or paused, so a busy service is never interrupted.
	 */
	private final ServiceConnection audioConnection =
												new
													ServiceConnection() {
		@Override
		public void onServiceConnected(
						final ComponentName className,
						final IBinder serviceBinder) {

			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			Podcast37453_Episode.this.audioService = (AudioService)
														binder.
														serviceReference.
														get();

			// An empty reference leaves the bound flag false, so onStop will not unbind this
			// connection.
			if (Podcast37453_Episode.this.audioService == null) { return; }

			Podcast37453_Episode.this.audioServiceBound = true;

			updateSeekBar();

			if (Podcast37453_Episode.this.playlist != null) {
				final Playlist svcPlaylist = Podcast37453_Episode.this.audioService.
																	getPlaylist();

				if ((svcPlaylist == null)
					|| (svcPlaylist.size() == 0)) {
					Podcast37453_Episode.this.audioService.setPlaylist(Podcast37453_Episode.this.playlist);
					Podcast37453_Episode.this.audioService.playerType = 2;
				} else if (Podcast37453_Episode.this.playlist.isSamePlaylist(svcPlaylist)) {
					Podcast37453_Episode.this.playlist = svcPlaylist;
				} else 	if ((svcPlaylist.state != AudioService.PlaybackState.Preparing)
							&& (svcPlaylist.state != AudioService.PlaybackState.Playing)
							&& (svcPlaylist.state != AudioService.PlaybackState.Paused)) {
					Podcast37453_Episode.this.audioService.setPlaylist(Podcast37453_Episode.this.playlist);
					Podcast37453_Episode.this.audioService.playerType = 2;
				}

supportInvalidateOptionsMenu();

				// If the service sits paused on the shown track, blinking starts as it would on a
				// Paused broadcast.
				if ((Podcast37453_Episode.this.audioService != null)
						&& (Podcast37453_Episode.this.playlist.getCurrentIndex() ==
													Podcast37453_Episode.this.trackIndex)
						&& (Podcast37453_Episode.this.audioService.state == AudioService.PlaybackState.Paused)) {
					final AudioItem audioItem = Podcast37453_Episode.this.playlist.getCurrentItem();

					if ((audioItem != null)
						&& audioItem.isSameAs(Podcast37453_Episode.this.audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// With no playlist of its own the activity adopts the service's, but only if it
				// has items, its player type is 2, and its owner class name equals this class name
				// or its owner name is contained in it.
				final Playlist svcPlaylist = Podcast37453_Episode.this.audioService.
																	getPlaylist();

				if ((svcPlaylist != null)
					&& (svcPlaylist.size() > 0)
					&& (Podcast37453_Episode.this.audioService.getPlayerType() ==
													2)) {
					final String activityClassName =
									Podcast37453_Episode.this.getClass().getName();

					if (activityClassName.equals(svcPlaylist.ownerClassName)
						|| activityClassName.contains(svcPlaylist.ownerName)) {
						Podcast37453_Episode.this.playlist = svcPlaylist;
						showTrack(Podcast37453_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// The service process has gone, so later calls must not use the old reference; a bind
			// still in place may reconnect it.
			Podcast37453_Episode.this.audioServiceBound = false;
			Podcast37453_Episode.this.audioService = null;
		}
	};

	private final ServiceConnection cacheConnection =
												new
													ServiceConnection() {
		// cacheBound turns true even if the reference is empty, so onStop still unbinds.
		@Override
		public void onServiceConnected(
							final ComponentName className,
							final IBinder serviceBinder) {

			final ServiceBinder binder = (ServiceBinder) serviceBinder;
			Podcast37453_Episode.this.audioCacheService =
											(AudioCacheService)
												binder.serviceReference.get();

			Podcast37453_Episode.this.cacheBound = true;

			if (Podcast37453_Episode.this.audioCacheService != null) {
				Podcast37453_Episode.this.audioCacheService.
						setCurrentFile("audio_cache.dat");

				Podcast37453_Episode.this.audioCacheService.
						mergeAndLoad("Podcast37453_cache.dat");

				if (Podcast37453_Episode.this.playlist != null) {
					final AudioItem audioItem = Podcast37453_Episode.this.playlist.
															getItem(
																	Podcast37453_Episode.this.trackIndex);

					if (audioItem != null) {
						updateCacheStatus(audioItem.url);

						final boolean svcPlaying =
											(Podcast37453_Episode.this.audioService != null)
												&& Podcast37453_Episode.this.playlist.
																		isSamePlaylist(
																				Podcast37453_Episode.this.audioService.
																									getPlaylist())
												&& (Podcast37453_Episode.this.audioService.currentTrackIndex ==
															Podcast37453_Episode.this.trackIndex);

						// Stored progress is restored only when the service is not on this track,
						// so a live playback position is never overwritten by an older stored one.
						if (!svcPlaying) {
							restoreProgress(audioItem.url);
						}
					}

					updateCacheMenu();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			Podcast37453_Episode.this.cacheBound = false;
			Podcast37453_Episode.this.audioCacheService = null;
		}
	};

	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(final android.view.View view) {
			// Same path as the context menu Play item, using the preferred mode.
			playWithMode(Podcast37453_Episode.this.playbackMode);
			getActivityTitleForAnalytics();
		}

	}

	// Toggles the current-time label to make it blink while paused.
	private final BlinkTimer blinkTimer = new BlinkTimer(
												new Runnable() {
		@Override
		public void run() {

			if (currentTimeText != null) {

					// INVISIBLE rather than GONE keeps the label's space, so the layout does not
					// shift on each blink.
					currentTimeText.setVisibility(Podcast37453_Episode.this.blinkVisible
															? View.VISIBLE
															: View.INVISIBLE);

					Podcast37453_Episode.this.blinkVisible = !Podcast37453_Episode.this.blinkVisible;

					}

					}
					  });

	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(final android.view.View view) {
			pausePlayback();
		}
	}

	/**
	 * Playback broadcasts: state changes drive the controls, position updates move the bar and
	 * store progress, and track changes make the view follow the service within the same playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() { super(); }

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackState = intent.getStringExtra(
																"com.mivorio.dev453956.app976468.extra.STATE");

				final int playerType =
									intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE",0);

				final AudioItem currentItem = intent.getParcelableExtra(
																"com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");

				// State is applied only for player type 2 and only when the playlist's current
				// item is both the shown track and the item the service sent; in every other case
				// the controls fall back to not playing.
				if ((playerType == 2)
					&& (Podcast37453_Episode.this.playlist != null)
					&& (currentItem != null)
					&& (Podcast37453_Episode.this.playlist.getCurrentIndex() ==
															Podcast37453_Episode.this.trackIndex)
					&& currentItem.isSameAs(Podcast37453_Episode.this.playlist.
															getCurrentItem())) {

					// The STATE extra must name a PlaybackState constant, or valueOf throws
					// IllegalArgumentException.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
						playbackState);

					setPlayingControls(state ==
												AudioService.PlaybackState.Playing);

					CacheState status;

					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();

						status = resolveCacheState(
									getCurrentFile(),
									CacheState.PLAYING);

						setCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();

						status = CacheState.PAUSED;

						setCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();

						status = resolveCacheState(
									getCurrentFile(),
									CacheState.STOPPED);

						setCacheStatus(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();

						if (Podcast37453_Episode.this.playlist != null) {
							AudioItem audioItem =
										Podcast37453_Episode.this.playlist.
															getItem(
																	Podcast37453_Episode.this.trackIndex);

							if ((audioItem != null)
									&& audioItem.isDownloadable()
									&& ((Podcast37453_Episode.this.audioCacheService == null)
										|| !Podcast37453_Episode.this.audioCacheService.
																			isCached(audioItem.url))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}

					// Playback starting on this track may change which track is current, so the
					// go-to-current item is refreshed.
					if (AudioService.PlaybackState.valueOf(playbackState) ==
															AudioService.PlaybackState.Playing) {
						updateCurrentTrackOption();
					}
				} else {
					resetSeekBar();
					setPlayingControls(false);
					stopBlink();
				}

				return;
			}

			if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
				final String fileName =
								intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");

				// The position is saved into the cache as well, so it survives after the service
				// stops.
				if (Podcast37453_Episode.this.isCurrentFile(fileName)) {
					final int position =
								intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION",0);

					if (getSeekBar() != null) {
						Podcast37453_Episode.this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}

					if (Podcast37453_Episode.this.audioCacheService != null) {
						Podcast37453_Episode.this.audioCacheService.setProgress(fileName,position);
					}
				}

				return;
			}

			if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				return;
			}

			if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
				final int trackIndex =
								intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX",
													-1);

				// The view follows the service to its new track only within this playlist; a
				// broadcast with the shown index needs no refresh.
				if (trackIndex != Podcast37453_Episode.this.trackIndex && isPlayingThisPlaylist()) {
					showTrack(trackIndex);
				}

				return;
			}

			if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)
					&& (Podcast37453_Episode.this.audioService != null)) {
				// A playback error marks the status only while the service is bound, whatever
				// track it is on.
				setCacheStatus(CacheState.ERROR);
			}
		}
	}

	/**
	 * Download broadcasts for the shown URL update the status text, the progress bar and the cache
	 * menu.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() { super(); }

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri =
							intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& fromUri.equals(getCurrentFile())) {
					final long progress =
							intent.getLongExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES",
													0);

					final long total =
							intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES",
													0);

					// With a known total, the text shows done of total and the bar is sized from
					// both counts converted by toProgressUnits; it hides once progress reaches the
					// total. An unknown total of 0 shows only the bytes received and leaves the
					// bar as it is.
					if (total > 0) {
						setStatusText(
								TimeFormatter.formatDownloadProgress(
										context,
										progress,
										total,
									context.getString(R.string.downloading_x_of_y_bytesize)));

						final int prog = TimeFormatter.toProgressUnits(progress);
						final int tot = TimeFormatter.toProgressUnits(total);

						if (Podcast37453_Episode.this.downloadProgress == null) {
							Podcast37453_Episode.this.downloadProgress =
											(ProgressBar) findViewById(R.id.download_progress);
						}

						if (Podcast37453_Episode.this.downloadProgress != null) {
							Podcast37453_Episode.this.downloadProgress.setMax(tot);
							Podcast37453_Episode.this.downloadProgress.setProgress(prog);
							Podcast37453_Episode.this.downloadProgress.setVisibility(
									prog < tot
											? View.VISIBLE
											: View.GONE);

						}
					} else {
						setStatusText(
								TimeFormatter.formatBytes(
										context,
										progress,
									context.getString(R.string.downloading_x_bytesize)));
					}

					updateCacheMenu();
				}
			} else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri =
					intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
							&& (fromUri.length() > 0)
							&& fromUri.equals(getCurrentFile())) {
					// Cancel and error both hide the bar and refresh the menu so that download
					// actions come back.
					setCacheStatus(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenu();
				}
			} else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri =
						intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

				if ((fromUri != null)
					&& (fromUri.length() > 0)
					&& fromUri.equals(getCurrentFile())) {
					final String errorMessage =
								intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0)) {
						setStatusText(
								context.getString(
										R.string.error_message,
										errorMessage));
					} else {
						setCacheStatus(CacheState.ERROR);
					}

					hideDownloadProgress();
					updateCacheMenu();
				}
			}
		}
	}
}
