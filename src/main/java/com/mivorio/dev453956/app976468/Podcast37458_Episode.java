/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stream, download or
 * delete it. It binds AudioService for playback and AudioCacheService for downloaded copies and
 * saved positions. Local broadcasts from both services and from the file downloader keep the seek
 * bar, status text, play and pause buttons and menus up to date. The playlist and trackIndex
 * fields decide which episode all of these refer to, and showTrack is the one place that moves
 * trackIndex to a valid item. onStart binds the services and registers the receivers, and onStop
 * saves the cache, unbinds the services and unregisters the receivers.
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

import com.mivorio.dev453956.app976468.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail activity for a single episode; the overridden hooks further down supply the
 * MivorioActivity base with its layout, analytics names and parent check.
 */
public class Podcast37458_Episode extends MivorioActivity {
	/**
	 * Never assigned in the shown code. If it were false, onPrepareOptionsMenu would hide all
	 * three download menu items and the context menu would leave out both download entries.
	 */
	private static boolean downloadEnabled = true;

	// Player type this activity uses with the AudioService
	private static final int PLAYER_TYPE_EPISODE = 2;

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Playlist the shown episode belongs to. When the bound service already holds the same
	 * playlist, this field is replaced by the service's own instance so that current-index reads
	 * match what is playing.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate resolves it through AnalyticsHelper; showTrack later uses it to look
	 * up the activity name.
	 */
	int pageId = -1;
	/**
	 * Index of the episode on screen, or -1 when none is shown. It is saved under "Track" and
	 * restored in onCreate, and otherwise only showTrack changes it, after the playlist returns an
	 * item for the index.
	 */
	private int trackIndex = -1;
	/**
	 * Nothing in the shown code sets this to false; when it is false, the share item is removed
	 * from the options menu.
	 */
	private boolean showShareItem = true;
	/**
	 * Overwritten in every onStart with the default play mode from PodcastPreferences; the play
	 * button and the MENU_PLAY context item both play with this mode.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Final and created with the activity; the DELETED branch uses it to restore the status text
	 * after a delay.
	 */
	private final Handler handler = new Handler();

	/**
	 * Background colour for the controls and the episode header, taken from the toolbar swatch.
	 */
	private int toolbarColor;

	/**
	 * Colour for the play and pause icons and the header texts; applyToolbarColor replaces this
	 * default once a title colour is known.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Set in onCreate; onStart registers the three receivers on it and onStop unregisters them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio Service stuff
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean serviceBinding;
	/**
	 * serviceBinding is set before bindService so a second onStart does not bind again while the
	 * first bind is pending; serviceBound is set only once the connection delivers a service.
	 * onStop clears both.
	 */
	private boolean serviceBound;
	private AudioService audioService;

	/**
	 * Runs once AudioService is connected. It makes this activity's playlist and the service's
	 * playlist agree before the UI reads playback state from the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the binder's reference gives back no service, the method returns and serviceBound
			// stays false.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (null == audioService) return;
			serviceBound = true;

			// Runs first so the seek bar shows the live position or the cached one before the
			// playlist is reconciled.
			updateSeekBar();

			if (playlist != null) {
				// Make sure the playing playlist is the same one as we want to play...
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean startSvcPlaylist = false;
				// An empty service means nothing is playing, so this playlist is handed to the
				// service.
				if ((null == svcPlaylist) || (svcPlaylist.size() == 0)) {
					startSvcPlaylist = true;
				} else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
				} else {
					// A different playlist replaces the service's one only when it is not
					// preparing, playing or paused, so playback started elsewhere keeps going.
					if ((svcPlaylist.state != AudioService.PlaybackState.Preparing) &&
						(svcPlaylist.state != AudioService.PlaybackState.Playing) &&
						(svcPlaylist.state != AudioService.PlaybackState.Paused)) {
						startSvcPlaylist = true;
					}
				}
				// Tagging the service with the episode player type is what later lets the receiver
				// accept STATE_CHANGED broadcasts for this activity.
				if (startSvcPlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_EPISODE;
				}

				// Forces onPrepareOptionsMenu to run again, now that audioService is set, so that
				// the go-to-current-track item can appear.
				supportInvalidateOptionsMenu();

				if (null != audioService) {
					// When the service is paused on this very episode, the current time starts
					// blinking, the same as it would on a Paused broadcast.
					if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused)) {
						AudioItem current = playlist.getCurrentItem();
						if (null != current) {
							if (current.isSameAs(audioService.getCurrentItem()))
								startBlink();
						}
					}
				}
			} else {
				// With no playlist of its own, the activity takes over the service's playlist, but
				// only if it is non-empty, uses the episode player type and has this class as its
				// owner.
				Playlist svcPlaylist = audioService.getPlaylist();
				if ((svcPlaylist != null) && (svcPlaylist.size() > 0)) {
					int playerType = audioService.getPlayerType();
					// and if the new playlist is of the same player type as we want to play
					if (playerType == PLAYER_TYPE_EPISODE) {
						// and if the audio service playlist belongs to this activity...
						String className = Podcast37458_Episode.this.getClass().getName();
						// The owner matches either on the full class name or when the class name
						// contains ownerName, so a short owner name embedded in the class name is
						// enough.
						if (className.equals(svcPlaylist.ownerClassName) || className.contains(svcPlaylist.ownerName)) {
							playlist = svcPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both fields are cleared so that every later null check on audioService treats the
			// service as unbound.
			serviceBound = false;
			audioService = null;
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio Cache Service stuff
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean audioCacheBinding;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// audioCacheBound is set even when the reference gives back no service; in that case
			// audioCacheService stays null and the code below is skipped.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			if (null == audioCacheService) return;

			// Always use the shared cache file
			audioCacheService.setCurrentFile("audio_cache.dat");
			// Merge in this activities local cache file
			audioCacheService.mergeAndLoad("Podcast37458_cache.dat");

			// Once the cache is available, the status text and the saved seek position of the
			// shown episode can be filled in.
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (null != item) {
					// Only restore the seek position if this item isn't the one the audio service is playing.
					updateCacheStatus(item.url);
					// When the service is on this same playlist and track, its live position wins,
					// so the stored position is not restored over it.
					boolean needsRestoring = true;
					if (null != audioService && null != playlist &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
						needsRestoring = false;
					}
					if (needsRestoring)
						restoreSeekPosition(item.url);
				}

				// The download, cancel and delete items depend on cache state, so they are
				// recomputed now that the cache service is bound.
				updateDownloadMenuItems();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so the menu and status code see the cache as unavailable until the next
			// bind.
			audioCacheBound = false;
			audioCacheService = null;
		}
	};

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Broadcast Receivers
	//////////////////////////////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles playback broadcasts from AudioService. Every branch acts only when the broadcast
		 * concerns the episode on screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// A state change is accepted only when it is for the episode player type and the
			// service's current item is this episode.
			if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
				// Get what it changed to
				String changedState = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
				// Missing extras fall back to player type 0 and a null item, and either one sends
				// the update down the reset path.
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app976468.extra.CURRENT_ITEM");

				// If this update isn't directed at this activity then treat it as a stop
				if ((playerType != PLAYER_TYPE_EPISODE) || (playlist == null) || (currentItem == null) ||
					(playlist.getCurrentIndex() != trackIndex) ||
					(!currentItem.isSameAs(playlist.getCurrentItem()))) {
					// Any mismatch resets the controls: position 0:00, play button shown and no
					// blinking.
					resetSeekBar();
					setPlayPauseVisible(false);
					stopBlink();
					return;
				}

				// changedState must be one of PlaybackState's names; valueOf throws on a null or unknown
				// name.
				onPlayerStateChanged(AudioService.PlaybackState.valueOf(changedState));

				// valueOf runs a second time on the same name here; on Playing, the
				// go-to-current-track item is rechecked.
				if (AudioService.PlaybackState.valueOf(changedState) == AudioService.PlaybackState.Playing) {
					// Check we're not viewing the current item
					updateGotoTrackItem();
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for other files are ignored; isCurrentFile also rejects a null
				// or empty file.
				final String file = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");

				if (isCurrentFile(file)) {
					// With no position extra the bar goes back to 0.
					int pos = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
					if (null != getSeekBar()) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}

					// Each position tick is also written to the cache, so reopening the episode
					// later resumes from the last reported position.
					if (null != audioCacheService)
						audioCacheService.setProgress(file, pos);
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text isn't shown here
			} else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
				// The local trackIndex is the new service index and hides the field. The view
				// follows the service only when the service plays this playlist and has moved off
				// the shown episode.
				int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast37458_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
				// The ERROR label is shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}
	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles AudioCacheService broadcasts. Apart from LOADED, each branch reacts only when the
	 * broadcast's URI is the shown episode's URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only reloads of the shared cache file or this activity's own cache file refresh the
			// download items.
			if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
				// Update menu if we've loaded an upgraded cache file
				final String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
				if ((null != filename) &&
					(filename.equals("audio_cache.dat") ||
						filename.equals("Podcast37458_cache.dat"))) {
					updateDownloadMenuItems();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// A download that has started for this episode changes which of download and
				// cancel should show.
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				// A finished download and a file already in the cache are handled alike: the bar
				// is hidden, the menus are refreshed and the status reads DOWNLOADED.
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						setStatusText(CacheState.DOWNLOADED);

						if (audioCacheService != null && playlist != null) {
							// -1 stands for "audio service not on this track". In that case only the
							// DOWNLOADED status is stored, without a position.
							int pos = isCurrentTrackActive() ? audioService.getPosition() : -1;
							// Example: if the service is on this track at 42000, the cache stores
							// 42000 together with DOWNLOADED; if the service is on another track,
							// only the status is stored.
							if (pos != -1) {
								audioCacheService.setProgressStatus(fromUri, pos, CacheState.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheState.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
				// On delete, "deleted" is shown at once and the real status comes back 4500 ms
				// later (1500 * 3).
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusMessage(context.getString(R.string.status_deleted));
						// The handler is final and set when the activity is created, so this check
						// always passes.
						if (null != handler) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Order of precedence for the restored text: playing, then
									// paused, then whatever state the cache now holds for the
									// file.
									if (null != audioService) {
										if (audioService.isPlaying())
											setStatusText(CacheState.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheState.PAUSED);
										else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentFile()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									updateDownloadMenuItems();
								}
							}, 1500 * 3);
						}
						// The toast is shown in addition to the status text, and at once rather
						// than after the delay.
						Toast toast = Toast.makeText(Podcast37458_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Unlike the downloader's CANCELLED branch, this one leaves the download progress
				// bar as it is.
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheState.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
				// A non-empty error message from the service wins over the generic ERROR label.
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This broadcast names its file in the FILE extra, not FROM_URI. valueOf throws if
				// the status is not one of the CacheState names.
				String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILE");
				if (null != filename && filename.length() > 0) {
					if (filename.equals(getCurrentFile())) {
						String status = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATUS");
						if (null != status) {
							CacheState cs = CacheState.valueOf(status);
							setStatusText(cs);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Handles byte-level progress, cancel and error broadcasts from the file downloader for the
	 * shown episode.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// With a known total size the status reads "x of y" and the bar is shown; with an
			// unknown size (total 0) only the byte count so far is shown.
			if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0) {
							String message = TimeFormatter.formatDownloadProgress(context,
								progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(message);

							// ProgressBar takes ints, so both byte counts go through toProgressUnits
							// before use.
							int progress = TimeFormatter.toProgressUnits(progressBytes);
							int total = TimeFormatter.toProgressUnits(totalBytes);

							// The bar is looked up lazily, because the receiver can run before
							// anything else has found it.
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(total);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches the total, e.g. at
								// 100 of 100 units it goes GONE.
								downloadProgress.setVisibility((progress < total) ? View.VISIBLE : View.GONE);
							}
						} else {
							String message = TimeFormatter.formatBytes(context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(message);
						}

						// Runs for both known and unknown sizes so the cancel item stays correct
						// while the download runs.
						updateDownloadMenuItems();
					}
				}
				return;
			} else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancel also hides the progress bar, because no DOWNLOADED broadcast will follow
				// to hide it.
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						setStatusText(CacheState.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
				// Same message rule as the cache service's ERROR branch, with the progress bar
				// hidden as well.
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (null != fromUri && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFile())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusText(CacheState.ERROR);
						}
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
	/**
	 * Registered in onStart and released in onStop, like the other two receivers.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Life Cycle
	//////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean getHandleCustomWindowColor() {
		// The base class is told this activity does not handle a custom window colour itself.
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37458_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Parent Reachability
	private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

	/**
	 * Whether the parent is reachable is decided by the shared static checker, for the "material"
	 * key.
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sets up the controls and restores the saved track. Most of the playlist work waits for
	 * onStart, which runs after this.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched before anything that might register receivers, since onStart depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37458_activity_title);

		// The episode controls are inflated into the music_controls stub. NO_ID keeps the inflated
		// layout's own root id instead of giving it the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If nothing was inflated, the stub is hidden so it takes no space.
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}

		// Long-pressing the play button, the pause button or the button area opens the audio
		// context menu built in onCreateContextMenu.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (null == buttonsView) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Done only once; the -1 check keeps a value that is already set.
		if (pageId == -1) {
			pageId = AnalyticsHelper.getActivityIndex(this, "com.mivorio.dev453956.app976468.Podcast37458");
		}

		// The saved index is restored here. If the playlist is not resolved yet, onStart shows the
		// track using this restored index.
		if (null != savedInstanceState) {
			trackIndex = savedInstanceState.getInt("Track");
			if (null != playlist) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// Without a saved index, the index comes from the launching intent's TRACK_INDEX and the
		// playlist from the playlist manager.
		if (null != playlist)
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (null != intent) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast37458_PlaylistManager.getCurrentPlaylist();
					showTrack(index);
				}
			}


		// The banner is requested at creation; onDelayedAdLoad requests it again into the same
		// layout.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);

		// Makes the hardware volume keys control music volume while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means no title colour yet, so the tint comes from the toolbar theme until the swatch
		// callback supplies one.
		applyToolbarColor(-1);
	}

	/**
	 * A bgColor of -1 means no background swatch, so the backgrounds stay as they are, but the
	 * title colour is still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleColor) {
		if (bgColor != -1) {
			this.toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlsLayout) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout descriptionControl = (LinearLayout) findViewById(R.id.episode_header);
			if (null != descriptionControl) {
				descriptionControl.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(titleColor);
	}

	private void applyToolbarColor(int toolbarTitleColor) {
		// -1 means no title colour is known yet, so derive one from the toolbar theme
		if (toolbarTitleColor == -1) {
			// A result of 0 means the theme has no toolbar theme, and tintColor keeps its previous
			// value (at first 0xdfffffff).
			int titleTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
			if (titleTheme != 0) {
				tintColor = ThemeUtils.resolveThemeValue(this, titleTheme);
				tintColor = ThemeUtils.resolveColor(tintColor);
			}
		} else {
			tintColor = toolbarTitleColor;
		}

		// SRC_IN recolours only the non-transparent pixels of the icons, so the glyph shapes stay
		// the same.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (null != play) {
			play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (null != pause) {
			pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (null != timeCurrent) {
			timeCurrent.setTextColor(tintColor);
		}
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (null != statusText) {
			statusText.setTextColor(tintColor);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (null != timeTotal) {
			timeTotal.setTextColor(tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (null != trackText) {
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (null != dateText) {
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * Repeats the banner request from onCreate once the base class signals that ads may load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, contentAdLayout);
	}

	/**
	 * finish() is called before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Hook that gives the base class the episode layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * The four MenuItems are kept in fields so that later state changes can toggle them without
	 * inflating the menu again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is forced to always show as an action with the share icon; the inner null
		// check repeats the outer one.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The base class gets the inflater as well, and true as its third argument.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Visibility is recomputed every time the menu is prepared, so supportInvalidateOptionsMenu is
	 * enough to refresh it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (null != goToCurrentTrackItem) {
			// Example: with track 2 shown and service index 5 on the same playlist, go-to-current
			// shows; with index 2 or -1, it hides.
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(playlistActive &&
					currentTrackIndex != -1 &&
					currentTrackIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// dlable means a downloadable item that is not cached yet. Download needs it not queued,
		// downloading, downloaded or playing; cancel needs it queued or downloading; delete needs
		// a cached file that is not dlable.
		if (downloadEnabled && null != audioCacheService && null != playlist) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean dlable = (null != item) && item.isDownloadable() && !audioCacheService.isCached(file);

			if (null != downloadItem) {
				downloadItem.setVisible(dlable && isDownloadable(file));
			}
			if (null != cancelDownloadItem) {
				cancelDownloadItem.setVisible(dlable && isDownloading(file));
			}
			if (null != deleteItem) {
				deleteItem.setVisible(!dlable && audioCacheService.isCached(getCurrentFile()));
			}
		} else {
			if (null != downloadItem) downloadItem.setVisible(false);
			if (null != cancelDownloadItem) cancelDownloadItem.setVisible(false);
			if (null != deleteItem) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Filled in by onCreateOptionsMenu and null before the menu exists; every use checks for null.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Rewind seeks the service to 0 and zeroes the stored position of the service's
			// current item, which can be a different episode from the one shown.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					// Update the cache too...
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.url, 0);
						}
					}

					// Only update the UI if the item playing is this one
					if (null != getSeekBar()) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// Stop is sent as a STOP action through startService and only while this playlist is
			// the service's one.
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// Jumps the view to the episode the service is on, or tells the user when there is no
			// current track or no playlist.
			case R.id.goto_current_track:
				if (null != playlist) {
					int current = playlist.getCurrentIndex();
					if (current != -1) {
						showTrack(current);
					} else {
						Toast.makeText(Podcast37458_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Podcast37458_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			// The share text is "title (author, album, date) url", leaving out the parts that are
			// empty. Example: with no author, an album and a parseable date, it becomes "T (Album,
			// <date>) url".
			case R.id.share: {
				String title = "";
				String names = getTitle().toString();

				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (null != audioItem) {
						title = audioItem.title;

						String author = audioItem.artist;
						String artist = audioItem.album;
						String pubDate = audioItem.date;

						boolean hasAuthor = (null != author && author.length() > 0);
						boolean hasArtist = (null != artist && artist.length() > 0);
						boolean hasDate = (null != pubDate && pubDate.length() > 0);

						// The date is added only when DateParser can parse it; an unparseable date
						// adds nothing, so "()" can be left.
						if (hasAuthor || hasArtist || hasDate) {
							title += " (";
							if (hasAuthor) {
								title += author;
								if (hasArtist)
									title += ", " + artist;
								if (hasDate) {
									Date pubDateAsDate = DateParser.parse(pubDate);
									if (null != pubDateAsDate) {
										title += ", " + DateUtils.formatDateTime(this,
											pubDateAsDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasArtist) {
								title += artist;
								if (hasDate) {
									Date pubDateAsDate = DateParser.parse(pubDate);
									if (null != pubDateAsDate) {
										title += ", " + DateUtils.formatDateTime(this,
											pubDateAsDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date pubDateAsDate = DateParser.parse(pubDate);
								if (null != pubDateAsDate) {
									title += DateUtils.formatDateTime(this,
										pubDateAsDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title += ")";
						}
						title += " ";
						title += audioItem.url;
					}
					// With a playlist present, the activity title is replaced even when the item
					// is missing, in which case the shared name is empty.
					names = title;
				}

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The assembled text fills the listening_to string and is sent as plain text to
				// any app that handles ACTION_SEND.
				String shareBody = getString(R.string.listening_to, names);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
				startActivity(sharingIntent);
			}
			return true;
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			}
			return true;
			// When the cache service is bound the download is queued directly; otherwise the
			// service is started with a DOWNLOAD action, with autoplay off in both cases.
			case R.id.download: {
				if (null != audioCacheService) {
					audioCacheService.queueDownload(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
			// Cancelling needs a bound cache service; when it is unbound nothing happens, but the
			// item is still reported as handled.
			case R.id.cancel_download: {
				if (null != audioCacheService) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			return true;
			// Delete goes to the bound service, or to a DELETE start intent, for the shown
			// episode's URL.
			case R.id.delete: {
				if (null != audioCacheService) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
			}
			return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The entries depend on whether the episode can still be downloaded, on the cache state and on
	 * whether the service is on this track. Without a bound cache service or a playlist, only the
	 * header title is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (null == menu) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (null != audioCacheService && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			boolean itemAutoCacheable = (null != item) && item.isDownloadable();
			boolean dlable = itemAutoCacheable && !audioCacheService.isCached(getCurrentFile());

			// Not dlable means cached or not downloadable, so only the playback entries apply.
			if (!dlable) {
				// With no service bound, isCurrentTrackActive() is false, so the && stops before
				// audioService is used and Play is always added.
				if (audioService == null) {
					boolean isThisPlaying = (isCurrentTrackActive() && audioService.isPlaying());
					if (!isThisPlaying)
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				} else {
					boolean isThisPlaying = (isCurrentTrackActive() && audioService.isPlaying());
					if (!isThisPlaying)
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					if (isThisPlaying)
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// When the episode is dlable, the download entries appear only while the file is
				// not queued, downloading, downloaded or playing.
				if (downloadEnabled) {
					if (isDownloadable(getCurrentFile())) {
						addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}
				if (isDownloading(getCurrentFile())) {
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				String file = getCurrentFile();
				CacheState cacheStatus = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
				boolean displayable = (cacheStatus != CacheState.STREAMING &&
					cacheStatus != CacheState.DOWNLOADING &&
					cacheStatus != CacheState.DOWNLOADED &&
					cacheStatus != CacheState.PLAYING &&
					cacheStatus != CacheState.PAUSED);

				if (displayable)
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);

				// isCurrentTrackActive() comes first and returns false when no service is bound,
				// so audioService is never used while null.
				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}

			// Rewind appears only once the bar is past 0.
			if (null != seekBar && seekBar.getProgress() > 0) {
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			// audioCacheService is non-null here because of the enclosing check.
			if (audioCacheService.isCached(getCurrentFile())) {
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Cases that break fall through to the shared return true at the end; the others return inside
	 * the switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Plays with the default mode from the preferences, which may stream or download
			// first.
			case MENU_PLAY:
				playTrack(playerMode);
				break;
			case MENU_PAUSE:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case MENU_STOP:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			// The play PendingIntent gets a fresh request code from RequestCodes.next(), so it is
			// kept apart from PendingIntents made with other codes. It is handed over so that
			// playback can start once the download finishes. Both paths return true.
			case MENU_DOWNLOAD_AND_PLAY: {
				if (null != playlist) {
					AudioItem current = playlist.getItem(trackIndex);
					if (null != current) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast37458.createPlayIntent(Podcast37458_Episode.this, playlist, trackIndex, current.title, requestCode);
						if (null != audioCacheService) {
							audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
							intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						break;
					}
				}
			}
			return true;
			// Always streams, whatever the preferred mode is.
			case MENU_STREAM:
				playTrack(PlayerType.STREAM);
				break;
			case MENU_DOWNLOAD: {
				if (null != audioCacheService) {
					audioCacheService.queueDownload(getCurrentFile(), false);
				} else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
					startService(intent);
				}
			}
			return true;
			case MENU_CANCEL_DOWNLOAD: {
				if (null != audioCacheService) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
			}
			return true;
			case MENU_DELETE: {
				if (null != audioCacheService) {
					audioCacheService.deleteCache(getCurrentFile());
				} else {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
			}
			return true;
			// Same as the options-menu rewind: the service and the stored cache position both go
			// to 0.
			case MENU_REWIND: {
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					// Update the cache too...
					if (audioCacheService != null && playlist != null) {
						AudioItem current = playlist.getCurrentItem();
						if (current != null) {
							audioCacheService.setProgress(current.url, 0);
						}
					}

					// Only update the UI if the item playing is this one
					if (null != getSeekBar()) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
			}
			return true;
			default:
				return super.onContextItemSelected(item);
		}
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * A new launch intent can switch the playlist and the episode without creating a new activity.
	 * The playlist is kept if the manager has none.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (null != intent) {
			setIntent(intent);
			Playlist playlist = Podcast37458_PlaylistManager.getCurrentPlaylist();
			if (null != playlist) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * Stops the blink timer so it does not keep toggling the view after the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		stopBlink();
		super.onDestroy();
	}

	/**
	 * Saved under "Track" so that onCreate can restore the shown episode.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Polls the service once a second while it plays; when playback pauses or stops, it stops
	 * posting itself.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// onStop nulls seekBar and unbinding nulls audioService, so a pending run ends the
			// loop here.
			if ((null == seekBar) || (null == audioService)) return;
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean playlistActive = isPlaylistActive();
				// The bar moves only while the service is on this playlist and on this track.
				boolean thisInList = playlistActive && (audioService.currentTrackIndex == trackIndex);
				if (thisInList) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Posted on the seek bar's own message queue, 1000 ms apart.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs on each return to the foreground: resolves the playlist, shows the track, binds both
	 * services and registers the receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		//////////////////////////////////////////////////////////////////////////////////////////
		// Resolve our playlist if we don't have one
		//////////////////////////////////////////////////////////////////////////////////////////
		if (null == playlist) {
			playlist = Podcast37458_PlaylistManager.getCurrentPlaylist();
		}
		if (null != playlist) {
			// trackIndex restored in onCreate takes priority; without it, TRACK_INDEX from the
			// launching intent is used.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (null != intent) {
					int tIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (tIndex != -1) {
						showTrack(tIndex);
					}
				}
			}
		}

		// Set our stream mode to the default
		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

		//////////////////////////////////////////////////////////////////////////////////////////
		// Bind the AudioService if we're not bound
		//////////////////////////////////////////////////////////////////////////////////////////
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		//////////////////////////////////////////////////////////////////////////////////////////
		// Start and bind the Audio Cache Service if we're not bound
		//////////////////////////////////////////////////////////////////////////////////////////
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			// Always use the shared cache file
			audioCacheService.setCurrentFile("audio_cache.dat");
			// Merge in this activities local cache file
			audioCacheService.mergeAndLoad("Podcast37458_cache.dat");
		}

		//////////////////////////////////////////////////////////////////////////////////////////
		// Register our receivers for service updates
		//////////////////////////////////////////////////////////////////////////////////////////
		if (null == audioServiceReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (null == fileDownloaderReceiver) {
			// The downloader filter also takes the DOWNLOADED action, besides the PROGRESS,
			// CANCELLED and ERROR actions the receiver has branches for.
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (null != fileDownloaderReceiver)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (null == audioCacheReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (null != audioCacheReceiver)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// On a first start the service is usually not bound yet, so this does nothing and the
		// connection callback calls it again.
		updateSeekBar();
	}

	/**
	 * Undoes onStart in reverse: the cache is saved, both services are unbound and all receivers
	 * are unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Called while audioCacheService is still set, before the unbind below clears it.
		AudioCacheService.requestSave(this, audioCacheService);

		// The binding flags are reset together so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (null != audioServiceReceiver) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (null != fileDownloaderReceiver) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (null != audioCacheReceiver) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Cleared so the next lookups find the views again; a null seekBar also stops the progress
		// loop.
		statusText = null;
		seekBar = null;
	}


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Play/Pause Buttons Stuff
	//////////////////////////////////////////////////////////////////////////////////////////////////

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	/**
	 * true shows the pause button and makes a tap on the button area pause; false shows play and
	 * makes the tap play.
	 */
	private void setPlayPauseVisible(boolean paused) {
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null == buttonsView) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (null != buttonsView) {
			buttonsView.setOnClickListener(paused ? pauseClickListener : playClickListener);
		}
		if (null != playButton) playButton.setVisibility(paused ? View.GONE : View.VISIBLE);
		if (null != pauseButton) pauseButton.setVisibility(paused ? View.VISIBLE : View.GONE);
	}

	/**
	 * Plays the shown episode with the current default player mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playerMode);
			getActivityTitleForAnalytics();
		}
	}


	/**
	 * Pauses only if the service is on this episode, which pausePlayback checks.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();


	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Helper Stuff
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private void startBlink() {
		// The blink starts only if the timer exists; it is made together with the activity.
		if (null != blinkTimer)
			blinkTimer.start();
	}

	private void stopBlink() {
		// Stopping also makes the time visible again, so a blink cannot leave it hidden.
		if (null != blinkTimer && null != currentTimeText) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean blinkVisible;
	/**
	 * Each tick swaps the current time between visible and invisible, so a paused position
	 * flashes.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (null != currentTimeText) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Adds an item only if its id is not there yet, so repeated calls for the same id add nothing.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int textResId) {
		if (null == menu.findItem(id)) {
			menu.add(Menu.NONE, id, Menu.NONE, textResId);
		}
	}

	private SeekBar seekBar;

	/**
	 * Lazy lookup; returns null if the layout has no seek bar.
	 */
	private SeekBar getSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;

	/**
	 * The position sent as SEEK_TO when playback starts; it is 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		if (null != getSeekBar())
			return seekBar.getProgress();
		return 0;
	}

	/**
	 * Does nothing if the layout has no progress bar.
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
	 * Zeroes both the bar and the time text; the text is reset even when no seek bar is found.
	 */
	private void resetSeekBar() {
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Text views are looked up lazily and cached, like the seek bar.
	 */
	private void setCurrentTime(String currentTime) {
		if (null == currentTimeText) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeText) {
			currentTimeText.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (null == totalTimeText) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeText) {
			totalTimeText.setText(totalTime);
		}
	}

	/**
	 * Pauses only when the service is on this playlist and on this track, after first recording
	 * PAUSED in the cache for this file.
	 */
	private void pausePlayback() {
		if (null != audioService &&
			null != playlist &&
			isPlaylistActive() &&
			(audioService.currentTrackIndex == trackIndex)) {
			if (null != audioCacheService) {
				audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
			}
			startService(new Intent("com.mivorio.dev453956.app976468.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * STOPPED and READY clear the text; every other state shows its label.
	 */
	private void setStatusText(CacheState s) {
		if (null == statusText) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (null != statusText) {
			if (s == CacheState.STOPPED || s == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(s.getLabel(this));
			}
		}
	}

	/**
	 * Shows a free-form message in the same view as the state labels.
	 */
	private void setStatusMessage(String message) {
		if (null == statusText) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (null != statusText) {
			statusText.setText(message);
		}
	}

	private TextView statusText;

	/**
	 * Shows the cache state of the given file, and does nothing when the cache service is unbound.
	 */
	private void updateCacheStatus(String filename) {
		// Show the current audio source
		if (null != audioCacheService) {
			CacheState cacheState = audioCacheService.getStatus(filename);
			setStatusText(cacheState);
		}
	}

	/**
	 * Rechecks go-to-current visibility and invalidates the menu only when it actually changes, to
	 * avoid needless menu rebuilds.
	 */
	private void updateGotoTrackItem() {
		//////////////////////////////////////////////////////////////////////////////////////////////
		// Check we're not viewing the current item
		//////////////////////////////////////////////////////////////////////////////////////////////
		if (null == goToCurrentTrackItem) return;
		boolean menuVisible = goToCurrentTrackItem.isVisible();
		// Visible only when the service is bound, an episode is shown, the playlist is active and
		// the playing index differs from the shown one.
		boolean newVisible =
			(null != audioService) &&
				(trackIndex != -1) &&
				isPlaylistActive() &&
				(playlist == null || (playlist.getCurrentIndex() != trackIndex));
		if (menuVisible != newVisible) {
			goToCurrentTrackItem.setVisible(newVisible);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Maps a playback state to controls and text. showTrack repeats the same mapping for the state
	 * the service is in.
	 */
	private void onPlayerStateChanged(AudioService.PlaybackState state) {
		setPlayPauseVisible(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();

			// While playing, the cache state of the file (e.g. STREAMING or DOWNLOADED) is shown,
			// and PLAYING only when the cache reports NONE.
			setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			startBlink();

			setStatusText(CacheState.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();

			setStatusText(resolveCacheStatus(getCurrentFile(), CacheState.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			stopBlink();

			if (playlist != null) {
				AudioItem current = playlist.getItem(trackIndex);
				if (null != current) {
					// "Buffering" appears only for a downloadable item that is not cached, so it
					// is not shown when playing a local copy.
					if (current.isDownloadable() && (null == audioCacheService || !audioCacheService.isCached(current.url))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Finds the seek bar again every time. With the service prepared on this track, the bar shows
	 * live position and duration; otherwise it shows the position stored in the cache.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar && null != audioService) {
			boolean playlistActive = null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean thisInList = playlistActive && (audioService.currentTrackIndex == trackIndex);

			if (audioService.isPrepared() && thisInList) {
				// The maximum is the service's duration, so positions and seekTo use the same
				// units as getPosition.
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if (pos > 0) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatTime(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int dur = audioService.getDuration();
				setTotalTime(dur > 0 ? TimeFormatter.formatTime(dur) : "0:00");
				// Starts the one-second progress loop only while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem currentAudioItem = null != playlist ? playlist.getItem(trackIndex) : null;

				// Resume from our cache if we have one
				if (null != audioCacheService && null != currentAudioItem) {
					// A stored position above 0 is shown, e.g. 65000 shows as that time; 0 or less
					// resets to 0:00.
					int pos = audioCacheService.getProgress(currentAudioItem.url);
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A new listener is set on every call; only changes made by the user are handled.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && null != audioService) {
							// The user's seek goes to the service only when it is on this track;
							// the time text and the cache position change either way.
							if (isPlaylistActive() && (audioService.currentTrackIndex == trackIndex)) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));

							// Update the cache progress
							if (null != audioCacheService)
								audioCacheService.setProgress(getCurrentFile(), progress);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

			// Setup play/pause buttons
			boolean paused = audioService.isPlaying() && thisInList;
			setPlayPauseVisible(paused);
		}
	}

	/**
	 * Starts the service with the intent. If the service is not bound yet, it binds, and the
	 * connection callback refreshes the seek bar instead of this method.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			return;
		}
		updateSeekBar();
	}

	/**
	 * Gives the service this playlist, then picks the source: local or asset files play directly;
	 * remote downloadable items play the cached copy, stream, or queue a download that starts
	 * playback when finished.
	 */
	private void playTrack(PlayerType playerMode) {
		if (null == playlist || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The playlist is set before the PLAY intent so that TRACK_INDEX refers to this playlist.
		if (null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_EPISODE;
			audioService.setAutoStart(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}

		if (!item.isLocalFile() && !item.isAsset()) {
			if (!item.isLiveStream() && item.isDownloadable()) {
				if (null == audioCacheService) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				// Play the downloaded copy
				if (audioCacheService.isCached(item.url)) {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.url, seekTo);
					setStatusText(null != audioService && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
						? CacheState.STREAMING : CacheState.PLAYING);
					startAudioService(intent);
					return;
				}

				// Stream it
				if (playerMode == PlayerType.STREAM) {
					Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.url, seekTo);
					setStatusText(null != audioService && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingFromCache()
						? CacheState.PLAYING : CacheState.STREAMING);
					startAudioService(intent);
					return;
				}

				// Otherwise download it first
				if (isDownloadable(item.url)) {
					String uri = item.url;
					if (uri != null && uri.length() > 0) {
						// Without external storage nothing is queued and the user gets a toast.
						if (StorageUtils.isExternalStorageAvailable()) {
							audioCacheService.setProgress(item.url, getSeekPosition());
							if (!audioCacheService.queueDownload(uri, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
							return;
						}
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
					return;
				}
			}
		} else {
			// Local files and assets skip the cache logic apart from saving the start position.
			Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", PLAYER_TYPE_EPISODE);
			int seekTo = getSeekPosition();
			intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", seekTo);
			if (null != audioCacheService) {
				audioCacheService.setProgress(item.url, seekTo);
			}
			setStatusText(CacheState.PLAYING);
			startAudioService(intent);
		}
	}

	/**
	 * Uses the same visibility rules as onPrepareOptionsMenu, except that cancel shows only for
	 * DOWNLOADING and not for QUEUED. The menu is invalidated only if an item actually changed.
	 */
	private void updateDownloadMenuItems() {
		boolean needsInvalidate = false;
		if (null != audioCacheService && null != playlist) {
			String file = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean dlable = (null != item) && item.isDownloadable() && !audioCacheService.isCached(file);

			if (null != downloadItem) {
				boolean menuVisible = downloadItem.isVisible();
				boolean newVisible = dlable && isDownloadable(file);
				if (menuVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (null != cancelDownloadItem) {
				boolean menuVisible = cancelDownloadItem.isVisible();
				boolean newVisible = dlable && (null != audioCacheService && (audioCacheService.getStatus(file) == CacheState.DOWNLOADING));
				if (menuVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
			if (null != deleteItem) {
				boolean menuVisible = deleteItem.isVisible();
				boolean newVisible = !dlable && audioCacheService.isCached(getCurrentFile());
				if (menuVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					needsInvalidate = true;
				}
			}
		} else {
			if (null != downloadItem && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (null != cancelDownloadItem && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (null != deleteItem && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}

		if (needsInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Audio Stuff
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean isCurrentFile(String file) {
		return null != file && file.length() > 0 && file.equals(getCurrentFile());
	}

	/**
	 * URL of the shown episode; it serves as the key for cache lookups and for matching
	 * broadcasts.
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

	/**
	 * True only when the service is bound, plays this playlist and is on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (null != audioService) && null != playlist &&
			playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex);
	}

	/**
	 * Like isCurrentTrackActive but ignores which track the service is on.
	 */
	private boolean isPlaylistActive() {
		return (null != audioService) && null != playlist &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * False while the cache service is unbound; otherwise true unless the file is queued,
	 * downloading, downloaded or playing.
	 */
	private boolean isDownloadable(String file) {
		if (audioCacheService == null) return false;
		CacheState cacheState = audioCacheService.getStatus(file);
		return (cacheState != CacheState.QUEUED &&
			cacheState != CacheState.DOWNLOADING &&
			cacheState != CacheState.DOWNLOADED &&
			cacheState != CacheState.PLAYING);
	}

	/**
	 * Queued counts as downloading so that cancel is offered before any bytes arrive.
	 */
	private boolean isDownloading(String file) {
		if (audioCacheService == null) return false;
		CacheState cacheState = audioCacheService.getStatus(file);
		return (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING);
	}

	/**
	 * Only positive stored positions are applied, so a position of 0 leaves the bar as it is.
	 */
	private void restoreSeekPosition(String filename) {
		// Resume from our cache if we have one
		if (null != audioCacheService) {
			int pos = audioCacheService.getProgress(filename);
			if (pos > 0 && null != getSeekBar()) {
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatTime(pos));
			}
		}
	}

	/**
	 * Displays the episode at the given index; an index with no item changes nothing and leaves
	 * trackIndex as it was. Each view is looked up on every call and skipped if missing.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				this.trackIndex = trackIndex;

				String title = item.title;
				String description = item.description;
				String artist = "";
				String date = "";
				// A parseable date is shown relative to now at minute resolution with
				// abbreviations; an unparseable one is shown as given.
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date currentDate = new Date();
					if (null != pubDate) {
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.date;
					}
				}

				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (null != titleText) {
					titleText.setText(title);
				}

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && null != playlist) {
					// The index is shown 1-based, e.g. index 0 in a playlist of 12 gives "1" and
					// "12" to x_of_y.
					String trackNumText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(trackNumText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView) findViewById(R.id.date_text);
				if (null == date || date.length() == 0) {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				} else {
					if (dateText != null) {
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistTitle = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTitle != null) {
						artistTitle.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				updateCacheStatus(item.url);

				// Hide progress if we're not downloading
				CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(item.url) : CacheState.NONE;
				if (cacheState != CacheState.DOWNLOADING) {
					hideDownloadProgress();
				}

				// Durations are in seconds and the bar in milliseconds, e.g. 90 seconds gives a
				// maximum of 90000.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (null != getSeekBar()) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				// After the max, so that a saved position beyond the old max is not cut to it.
				restoreSeekPosition(item.url);

				updateGotoTrackItem();
				updateDownloadMenuItems();

				// Applies the service's state only when it is on this track; otherwise state is
				// null and none of the branches below run.
				if (null != audioService) {
					setPlayPauseVisible(audioService.isPlaying() && isCurrentTrackActive());

					AudioService.PlaybackState state = isCurrentTrackActive() ? audioService.getPlaybackState() : null;
					if (state == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();

						cacheState = resolveCacheStatus(getCurrentFile(), CacheState.PLAYING);
						setStatusText(cacheState);
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlink();

						setStatusText(CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();

						cacheState = resolveCacheStatus(getCurrentFile(), CacheState.STOPPED);
						setStatusText(cacheState);
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlink();

						if (playlist != null) {
							AudioItem current = playlist.getItem(this.trackIndex);
							if (null != current) {
								if (current.isDownloadable() && (null == audioCacheService || !audioCacheService.isCached(current.url))) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				String pageTitle = "Podcast (" + AnalyticsHelper.getActivityName(this, pageId) + ")";
			}
		}
	}

	/**
	 * Returns the cache state of the file, or the default when that state is NONE or the cache
	 * service is unbound, e.g. an unbound service with PLAYING gives PLAYING.
	 */
	private CacheState resolveCacheStatus(String filename, CacheState defValue) {
		CacheState cacheState = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheState.NONE;
		if (cacheState != CacheState.NONE) {
			return cacheState;
		}
		return defValue;
	}
}
