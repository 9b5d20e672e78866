/*
 * Shows a podcast's episode list and controls its playback, downloads and use as a system sound.
 * Play commands go to a bound AudioService, and download, delete and progress commands go to a
 * bound AudioCacheService. The episode list is either built straight from resource arrays or, when
 * it must be expanded, obtained from Podcast37469_PlaylistManager. That manager is driven by LOAD,
 * EXPAND and SAVE intents and answers with local broadcasts, which PlaylistManagerReceiver turns
 * into a new `playlist`. onStart binds both services and registers four receivers, and onStop
 * saves, cancels the cache-status task, unbinds and unregisters them, so the two must stay paired.
 * The fields `playlist`, `audioService` and `audioCacheService` are shared by the receivers, the
 * menus, the dialogs and CacheStatusTask, and each may be null around binding.
 */
package com.mivorio.dev453956.app976468;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is passed to PlaylistAdapter as its context and its listeners, so the adapter
 * reaches onItemClick and onCreateItemContextMenu with a row index. onClick dispatches on the view
 * ids of the player buttons.
 */
public class Podcast37469 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener {
	/**
	 * Set from the binder in the connection callbacks; it is null until the first connection and
	 * after onDestroy. Callers check it before use, except where isPlayingThisPlaylist or a local
	 * isPlaying flag has already proved it non-null.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheServiceConnection and cleared in onStop after the cache save request. While it
	 * is null, the download and delete actions fall back to intents sent to AudioCacheService, and
	 * cancel and rewind do nothing.
	 */
	private AudioCacheService audioCacheService;

	private PlaylistSource currentSource;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays describe a list to expand.
	 * It decides whether onCreate loads or builds the list, whether onRestart reloads it and
	 * whether onStop saves it, and it is kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * Keeps the refresh menu entry: onCreateOptionsMenu removes R.id.refresh while this is false.
	 * It is saved under "NeedRefreshAction".
	 */
	private boolean refreshNeeded;

	// Runtime state
	private boolean retainingConfiguration;
	// Intent extras
	private int autoPlayTrack = -1;
	/**
	 * -1 means not yet chosen. onCreate fills it from AnalyticsHelper.getLabelId, and both share
	 * paths pass it to AnalyticsHelper.getLabel to build the fallback "listening to" text.
	 */
	int accentColor = -1;
	// Indicates a track info dialog is being displayed
	boolean showingTrackInfo;
	// Info about the current track info (or the last one retrieved if not showing one)
	String trackInfoTitle;
	/**
	 * Together with trackInfoTitle, these strings hold what the info dialog shows. fillTrackInfo
	 * writes them, onPrepareDialog reads them, and onSaveInstanceState stores each under its own
	 * key so the dialog can be rebuilt after recreation. A null or empty value hides that section
	 * of the dialog.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Scroll position of the track info dialog
	int trackInfoScrollY;
	// The track for which info is being retrieved
	AudioItem pendingTrackItem;
	// The current task (null if none is active)
	TrackInfoTask pendingTask;
	// Dialog view for last track info
	private View trackInfoView;

	// Permission handling
	private int pendingPermissionRequest = -1;
	/**
	 * With pendingPermissionRequest, this remembers which sound kind (1 ringtone, 2 notification,
	 * 3 alarm) and which track index a permission round trip is for. It is needed because the
	 * confirm dialog, the settings screen and the runtime prompt all answer later through
	 * callbacks. -1 in either field means nothing is pending, and the cancel paths and permission
	 * results reset both.
	 */
	private int pendingPermissionExtra = -1;

	/**
	 * Compared with a live stream's url before its listener stats are fetched; when the two are
	 * equal, the fetch is skipped and empty stats are shown. It is saved and restored under
	 * "LastBad7Html", and being volatile, a write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * A static switch read by onCreateItemContextMenu; while it is true, uncached downloadable
	 * tracks can offer the download entries.
	 */
	private static boolean allowDownload = true;

	/**
	 * These three flags gate context groups 1 (ringtone), 2 (notification) and 3 (alarm) in
	 * onContextItemSelected; a group whose flag is false does nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareAllowed adds and handles the per-track share entry (group 4). shareMenuEnabled keeps
	 * the toolbar share action, which onCreateOptionsMenu otherwise removes.
	 */
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	// Views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while refreshNeeded keeps the refresh entry. startRefreshProgress and
	 * stopRefreshProgress swap its action view, and they fall back to the refreshProgressActive
	 * flag while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * The type and title strings identify this screen to the analytics code in the base activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37469_activity_title);
	}

	/**
	 * Construct the name of the analytics event for this activity type
	 */
	private static String buildAnalyticsEvent() {
		// Yields "podcast_event": the literal is lower-cased and then suffixed.
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Builds the view, restores the saved state, then decides how the playlist is obtained. The
	 * order matters: track-info fields must be restored before the playlist branch, because a
	 * showing or pending info dialog changes the age limit passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here, before onStart, because onStart registers every receiver through it and
		// onStop unregisters through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37469_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes do not change the RecyclerView's own size, so the view can
		// skip re-measuring itself when rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AnalyticsHelper.getLabelId(this);
		}

		// Set when a track-info fetch was under way when the state was saved; it only affects the
		// age limit below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key is used exactly as written, and onSaveInstanceState writes the same key.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Show the status
				showStatusText(statusText);
			}
			// The indicator cannot be shown yet because the options menu does not exist;
			// onCreateOptionsMenu reads this flag and starts it there.
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The AutoPlayTrack extra names a row to play once both the list and the service are
		// ready, with -1 meaning none. refreshList and onServiceConnected each consume it.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, the list is either loaded (the expandable case) or built at
		// once from the resource arrays. When the manager is already loading or expanding, no new
		// request is sent, and the running request's broadcast delivers the list.
		if (!Podcast37469_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37469_track_types, R.array.Podcast37469_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Need to expand playlist. Read from file if available
				long validTime = 1000 * 60 * 60 * 24; // 24 hours
				// While an info dialog is showing or being fetched, the age limit becomes 0
				// instead of 24 hours.
				if (showingTrackInfo || gettingTrackInfo) {
					validTime = 0;
				}
				loadPlaylist(validTime);
			} else {
				// No playlist file to manage, build the initial version directly
				Playlist.Builder builder = new Playlist.Builder(this);
				// Uses the same path, save mode, repeat mode and detail class as expandPlaylist,
				// so the directly built list and the expanded one are configured alike.
				builder.path = "Podcast37469/podcast_playlist_976468_453956_37469";
				Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Podcast37469_track_files, R.array.Podcast37469_track_titles, R.array.Podcast37469_track_descriptions, R.array.Podcast37469_track_types);
				resourceBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37469_Episode";
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// Already loading or expanding a playlist, make sure we always expand if restarting the app
			if (savedInstanceState == null) {
				// This runs only on a fresh start; after a restore these two values already came
				// from the bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37469_track_types, R.array.Podcast37469_track_files);
				refreshNeeded = playlistExpandable;
			}
			// Shows the indicator for an expansion that is already running; its PLAYLIST_EXPANDED
			// broadcast or ERROR_EXPANDING status stops it.
			if (Podcast37469_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Track current orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can yield null, so the rotation is read only when a display is
		// present; otherwise lastRotation stays -1.
		if (display != null) {
			lastRotation = display.getRotation();
		}

	}

	/**
	 * Ask the playlist manager to load the saved playlist if it is not older than the given age
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Starts the manager service with the LOAD action, the saved file name and the age limit.
		// The outcome comes back as PLAYLIST_LOADED, whose list is read through getLoadedPlaylist,
		// or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.LOAD", null, this, Podcast37469_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37469_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Save the playlist
	 */
	private void savePlaylist() {
		// The current list is published through setLoadedPlaylist before the SAVE intent is sent,
		// so the manager finds it when the intent is handled; these two steps must keep this
		// order.
		Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.SAVE", null, this, Podcast37469_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37469_playlist.json");

		// Make the playlist available
		Podcast37469_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Start expanding the playlist to include all tracks
	 */
	private void expandPlaylist() {
		// Uses the application context, and publishes an empty playlist, configured like the one
		// built in onCreate, before asking the manager to fill it from the four resource arrays.
		// SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why the
		// receiver's PLAYLIST_EXPANDED branch does not call savePlaylist.
		Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37469_PlaylistManager.class);
		// Build a basic playlist to hold the tracks as they are added
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Podcast37469/podcast_playlist_976468_453956_37469";
		builder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37469_Episode";
		Podcast37469_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37469_track_files);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37469_track_titles);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37469_track_descriptions);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37469_track_types);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37469_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The indicator is shown at once, or deferred to onCreateOptionsMenu if the menu is not
		// built yet; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshProgress();
	}

	/**
	 * Refresh the list that shows the playlist
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		// The first call creates the adapter with the current playlist and cache service. Later
		// calls reuse the adapter, swapping in the new playlist and, when bound, the cache
		// service.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37469);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) adapter.setPlaylistSource(audioCacheService);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0
			// when nothing was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
		// Auto-play needs both a list and a bound service; otherwise onServiceConnected handles
		// autoPlayTrack once the service arrives.
		if (playlist != null && audioService != null) {
			// The intent's track index is used once and reset to -1 whether or not playback
			// started. Playback starts only if the service is stopped, or paused on a different
			// list.
			if (autoPlayTrack >= 0) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: if the service is paused on this same list, nothing starts, so the
				// paused position is kept. If it is paused on another list, the requested track
				// starts and replaces that list.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					// Either it is stopped, or this is a new list
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) return;
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					// Either it is stopped, or this is a new list
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Binds the two services and registers the four receivers that onStop removes. Each step is
	 * guarded by a flag or a null check, so a repeated onStart without onStop does not bind or
	 * register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player bar's seek bar; onStop lets it go.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start the playback service
		if (!audioServiceBound && !audioServiceStarting) {
			// BIND_AUTO_CREATE creates the audio service if needed, and audioServiceStarting stops
			// a second bind while the connection is still pending. PLAYER_TYPE 2 is the same value
			// this class assigns to playerType everywhere.
			audioServiceStarting = true;
			Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the cache service, which could already be started in which case it may already be bound
		if (!cacheServiceBound && !cacheServiceStarted) {
			// The cache service is both started and bound, so as a started service it keeps
			// running after onStop unbinds it. When it is already bound, only the cache files are
			// reloaded.
			cacheServiceStarted = true;
			Intent cacheIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			// The same two calls as in cacheServiceConnection: select the shared cache file, then
			// merge in this podcast's own file. The LOADED broadcast for either file name then
			// refreshes the rows.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndLoad("Podcast37469_cache.dat");
		}

		// Register for cache service events
		if (audioCacheReceiver == null) {
			// A receiver is created and registered only when its field is null, and onStop
			// unregisters and nulls each one, so there is one registration per onStart/onStop
			// pair. All four go through LocalBroadcastManager, so they see only broadcasts sent
			// within this app's process.
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Register for playback service events
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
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

		// Register for broadcasts about setting system sounds
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for broadcasts about playlist loading and saving
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

	}

	/**
	 * On return from the stopped state, an expandable list is checked again: an EXPANDED status
	 * triggers another expansion, and a SAVED status reloads the file under the 24-hour limit. Any
	 * other status leaves the current list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();
			PlaylistStatus status = Podcast37469_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Check if it has expired
				long validTime = 1000 * 60 * 60 * 24; // 24 hours
				loadPlaylist(validTime);
			}

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * The request code for the write-settings screen, which onActivityResult matches.
	 */
	protected static final int REQUEST_WRITE_SETTINGS = 50;

	// The streaming mode (used when playing is initiated)
	private PlayerType streamMode = PlayerType.STREAM;

	// Last title text to be shown
	private String statusText;
	// Color for the bar that holds the title
	private int toolbarColor;

	// Objects used to update the UI
	private TextView titleView;
	/**
	 * Found in onStart and dropped in onStop; the state receiver and progressRunnable skip their
	 * updates while it is null.
	 */
	private SeekBar seekBar;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Writes the same keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written only when non-null, so a missing "GettingTrackInfo" entry on restore means no
		// fetch was running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * Undoes onStart in this order: save the list, cancel the cache-status task, unbind playback,
	 * detach the adapter from the cache, and request a cache save while audioCacheService is still
	 * set. It then unbinds the cache service, nulls it and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Save the playlist (not cache)
		if (playlistExpandable && !Podcast37469_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager reports that a save or an expansion is in progress.
			savePlaylist();
		}
		// Cancel the task that checks caching state
		if (loadTask != null) {
			// cancel(true) also interrupts the worker thread. The task's loops check isCancelled,
			// and a cancelled AsyncTask does not reach onPostExecute.
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbind the playback service
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		// Detaches the cache service from the adapter before the binding goes away, so the adapter
		// holds no reference to a service about to be unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) adapter.setPlaylistSource(null);
		// Save cache - only required if there are unsaved changes but safe to save again
		AudioCacheService.requestSave(this, audioCacheService);
		// Unbind the cache service
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		// Deregister for all broadcasts
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped views are looked up again on next use: showStatusText and showCurrentTime find
		// theirs lazily, and onStart finds the seek bar.
		titleView = null;
		seekBar = null;

		// Hide the progress indicator (if any) - we may have missed the broadcast if we paused
		stopRefreshProgress();
	}

	/**
	 * Cancels an info fetch that is still running and drops the service reference without sending
	 * the service any stop command.
	 */
	@Override
	protected void onDestroy() {

		// If task is running, cancel it
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		// Kill the pointer to the audioService (do not stop playback)
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Whether the parent screen can be reached is delegated to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int text) {
		// -1 means no background color, in which case the earlier toolbarColor is kept.
		if (bg != -1) {
			toolbarColor = bg;
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null) {
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Display rotation when the activity was created
	private int lastRotation = -1;

	/**
	 * Writes the scroll position and playback state each time the screen leaves the foreground;
	 * refreshList reads "listIndex" back.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingConfiguration = false;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition yields -1 (RecyclerView.NO_POSITION) when no
			// row is fully on screen, for example with an empty list. That value becomes 0, so the
			// saved index is always a usable position.
			int top = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (top == -1) top = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", top);
					if (playlist != null) {
						// The state is stored by enum name; the current index can be -1 when no
						// track is selected.
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored by the time onPause
					// returns.
					edit.commit();
				}
			}
		}
	}

	/**
	 * On connection, the activity and the service are reconciled. A non-empty service list that
	 * matches this one replaces the activity's copy, so both share one object and one current
	 * index. A missing or empty service list receives this one, and a different non-empty list is
	 * left alone while the activity keeps its own. Cache statuses are then recomputed, and any
	 * requested auto-play starts.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			// The binder is this app's ServiceBinder, whose serviceReference yields the running
			// AudioService; the audioService null check below covers a null result.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				if (currentList != null && currentList.size() != 0) {
					if (playlist.isSamePlaylist(currentList)) {
						// If the playlist matches, use the one from the service
						playlist = currentList;
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentList);
					}
				} else {
					// Nobody has set the playlist yet. Do it now
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				}
				// Start background processing of the state of each track
				startCacheStatusTask();
				// If there is a track to play, start playback
				if (autoPlayTrack >= 0) {
					// autoPlayTrack is reset here so that refreshList does not start the same
					// track a second time.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Makes onPrepareOptionsMenu recompute whether goto_current_track is visible, now that
			// the service is known.
			supportInvalidateOptionsMenu();

		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {

			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;

		}
	};
	/**
	 * audioServiceBound is set by the connection callback; audioServiceStarting covers the gap
	 * between bindService and that callback and is reset in onStop.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			// The service starts loading the cache files asynchronously here; row states refresh
			// again when its LOADED broadcast arrives.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// Start service async loading of cache (and merging if needed)
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndLoad("Podcast37469_cache.dat");
			// Re-enables auto-start only when the service is already playing this list.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoStart(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylistSource(audioCacheService);
			}
			// Recomputes statuses now that the cache service is available; CacheStatusTask returns
			// without changes while audioCacheService is null.
			startCacheStatusTask();

		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {

			// The service reference itself is not cleared here; onStop nulls it.
			cacheServiceBound = false;
			currentSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylistSource(null);

		}
	};
	/**
	 * cacheServiceStarted records that the start and bind were requested in onStart, so that
	 * branch runs once per onStart/onStop cycle.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	/**
	 * LocalBroadcastManager delivers these broadcasts on the main thread, so the handler can touch
	 * views directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are dropped unless the service plays this activity's list, so another
			// list's position and errors are not shown here.
			if (!Podcast37469.this.isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
				// Sent when play / pause / stop is captured
				intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
				intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);

				// Change the visual indication of the currently selected and playing tracks
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				// The bar takes the track's length, and the updater follows the position while it plays.
				if (seekBar != null) {
					seekBar.setMax(audioService.getDuration());
					// Removing the callback before posting keeps a single progressRunnable chain;
					// otherwise each state change would add another one-second update loop.
					seekBar.removeCallbacks(progressRunnable);
					seekBar.post(progressRunnable);
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
				// Sent while playing audio from the audioService
				if (seekBar != null) {
					// A missing position defaults to 0, and the bar and the time label show the
					// same value.
					int pos = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					showCurrentTime(TimeFormatter.formatTime(pos));
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
				// An error occurred, such as a missing file
				String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
				// The message replaces the title text and is kept in statusText, so it is shown
				// again after recreation.
				if (errorMessage != null) showStatusText(errorMessage);
			}

		}
	}

	/**
	 * Cache events are handled for any list and are not filtered by isPlayingThisPlaylist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A track finished downloading
				String path = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (path != null && path.length() > 0 && playlist != null) {
					playlist.indexOfUrl(path);
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
				// A downloaded file was deleted
				String path = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				// The toast is shown only when the deleted url belongs to this playlist;
				// indexOfUrl gives -1 otherwise.
				if (path != null && path.length() > 0 && playlist != null && playlist.indexOfUrl(path) != -1) {
					Toast.makeText(Podcast37469.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
				// Cache has been loaded. The cache map and status info are available
				String cacheFilename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
				// Only the two files this screen uses trigger a refresh: the shared cache and this
				// podcast's own file.
				if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast37469_cache.dat"))) {
					// Refresh all list rows
					startCacheStatusTask();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
				// An error occurred, such as a missing file
				String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
				// Null and empty messages are ignored.
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast37469.this, errorMessage, Toast.LENGTH_LONG).show();
				}

			}
		}
	}

	/**
	 * Accepts only the ringtone, notification and alarm types. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			// Listing default first does not change how a Java switch matches. Only the three
			// RingtoneManager types reach getString; any other value throws before resId is read.
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
		}
		return getString(resId);
	}


	/*
	 * **** PERMISSION HANDLING ****
	 */

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23 (M); earlier versions grant
		// WRITE_SETTINGS at install, so the method returns true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the `which` value
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back presses and outside
	 * taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clicked, DialogInterface.OnCancelListener canceled) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clicked)
				.setNegativeButton(android.R.string.cancel, clicked)
				.setOnCancelListener(canceled)
				.create()
				.show();
	}

	/**
	 * The request code is the sound kind, because requestStoragePermission passes ringtoneType (1,
	 * 2 or 3) as the code. An empty grantResults array, as after an interrupted request, sets
	 * nothing. The pending values are cleared after each outcome, including codes handed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Codes 1 to 3 map onto RingtoneManager types, but alarm is code 3 here while
			// TYPE_ALARM is 4, so the two numbering schemes must not be mixed.
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// On return from the write-settings screen, a granted permission continues the remembered
		// request with the storage step; otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values must still be set; a cancel in the meantime leaves -1 and ends the
				// chain here.
				if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionExtra);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionExtra = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Asks for permission to modify the system settings
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		// The request is stored first, because the dialog callbacks and onActivityResult only see
		// these fields.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionExtra = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel
						pendingPermissionRequest = -1;
						pendingPermissionExtra = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						// Launch the approval activity
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri opens the settings page for this app only, and the
						// result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
						intent.setData(Uri.parse("package:com.mivorio.dev453956.app976468"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						return;
					default:
						// Cancel
						pendingPermissionRequest = -1;
						pendingPermissionExtra = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				// Cancel
				pendingPermissionRequest = -1;
				pendingPermissionExtra = -1;
			}
		});

	}

	/**
	 * Checks for permission to write external storage, asks if not granted, and sets the sound once granted
	 */
	private void requestStoragePermission(int ringtoneType, int index) {
		// If storage permission is missing, the method either explains first (when Android asks
		// for a rationale) or requests the permission directly, and the work finishes in
		// onRequestPermissionsResult. If the permission is already granted, the sound is set now.
		pendingPermissionRequest = ringtoneType;
		pendingPermissionExtra = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the storage permission is needed
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Cancel
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
								return;
							// pendingPermissionRequest still holds ringtoneType here, so it
							// becomes the request code that onRequestPermissionsResult switches
							// on.
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Podcast37469.this, new String[]{
										Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								return;
							default:
								// Cancel
								pendingPermissionRequest = -1;
								pendingPermissionExtra = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancel
						pendingPermissionRequest = -1;
						pendingPermissionExtra = -1;
					}
				});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}
		// Example: ringtoneType 3 with permission granted calls setTrackAsSound(index,
		// RingtoneManager.TYPE_ALARM). An unknown kind sets nothing but still clears the pending
		// values.
		switch (ringtoneType) {
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionExtra = -1;
	}

	/**
	 * Play, pause and stop need a bound service and do nothing without one. Prev and next also
	 * work on the local list when the service is not playing it.
	 */
	@Override
	public void onClick(View v) {

		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			// Play button - start playback
			if (audioService == null) return;
			// The play button first hands this list to the service, so playback starts on this
			// list even if the service held another one.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			if (playlist != null) {
				// Playback starts at the list's current index, or at 0 when there is no list.
				playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", playlist.getCurrentIndex());
			} else {
				playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", 0);
			}

			playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
			startService(playIntent);
			buildAnalyticsEvent();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			// Pause button - pause playback
			if (audioService == null) return;
			Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		} else if (id == R.id.stop) {
			// Stop button - stop playback and free all resources
			if (audioService == null) return;
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		} else if (id == R.id.prev) {
			// Previous button - go back in the list (or to start of track if playing)

			if (isPlayingThisPlaylist()) {
				// When the service plays this list, it does the skipping. Otherwise only the local
				// cursor moves and the rows repaint, with no playback started.
				Intent skipPrevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(skipPrevIntent);
			} else {
				if (playlist != null) {
					// Move to the previous track in the list and update view to show
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Next button - go forward in the list

			if (isPlayingThisPlaylist()) {
				Intent skipNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(skipNextIntent);
			} else {
				if (playlist != null) {
					// Move to the next track in the list and update view to show
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode currentShuffle = currentShuffleMode();
			if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Toggle repeat modes (all, off, single)
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. Without a
			// playlist the mode counts as OFF, so the first tap picks ONE_TRACK.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}

	}

	/**
	 * The text is kept in statusText so onSaveInstanceState can store it and onCreate can show it
	 * again.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * One Toast is reused, so fast repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	private int titleTextColor = -536870913;
	private int infoTextColor = -536870913;

	/**
	 * Set the repeat mode on the player and playlists
	 * @param newMode
	 * @param toastText
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		// The mode is applied to the service and to the local list separately, since
		// onServiceConnected can leave them as different objects. It is then stored by enum name
		// under REPEAT_MODE in a named preferences file. Menu entries pass null text and so show
		// no toast.
		if (audioService != null) audioService.setRepeatMode(newMode);
		if (playlist != null) playlist.repeatMode = newMode;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", newMode.name());
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/*
	 * **** MENUS ****
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Builds the menu from podcast_list_options_menu, then removes what does not apply: share
		// unless shareMenuEnabled, and refresh unless refreshNeeded.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// A progress start requested before the menu existed runs now that refreshMenuItem is
			// set.
			if (refreshProgressActive)
				startRefreshProgress();
		} else {
			// Nulled so that later start and stop calls do not touch an item that was removed.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Opens the episode detail for the current track only when the service plays this list
			// and an index is selected, publishing the list through setLoadedPlaylist first.
			// Otherwise a "no current track" toast appears. Either way the item counts as handled.
			case R.id.goto_current_track:
				if (playlist != null && audioService != null) {
					boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if (isSameList && currentTrackIndex != -1) {
						Intent detailIntent = new Intent(this, Podcast37469_Episode.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailIntent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast37469_PlaylistManager.setLoadedPlaylist(playlist);
						startActivity(detailIntent);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshList can restore it when the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Without a playlist these entries are not handled here and go to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String shareBody = "";
				// Example: an active service whose now-playing text is "Episode 5" and whose item
				// has url u gives listening_to("Episode 5") + " " + u; if that text equals the
				// no_track string, only u is used. Without an active service, the list's current
				// item goes through formatTrackLabel, and an empty body falls back to the app
				// label.
				if (audioService != null && audioService.isActive()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareBody = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareBody.length() > 0) shareBody = shareBody + " ";
						shareBody = shareBody + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareBody = formatTrackLabel(playlist.getCurrentItem());
				}
				String shareText = shareBody.length() == 0 ? getString(R.string.listening_to, AnalyticsHelper.getLabel(this, accentColor)) : shareBody;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.stop:
				// Stop from the menu counts as handled even without a bound service.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the same condition as the goto_current_track action, so the entry is visible
		// exactly when selecting it opens the detail screen.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean visibility = false;
			if (playlist != null && audioService != null) {
				boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isSameList && currentTrackIndex != -1) {
					visibility = true;
				}
			}
			menuItem.setVisible(visibility);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Shows progress if a refresh is in progress before the menu is created
	private boolean refreshProgressActive;

	/**
	 * Start the refresh progress indicator
	 */
	private void startRefreshProgress() {
		// With the menu item present, the progress view replaces the refresh icon and the deferred
		// flag is cleared; without it, the flag defers the start to onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshProgressActive = false;
		} else {
			// Menu not ready yet, do this in onCreateOptionsMenu
			refreshProgressActive = true;
		}
	}

	/**
	 * Stop the refresh progress indicator
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Cleared even without a menu item, so a deferred start is cancelled too.
		refreshProgressActive = false;
	}

	/**
	 * Each entry's group id names its action and its item id is the row index, which
	 * onContextItemSelected reads back. Remote, downloadable, uncached tracks get download, cancel
	 * and stream choices from their cache state. Other tracks get play, pause and stop from the
	 * list's state, plus delete when cached. Without a bound cache service, only share and track
	 * info are added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// With no list or an invalid index, the menu stays empty.
		if (playlist == null || !playlist.isValidIndex(index)) return;

		// Build a menu based on the item and if downloadable, cache state
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService != null) {
			// Starts true and is cleared unless the service plays this list and this row is its
			// current track.
			boolean isPlaying = true;
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.url)) {
				if (allowDownload) {
					boolean canDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(audioItem.url);
						// Download is offered only when no download is queued, running or finished
						// and the track is not playing.
						canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
					}
					if (canDownload) {
						// Download-and-play is left out while the track is streaming, but download
						// alone is still offered.
						if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheState.STREAMING)
							menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
						menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
					}
				}
				if (audioCacheService != null && audioCacheService.getStatus(audioItem.url) == CacheItem.CacheState.DOWNLOADING)
					menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getStatus(audioItem.url);
					canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
							&& state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
				}
				if (canStream)
					menu.add(MENU_STREAM, index, 0, R.string.audio_context_menu_stream);

				// When isPlaying stays true, it also proves audioService is non-null for the calls
				// below.
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
					isPlaying = false;
				}
				if (isPlaying && audioService.isPlaying())
					menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);

				// Stop is offered while playing or paused. Rewind is offered when the service's
				// position is past 0, or, for a row that is not current, when the cache holds
				// saved progress.
				if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
				} else if (audioCacheService.getProgress(audioItem.url) > 0)
					menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
			} else {
				if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(index)) {
					isPlaying = false;
				}

				// In this branch the list's state, not the service's, picks the entries.
				AudioService.PlaybackState playbackState = playlist.state;
				// Play is offered unless this row is the current track and the list's state is
				// Playing.
				if (!isPlaying || playbackState != AudioService.PlaybackState.Playing)
					menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);

				if (isPlaying) {
					if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
						menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
					if (playbackState != AudioService.PlaybackState.Stopped)
						menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0)
						menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
				} else if (audioCacheService.getProgress(audioItem.url) > 0)
					menu.add(MENU_REWIND, index, 0, R.string.audio_context_menu_rewind);

				if (audioItem != null && audioCacheService.isCached(audioItem.url)) {
					menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Groups 4 (share) and 6 (track info) are literals that onContextItemSelected matches.
		if (shareAllowed)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		menu.add(6, index, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored. The list is published before the detail intent is handed
		// to AdLoader.showInterstitial inside an AdInterstitialAction.
		if (position < 0) return;

		Intent detailIntent = new Intent(this, Podcast37469_Episode.class);
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.putExtra("TRACK_INDEX", position);
		Podcast37469_PlaylistManager.setLoadedPlaylist(playlist);
		AdLoader.showInterstitial(this, new AdInterstitialAction(this, detailIntent));
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when a list is given, the manager's action prefix, an optional title and a nested
	 * PendingIntent for the manager's load intent. Extras do not count when the system matches
	 * PendingIntents, so reusing a request code with flags 0 would return the existing intent with
	 * its old extras. Fresh codes keep each track's intent apart.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestCode) {
		Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
		if (playlist != null) intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX", Podcast37469_PlaylistManager.getActionPrefix());
		if (trackName != null && !trackName.isEmpty()) {
			intent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", trackName);
		}
		Intent loadIntent = Podcast37469_PlaylistManager.createLoadIntent(context, "Podcast37469_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index travels as the item id; an id of -1 is passed to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// The item is remembered and the progress dialog is shown; onPrepareDialog for
		// DIALOG_GET_TRACK_INFO then starts the fetch. The choice counts as handled even without a
		// playlist.
		if (groupId == 6) {
			// Retrieve and show the track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}
		// Sound kinds 1 to 3 run only when their flag allows. If settings cannot be written, that
		// permission is asked for first, and the storage step follows from onActivityResult.
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// An empty label falls back to the app label text; a missing item or list shows a
			// toast and nothing is shared.
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareBody = formatTrackLabel(audioItem);
							if (shareBody.length() == 0) shareBody = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			// Live streams and non-downloadable items are skipped. A bound cache service receives
			// the play PendingIntent directly; otherwise a DOWNLOAD intent carries the url,
			// AUTOPLAY set to true and the same PendingIntent.
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);

						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						// Send an analytics event
						buildAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Download only: the same checks apply, but with AUTOPLAY false and no play
					// intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.url, false);
						} else {
							Intent downloadOnlyIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadOnlyIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
							downloadOnlyIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
							startService(downloadOnlyIntent);
						}
					}
				}
				break;
			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one, the choice does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Stream and play differ only in their label; both go through playTrackAt, which picks
			// up saved progress.
			case MENU_STREAM:
			case MENU_PLAY:
				playTrackAt(index);
				// Send an analytics event
				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case MENU_PAUSE:
				// Pause and stop act only on the service's current track of this list; for any
				// other row they do nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case MENU_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case MENU_REWIND:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// Example: rewinding the current track seeks the service to 0 and also clears
					// its stored progress. Rewinding another row only clears its stored progress,
					// which playTrackAt would otherwise send as SEEK_TO. Rows repaint only when
					// something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUrl(index), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUrl(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Delete goes to the bound service, or to a DELETE intent when unbound; the later
			// DELETED broadcast shows a toast for rows of this list.
			case MENU_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.url);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Context group ids 11 to 19; they do not collide with the literal groups 1 to 4 and 6 used
	 * for sound kinds, share and info.
	 */
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;

	/**
	 * Starts the specified audio track
	 * @param index
	 */
	private void playTrackAt(int index) {
		// The list's current index moves even when playback cannot start below. Starting needs
		// both an item from the adapter and a bound service.
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			// Always start playback when the track is in an active playlist
			audioService.setAutoStart(true);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", index);
			// Check if this track is already in cache and get the progress point
			if (audioCacheService != null) {
				// A stored progress of 0 or more is sent as SEEK_TO, so the track resumes where it
				// was left. A negative value sends no seek.
				int progress = audioCacheService.getProgress(audioItem.url);
				if (progress >= 0) playIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", progress);
			}

			startService(playIntent);
			titleView = null;
			// If the service is not bound yet, binding with the same intent makes
			// onServiceConnected run, which reconciles the list again.
			if (!audioServiceBound) {
				audioServiceStarting = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}

		}


	}

	/**
	 * Sets the audio track at the given position as the ringtone, notification or alarm sound
	 * @param audioIndex
	 * @param ringtoneType
	 */
	private void setTrackAsSound(int audioIndex, int ringtoneType) {
		// The checks run in order: external storage mounted, a list present, a valid index, not a
		// live stream, and for a ringtone, a phone. Only then is SetRingtoneService started with
		// the item, the list's folder and the type.
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (externalStorageAvailable) {

			AudioItem audioItem;
			if (playlist != null) {
				audioItem = null;
				if (playlist.isValidIndex(audioIndex)) audioItem = playlist.getItem(audioIndex);
				if (audioItem != null) {
					// Don't set as an audio source for any live tracks
					if (audioItem.type.isLiveStream()) {
						// getSoundTypeName accepts only RingtoneManager types, which is what the
						// callers pass here.
						String soundTypeName = getSoundTypeName(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
					} else {
						// Get phone type
						TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as a phone. A device reporting
						// PHONE_TYPE_NONE can still set notification and alarm sounds, since
						// ringtoneType != 1 lets them through (1 is
						// RingtoneManager.TYPE_RINGTONE).
						boolean isPhone = phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						// A ringtone can only be set on a phone
						if (isPhone || ringtoneType != 1) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}

				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			String soundTypeName = getSoundTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * **** STATE ****
	 */

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs each time a managed dialog is about to show. For DIALOG_TRACK_INFO it fills the
		// cached view from the track-info fields; for DIALOG_GET_TRACK_INFO it starts the
		// background fetch for pendingTrackItem.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// The title falls back to the track_has_no_title text. Each other section shows
				// with its heading and divider when its string is non-empty and is set to GONE
				// otherwise, so empty fields leave no gap.
				if (showingTrackInfo && trackInfoView != null) {
					// Update the title
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String titleText = trackInfoTitle;
						if (titleText == null || titleText.length() == 0) titleText = getString(R.string.track_has_no_title);
						titleTextView.setText(titleText);
					}
					// Show or hide the artist name
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String artist = trackInfoArtist;
					if (artist != null && artist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(artist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					// Show or hide the album name
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					String album = trackInfoAlbum;
					if (album != null && album.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(album);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					// Show or hide the date
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					String year = trackInfoYear;
					if (year != null && year.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(year);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					// Show or hide the shoutcast info
					View icecastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View icecastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView icecastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					String icecast = trackInfoShoutcast;
					if (icecast != null && icecast.length() > 0) {
						if (icecastHeadingView != null) icecastHeadingView.setVisibility(View.VISIBLE);
						if (icecastLine != null) icecastLine.setVisibility(View.VISIBLE);
						if (icecastTextView != null) {
							icecastTextView.setText(icecast);
							icecastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (icecastHeadingView != null) icecastHeadingView.setVisibility(View.GONE);
						if (icecastLine != null) icecastLine.setVisibility(View.GONE);
						if (icecastTextView != null) icecastTextView.setVisibility(View.GONE);
					}
					// Add the description if present
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					String description = trackInfoDescription;
					if (description != null && description.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(description);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog lays out its
								// content; scrolling a view that is not yet measured would have no
								// effect.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}

				}
				break;
			case DIALOG_GET_TRACK_INFO:
				// Copied into a final local so the listeners and runnables below use this item
				// even if the field changes later.
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					// For a live stream, listener stats are queried from its url unless that url
					// equals lastBadHtml, in which case empty stats go straight to showTrackInfo.
					// Assets are read through an AssetFileDescriptor, and other tracks are fetched
					// over HTTP. Each task is kept in pendingTask so that cancel and onDestroy can
					// stop it.
					if (trackItem.type.isLiveStream()) {
						// Start background task to get status
						if (differsFromLastBadHtml(trackItem.url)) {
							pendingTrackItem = trackItem;
							RemoteInfoTask.DownloadListener listener = new Podcast37469_StatsListener(this, trackItem);
							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{trackItem.url});
						} else {
							showTrackInfo(trackItem, ListenerStats.empty());
						}
					} else {
						pendingTrackItem = trackItem;
						TrackInfoCallback listener = new Podcast37469_TrackInfoListener(this, trackItem);
						if (trackItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try {
								String filePath = trackItem.url;
								String folder = playlist.folder;
								// Example: folder "audio" and url "ep1.mp3" open "audio/ep1.mp3"
								// from the assets; a null or empty folder uses the url as is.
								if (folder != null && !"".equals(folder)) {
									filePath = folder + "/" + filePath;
								}
								// openFd throws an IOException for a missing asset, and also for
								// an asset stored compressed in the package.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filePath);
								task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								// The progress dialog is swapped for the info dialog (title and
								// description only) by a posted runnable rather than directly,
								// because this code runs while that dialog is being prepared.
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Podcast37469_BasicTrackInfo(this, trackItem));
								}
							}
						} else {
							HttpInfoTask task = new HttpInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{trackItem.url});
						}
					}
				} else {
					// No pending track, for example after a restore without one, so the progress
					// dialog is closed at once with an "unable to get track info" toast.
					if (handler != null) {
						// Posted, like the basic-info case above, because this code runs while the
						// dialog is being prepared.
						handler.post(new Podcast37469_TrackInfoError(this));
					}


				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear the flag, so a closed dialog is not
								// saved as showing.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog, so a new one is
						// created next time; with no pending task, nothing is cleared.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}

					}
				});
				return pd;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	// Display the current time if there is one
	private TextView currentTimeView;

	// Used to do updates on UI thread
	private final Handler handler = new Handler();

	// Used to indicate blinking time state
	private boolean blinkVisible = false;

	/**
	 * Timer that drives text blinking
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each run shows or hides the time label and flips blinkVisible, so consecutive runs
		// alternate; while no label has been found, nothing changes.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/*
	 * ****** UTILS ******
	 */

	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// The chain ends when the service or the bar is gone.
			if (audioService == null || seekBar == null) return;

			// After updating, the runnable reposts itself one second later only while the service
			// is playing. After a pause or stop the chain ends until a STATE_CHANGED broadcast
			// posts it again.
			int pos = audioService.getPosition();
			// -1 means there is no position, so the label shows "0:00".
			if (pos != -1) {
				seekBar.setProgress(pos);
				showCurrentTime(TimeFormatter.formatTime(pos));
			} else {
				seekBar.setProgress(pos);
				showCurrentTime("0:00");
			}

			// Update after one second
			if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);

		}
	};

	/*
	 * ****** LOADING ******
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No-op
			} else if ("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR".equals(action)) {
				// No-op
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the list from getLoadedPlaylist, keep the old repeat mode,
	 * sync the service and refresh the rows. LOADED also saves, and EXPANDED also stops the
	 * progress indicator. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {


		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it refers to the old list. Worked
				// cases: a service with no list gives true, a service on a list that
				// isSamePlaylist matches gives true, and no service gives false.
				final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast37469_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list replaces the activity's list, keeping its repeat mode and
					// taking shuffle from currentShuffleMode(). Unlike the EXPANDED branch, it is
					// then saved again from here, since expandPlaylist asks the manager itself to
					// save (SAVE_AFTER_EXPANDING).
					Podcast37469.this.playlist = loadedPlaylist;
					Podcast37469.this.playlist.repeatMode = repeatMode;
					Podcast37469.this.playlist.shuffleMode = shuffleMode;
					// Keep the service in step with the new playlist
					syncWithServicePlaylist(Podcast37469.this.playlist);
					// Refresh the playlist
					refreshList();
					// Make sure we persist the new playlist
					savePlaylist();

					// If the track list is active replace the service's list
					if (isPlaying) {
						audioService.setPlaylist(Podcast37469.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

			} else if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded. Expand and then save it
				expandPlaylist();

			} else if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Podcast37469_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					Podcast37469.this.playlist = loadedPlaylist;
					Podcast37469.this.playlist.repeatMode = repeatMode;
					Podcast37469.this.playlist.shuffleMode = shuffleMode;
					// Keep the service in step with the new playlist
					syncWithServicePlaylist(Podcast37469.this.playlist);
					// Refresh the playlist
					refreshList();
					// If the track list is active replace the service's list
					if (isPlaying) {
						audioService.setPlaylist(Podcast37469.this.playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Stopped even when no list was delivered.
				stopRefreshProgress();

			} else if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error stops the progress indicator; load and save
						// errors are ignored here.
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}

		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;


	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The activity's current list. onCreate and the manager receiver write it, onServiceConnected
	 * may replace it with the service's copy, and the handlers, menus and cache task read it. It
	 * is null until a list is built or loaded.
	 */
	private Playlist playlist;

	/**
	 * Build the formatted track string
	 * @param audioItem
	 * @return
	 */
	private String formatTrackLabel(AudioItem audioItem) {
		// Example: title "Ep 5", artist "A", no album and a date string give "Ep 5 (A,
		// <abbreviated date>) <url>", which is then wrapped in the listening_to text. With no
		// title, the url alone is wrapped, and with no item, an empty string is wrapped.
		String shareBody = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				// Show the actual track first, then the broadcast details in parens
				shareBody = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String dateString = audioItem.date;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = dateString != null && dateString.length() > 0;
				if (haveArtist || haveAlbum || haveDate) {
					shareBody += " (";
					if (haveArtist) {
						shareBody += artist;
						if (haveAlbum) shareBody += ", " + album;
						if (haveDate) {
							Date date = DateParser.parse(dateString);
							shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveAlbum) {
						shareBody += album;
						if (haveDate) {
							Date date = DateParser.parse(dateString);
							shareBody += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (haveDate) {
						Date date = DateParser.parse(dateString);
						shareBody += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					shareBody += ")";
				}
				if (shareBody.length() > 0) shareBody += " ";
				shareBody += audioItem.url;
			} else {
				if (audioItem.url != null && audioItem.url.length() > 0) shareBody = audioItem.url;
			}
		}
		shareBody = getString(R.string.listening_to, shareBody);
		return shareBody;
	}

	private CacheStatusTask loadTask;

	/**
	 * Reconciles each cached track of the list with the files on storage and with what the service
	 * is playing, then repaints the rows if anything may have changed. It reads the activity's
	 * fields from its worker thread and writes only through audioCacheService.
	 */
	final class CacheStatusTask extends AsyncTask<Object, Object, Object> {


		@Override
		protected final Object doInBackground(Object[] params) {

			boolean mayHaveChanged = false;
			// Copied into a local so that onStop nulling the field does not change which service
			// the loop uses.
			final AudioCacheService audioCacheService = Podcast37469.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// When keepAny is false, external storage is unavailable, so every kept file is
				// treated as missing.
				boolean keepAny = StorageUtils.isExternalStorageAvailable();
				boolean downloadAll = StorageUtils.canDownload();

				// Process each track in the playlist
				if (audioService != null) {
					boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared instead,
					// so no row counts as current.
					AudioItem playingItem = isSame ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.url;
						boolean isCurrentItem = item.isSameAs(playingItem);

						if (audioCacheService.containsFile(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// Example: an entry marked keepFile whose file is gone loses the mark.
							// A DOWNLOADED entry without the mark gains it when the file exists,
							// or drops back to NONE when it does not.
							if (cacheItem.keepFile) {
								boolean exists = keepAny && cacheFileExists(cacheItem.fileName);
								if (!exists) {
									audioCacheService.setKeepFile(uri, false);
									mayHaveChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean downloaded = keepAny && cacheFileExists(cacheItem.fileName);
								if (downloaded) {
									audioCacheService.setKeepFile(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								mayHaveChanged = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// With downloads allowed, queued tracks that are downloadable and not
							// live are queued again on the cache service. A track still marked
							// PLAYING or STREAMING that is no longer current becomes STOPPED.
							if (downloadAll && status == CacheItem.CacheState.QUEUED) {
								// Trigger the download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									audioCacheService.queueDownload(item.url, false);
								}
							} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrentItem)) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								mayHaveChanged = true;
							}
						}
						// The current track is marked STREAMING or PLAYING according to the
						// service's mode, or PAUSED; a stopped service leaves its state unchanged.
						if (isSame && isCurrentItem) {
							CacheItem.CacheState status;
							if (audioService.isPlaying()) {
								// Mark current track as either playing or streaming, depending on mode
								status = (audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!audioService.isPaused()) continue;
								status = CacheItem.CacheState.PAUSED;
							}
							audioCacheService.setStatus(uri, status);
							mayHaveChanged = true;
						}
					}
				} else {

					// Without a service only the file checks run, and playing states are not
					// touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;
						String uri = item.url;
						if (audioCacheService.containsFile(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.keepFile) {
								boolean exists = keepAny && cacheFileExists(cacheItem.fileName);
								if (exists) continue;
								audioCacheService.setKeepFile(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								boolean downloaded = keepAny && cacheFileExists(cacheItem.fileName);
								if (downloaded) {
									audioCacheService.setKeepFile(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							mayHaveChanged = true;
						}
					}
				}
			} else if (playlist != null) {
			}
			// The flag is boxed as the task's result, and onPostExecute unboxes it.
			return new Boolean(mayHaveChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean mayHaveChanged = (Boolean) result;
			// Repaints only for a task that finished without being cancelled and reported a
			// change.
			if (!isCancelled() && mayHaveChanged && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Compare the track uri to a previously read bad HTML string. Enough to know if another hit is needed.
	 * @param htmlBody
	 * @return
	 */
	private boolean differsFromLastBadHtml(String htmlBody) {
		// Example: with lastBadHtml "x", url "x" gives false (the fetch is skipped), url "y" gives
		// true, and a null url gives false.
		return !(htmlBody == null || htmlBody.equals(lastBadHtml));
	}

	/**
	 * Show the retrieved track info on the UI thread
	 * @param trackItem
	 * @param listenerStats
	 */
	void showTrackInfo(final AudioItem trackItem, final ListenerStats listenerStats) {
		// Clears the pending fetch on the calling thread, then does all dialog work in a runnable
		// on the handler, which belongs to the thread that created the activity. Removing the
		// progress dialog before showing the info dialog leaves only one on screen.
		pendingTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {

					// Take dialog down
					removeDialog(DIALOG_GET_TRACK_INFO);

					fillTrackInfo(trackItem, listenerStats);
					// A new track's info opens at the top; only a restored dialog reuses a saved
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(trackItem.url);
				}
			});
		}
	}

	/**
	 * Fill in the track info fields shown by the track info dialog
	 */
	private void fillTrackInfo(AudioItem trackItem, ListenerStats listenerStats) {
		String infoText;
		// The stats are compared by reference with ListenerStats.empty(). With stats, the stream's
		// song title follows the track title after a blank line, and the info text lists status,
		// current and unique listeners, peak, maximum and bitrate on separate lines. Artist, album
		// and year are emptied, so onPrepareDialog hides those sections.
		if (listenerStats != null && listenerStats != ListenerStats.empty()) {
			String newline = System.getProperty("line.separator");
			if (listenerStats.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title + newline + newline + listenerStats.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}

			// A serverStatus of 0 reads as offline, and any other value as online.
			infoText = (listenerStats.serverStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			infoText += newline;
			infoText += getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners);
			infoText += newline;
			infoText += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
			infoText += newline;
			infoText += getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
			infoText += newline;
			infoText += getString(R.string.metadata_bitrate, listenerStats.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			infoText = "";
		}

		trackInfoShoutcast = infoText;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Check whether a file of the audio cache exists
	 */
	private boolean cacheFileExists(String fileName) {
		final AudioCacheService cache = audioCacheService;
		// False when no cache service is bound or the name is null or empty; otherwise the service
		// maps the name to a path, which File.exists checks.
		return cache != null && fileName != null && fileName.length() > 0 && new File(cache.getFilePath(fileName)).exists();
	}

	private void showCurrentTime(String text) {
		// The time label is found on first use and its reference is kept.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(text);
	}

	/**
	 * Hand a new playlist to the service, keeping the current track if the service plays the same list
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. If the service holds a list that is neither equal to
		// `playlist` nor the same playlist as the new one, the method returns without changes. For
		// the same playlist, the new list takes the service's current track before it is set. At
		// both call sites, `playlist` already refers to newPlaylist.
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.prepare();
				if (!currentList.isEqual(playlist)) {
					if (!currentList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = currentList.getCurrentIndex();
					// The service's own current index is trusted only when it points at the track
					// the service reports as current in the new list. Otherwise the track is looked
					// up in the new list, first by item and then by source uri. If both lookups
					// fail the index stays -1 and the isValidIndex check below leaves the new
					// list's position unchanged.
					if (currentTrackIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1)
								currentTrackIndex = newPlaylist.indexOfUrl(audioItem.url);
						} else currentTrackIndex = -1;
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) newPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// The playback state is copied whenever the service has a list, so the rows
				// reflect the service's state.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private boolean isPlayingThisPlaylist() {
		// Receivers and buttons use this to decide whether commands should go to the service or
		// stay on the local list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Start background processing of the cache state of each track
	 */
	private void startCacheStatusTask() {
		// A new task is started on every call, and any earlier one is cancelled first. Only the
		// latest one is kept in loadTask for onStop to cancel.
		if (loadTask != null) loadTask.cancel(true);
		loadTask = new CacheStatusTask();
		if (loadTask != null) {
			// execute() uses AsyncTask's default serial executor, so a new task waits until any
			// earlier one, even a cancelled one still in doInBackground, returns.
			loadTask.execute(new Void[0]);
		}
	}
}
