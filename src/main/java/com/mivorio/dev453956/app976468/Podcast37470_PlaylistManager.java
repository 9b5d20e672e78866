/*
 * Runs playlist work off the main thread as an IntentService, which hands queued intents one at a
 * time to onHandleIntent. onHandleIntent dispatches on the action: it loads a stored playlist,
 * expands the loaded one from string-array resources, or saves it. Each step writes a
 * PlaylistStatus to both the volatile field and private shared preferences, so other components
 * can poll it through readStatus and the isLoading-style helpers. Outcomes go out as local
 * broadcasts carrying the status, filename or playlist id. The static loadedPlaylist links the
 * actions: load and expand set it, while expand and save read it. Cancellation arrives through
 * onStartCommand, which sets flags that the worker checks between steps.
 */
package com.mivorio.dev453956.app976468;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background instead of
 * blocking the UI thread. Progress is persisted as a status in the
 * shared preferences and reported through local broadcasts.
 */
public class Podcast37470_PlaylistManager extends IntentService {

	/**
	 * Only action and broadcast names use this prefix; the extras below use a different literal
	 * stem.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file keeps the last written status under PREFS_STATUS, so readStatus works
	 * without a reference to a running service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the persisted status so that broadcasts can report it; it is volatile because
	 * onStartCommand and onDestroy run on the main thread, while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by ACTION_CANCEL it is never reset in this instance, so any later load or expand
	 * handled here is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, whether for loading or saving, so that cancel and onDestroy
	 * can reach it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;

	public Podcast37470_PlaylistManager() {
		super(Podcast37470_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {

		// Stop a loader that is still busy unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isRunning() || playlistStore.isPending())) {
			// Skipped while the status is SAVING, because savePlaylist reuses this same field for
			// its writer.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		String filename;
		long maxAge;
		String playlistId;

		if (intent != null) {
			action = intent.getAction();
		} else {
			action = null;
		}

		/*
		 * Loading a saved playlist:
		 * a stale, missing or unreadable playlist is reported with its status,
		 * a loaded one becomes the loaded playlist and its id is broadcast.
		 */
		if (ACTION_LOAD.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86400000 ms (one day) when the extra is absent. createLoadIntent sets 0,
			// which turns off the age check in loadPlaylist.
			maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			loadPlaylistAsync(filename, maxAge);
			return;
		}

		/*
		 * Expanding the loaded playlist:
		 * the expander builds a new playlist from the given resources,
		 * which then becomes the loaded playlist and is optionally saved.
		 */
		if (ACTION_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so that the null check and every later use see the same
			// playlist, even if the static field changes meanwhile.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			/*
			 * Entries for playlist files, track titles, track descriptions
			 * and track types are string-array resources whose ids are
			 * passed as intent extras.
			 */
			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename passes this test and
			// is then rejected by savePlaylist with ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist newPlaylist;
			// A cancel that arrived before this intent was dequeued skips expansion entirely.
			if (cancelled) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				newPlaylist = null;
			} else {
				newPlaylist = expandPlaylistAsync(playlist, filesArrayId,
						titlesArrayId, descrsArrayId, typesArrayId);
			}
			// Checked after the expander returns, so a cancel during expansion overrides any
			// playlist it built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (newPlaylist != null) {
				writeStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending, so receivers that call getLoadedPlaylist see the
					// expanded playlist.
					loadedPlaylist = newPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (save) {
					savePlaylist(newPlaylist, filename);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}

		/*
		 * Saving the loaded playlist:
		 * the filename is broadcast on success, the status on error.
		 */
		if (ACTION_SAVE.equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}

		if (ACTION_CANCEL.equals(action)) {
			// Processed in onStartCommand()
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the cancel arrives, instead of waiting behind queued
		// work. The cancel intent is still queued by super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist stored under the given filename and
	 * writes the resulting status.
	 * 
	 * @param filename
	 * 		The file the playlist is stored in.
	 * @param age
	 * 		The maximum age in milliseconds; a positive value marks
	 * 		older playlists as stale.
	 * @return the loaded playlist, or null if it is stale, could not
	 * be loaded or the loader was cancelled or failed
	 */
	private Playlist loadPlaylist(String filename, long age) {
		Playlist playlist = null;
		PlaylistStatus errorOrStale = null;
		// The new loader is published in the shared field before open, so a cancel that arrives
		// during open can mark it.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// A cancelled or failed open returns null without writing a status, which leaves
				// LOADING for loadPlaylistAsync to report.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return playlist;
				}
				// A future timestamp also counts as stale. Example: with age 86400000 and a file
				// written 25 hours ago, now - timestamp is 90000000, which exceeds age, so STALE
				// is written and null is returned.
				if (age > 0 && (now - playlistStore.timestamp < 0 
								|| now - playlistStore.timestamp > age)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.readPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				errorOrStale = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorOrStale = PlaylistStatus.ERROR_LOADING;
			}
			if (errorOrStale != null) {
				writeStatus(errorOrStale);
			}
		}
		return playlist;
	}

	private Playlist expandPlaylistAsync(Playlist playlist, int filesArrayId, int titlesArrayId,
			int descrsArrayId, int typesArrayId) {
		Playlist newPlaylist = null;
		Resources res = getResources();
		if (res != null) {
			newPlaylist = null;
			// The expander starts from the current playlist's id and title and copies its folder
			// and owner fields before tracks are added. It is published in the shared field so
			// that cancel can reach it while it works.
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, 
					playlist.title);
			if (playlistExpander != null) {
				String[] files = res.getStringArray(filesArrayId);
				String[] titles = res.getStringArray(titlesArrayId);
				String[] descrs = res.getStringArray(descrsArrayId);
				String[] types = res.getStringArray(typesArrayId);
				playlistExpander.folder = playlist.folder;
				playlistExpander.ownerClassName = playlist.ownerClassName;
				playlistExpander.ownerName = playlist.ownerName;
				newPlaylist = playlistExpander.addTracks(
						files, titles, descrs, types)
						.build();
			}
		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		boolean error;

		// A null playlist or a null or empty filename goes straight to the error path without
		// creating a loader.
		error = playlist == null || filename == null || "".equals(filename);

		if (!error) {
			writeStatus(PlaylistStatus.SAVING);
			// This replaces the field that onDestroy checks; the SAVING status written just before
			// keeps onDestroy from cancelling it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			try {
				if (playlistStore != null) {
					playlistStore.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					// Only a successful save broadcasts the filename this way; failures go through
					// broadcastError with ERROR_SAVING.
					broadcastManager.sendBroadcast(broadcast);
				} else {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		} 
		if (error) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void loadPlaylistAsync(String filename, long maxAgeMillisecs) {

		// A null or empty filename fails at once with ERROR_LOADING, and no loader is created.
		if (filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}

		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

		// Checked after loading finishes and overrides the result, so a playlist read just before
		// the cancel is dropped and loadedPlaylist is left unchanged.
		if (cancelled || (playlistStore != null && playlistStore.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())) {
			writeStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

		if (playlist != null) {
			if (playlist != null) {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING as written by
			// loadPlaylist, or LOADING when the loader was cancelled or failed on open.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}

	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers write the matching status first; the filename and id extras
		// are added only when they are non-null.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is updated before any
	 * broadcast that follows.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREFS_STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever written; valueOf expects a name stored by
	 * writeStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Podcast37470_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING also counts as loading, so an expansion in progress is reported as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 turns off the staleness check, so a load started from this intent accepts a
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Podcast37470_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
	}

}
