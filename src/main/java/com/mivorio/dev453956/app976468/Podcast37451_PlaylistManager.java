/*
 * Loads, expands and saves one shared current playlist on the IntentService worker thread, and
 * reports each outcome as a local broadcast carrying the filename, playlist id and status name.
 * Requests arrive as intents whose action string onHandleIntent dispatches one at a time. Every
 * status change is also written to shared preferences, so other components can poll it through
 * readStatus and the is-helpers without binding. A cancel request is handled on the main thread in
 * onStartCommand. It raises flags that the worker checks after loading and around expanding.
 * Expansion starts from currentPlaylist, so a load or setCurrentPlaylist must come first.
 */
package com.mivorio.dev453956.app976468;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast37451_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every result leaves through it, so broadcasts stay inside the app process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread;
	 * broadcastError and broadcastMissingPlaylist send its name as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the most recent loader, whether it is loading or saving, so cancel and onDestroy can
	 * mark it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives service instances and is shared with the static accessors; a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	public Podcast37451_PlaylistManager() {
		super("Podcast37451_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
	 * maxAgeMillis > 0; load intents without this extra default to one day instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx, Podcast37451_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; loads are cancelled only
		// while pending or running.
		if (status != PlaylistStatus.SAVING) {
			// Don't cancel save
			if (loader != null) {
				// Cancel loading or saving
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (1000L * 60) * 60 * 24);
				// A null filename gives an error broadcast without a filename extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// loadPlaylist also returns null when cancelled, so this check runs first; it
				// reports CANCELLED_LOADING as an error instead of a not-loaded broadcast.
				if (cancelled 
				 || (loader != null && loader.isCancelled())
				 || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// Broadcast that we have a fresh playlist.
					broadcastPlaylist(playlist, filename);
				} else {
					// The status that loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING)
					// travels in this broadcast as the reason.
					broadcastMissingPlaylist(filename);
				}
				return;
			}
			if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Copied to a local so that a concurrent setCurrentPlaylist cannot swap the base
				// partway through expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
				// All four array ids must be supplied; the default 0 names no resource, and
				// getStringArray throws Resources.NotFoundException for it.
				int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename makes !"".equals(null) true, so with the flag set the save is
				// still attempted, and savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new expander keeps the base id and title and copies folder and
						// owner. addTracks takes the four arrays in parallel, and build yields a
						// new playlist; the base is not mutated here.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(resIdFiles);
							String[] titles = resources.getStringArray(resIdTitles);
							String[] descriptions = resources.getStringArray(resIdDescriptions);
							String[] trackTypes = resources.getStringArray(resIdTrackTypes);
							expander.folder = basePlaylist.folder;
							expander.ownerClassName = basePlaylist.ownerClassName;
							expander.ownerName = basePlaylist.ownerName;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel can land during addTracks, so this check comes before anything is
				// published.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, and currentPlaylist is replaced before the
					// broadcast, so receivers that call getCurrentPlaylist see the expanded
					// playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					// The status then moves from EXPANDED to SAVING, and ends as SAVED or
					// ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Taken care of in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field while status is SAVING keeps onDestroy from cancelling this
			// write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
                loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on a rejected argument or an IOException; a successful save returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Reads the persisted enum name, so it works from any component and reflects the last
	 * setStatus even after this service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistPrefs = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(playlistPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		// Set field
        status = value;
		// Also save to shared preferences
		SharedPreferences.Editor e = null;
		SharedPreferences playlistPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (playlistPrefs != null)
			e = playlistPrefs.edit();
		if (e == null)
			return;
		e.putString(PREF_STATUS, value.name());
		e.commit();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Replaces any earlier loader, so cancel and onDestroy act on this load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			// Taken before open. Example: with maxAge 86,400,000 and a file timestamp two days
			// old, age is 172,800,000, which exceeds the limit, so the result is STALE and null. A
			// future timestamp gives a negative age and is also stale.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed())
				return null;
			long age = (now - loader.timestamp);
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before onHandleIntent broadcasts the loaded playlist.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void broadcastMissingPlaylist(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Publishes the playlist as current only when it is non-null, then names it by id in the
	 * broadcast.
	 */
	private void broadcastPlaylist(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The filename and id extras are optional; the status extra is always present and tells
	 * receivers which step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Counts an expansion as loading, so callers that wait on this also wait for expand requests.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus lastStatus = readStatus(ctx);
		return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {		
		PlaylistStatus lastStatus = readStatus(ctx);
		return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The prefix ends with a dot, unlike SHARED_PREF_NAME, so keys built from it are children of
	 * the file name.
	 */
	public static String getPreferenceKeyPrefix() {
		return PREF_PREFIX;
	}

	private static final String PREF_PREFIX = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.";

	private static final String SHARED_PREF_NAME = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Extra keys leave out the Podcast37451 segment that the action and broadcast strings carry,
	 * so both spellings must match exactly.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = "com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = "com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.ERROR";

}
