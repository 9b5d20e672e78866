/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * to in-process listeners through local broadcasts. Callers start it with a LOAD, EXPAND or SAVE
 * intent. The worker thread handles those intents one at a time, while a CANCEL intent is acted on
 * at once in onStartCommand. Progress is kept both in the status field and in shared preferences
 * under the key "STATUS", so other components can query it through the static helpers. The last
 * loaded or expanded playlist is held in a static field, which is where EXPAND and SAVE take their
 * input from.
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

public class Podcast37453_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status written by setStatus; onDestroy and the error and
	 * not-loaded broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader and expander fields are volatile because the worker thread assigns them and the
	 * main thread reads them in onStartCommand and onDestroy to cancel work in progress.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	private static final String pfx = "com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.";
	private static final String extraPfx = "com.mivorio.dev453956.app976468.PlaylistManager.extra.";
	
	public static final String ACTION_LOAD = pfx + "action.LOAD";
	public static final String ACTION_EXPAND = pfx + "action.EXPAND";
	public static final String ACTION_SAVE = pfx + "action.SAVE";
	public static final String ACTION_CANCEL = pfx + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = pfx + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = pfx + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = pfx + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = pfx + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = pfx + "broadcast.ERROR";
	
	private static final String PREFS_NAME = "com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager";
	
	public static final String STATUS_EXTRA = extraPfx + "STATUS";
	public static final String FILENAME_EXTRA = extraPfx + "FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = extraPfx + "MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID_EXTRA = extraPfx + "FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = extraPfx + "TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = extraPfx + "DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = extraPfx + "TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = extraPfx + "SAVE_AFTER_EXPANDING";
	public static final String PLAYLIST_ID_EXTRA = extraPfx + "PLAYLIST_ID";
	
	/**
	 * Every action and broadcast name in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return pfx;
	}
	
	/**
	 * Playlist most recently loaded or expanded by this service.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it answers even when no
	 * service instance is running; it gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedValues = context.getSharedPreferences(PREFS_NAME, 0);
		if (savedValues != null) {
			if (savedValues.contains("STATUS")) {
				status = PlaylistStatus.valueOf(savedValues.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expansion
		// may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public Podcast37453_PlaylistManager() {
		super("Podcast37453_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is read however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37453_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, (long) 0);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled, except while saving, so a
		// save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null, and leaves the status the caller set, when open leaves the loader cancelled or
	 * failed. Otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING, or the playlist
	 * with FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// Example: with a max age of 86,400,000 and a file written 90,000,000 ms
					// before now, ageInMillis exceeds the limit, so the status becomes STALE and
					// no playlist is read.
					long ageInMillis = now - playlistLoader.timestamp;
					// a positive max age rejects files older than it (or dated in the future)
					if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a successful save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus on any thread sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences savedValues = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor preferences;
		if (savedValues != null) {
			preferences = savedValues.edit();
			if (preferences != null) {
				preferences.putString("STATUS", status.name());
				preferences.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell a cancellation from a load, expand or
		// save failure.
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// When the extra is absent the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				final long maxAgeInMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60 * 1000);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeInMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading so a cancellation that arrived during the read overrides
				// the result.
				if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver that calls getLoadedPlaylist
						// gets this playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent notLoadedintent = new Intent();
					notLoadedintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					notLoadedintent.putExtra(STATUS_EXTRA, status.name());
					notLoadedintent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(notLoadedintent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist from the last LOAD or EXPAND. With none held, it
				// goes straight to ERROR_EXPANDING.
				final Playlist unexpandedPlaylist = loadedPlaylist;
				String sourcePlaylistId = null;

				Playlist playlist = null;
				if (unexpandedPlaylist != null) {
					sourcePlaylistId = unexpandedPlaylist.id;

					// Each of the four ids must name a string array resource, since getStringArray
					// is called on all of them.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test, so with the flag set it reaches
					// savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander builder = playlistExpander;
								// The id and title go to the constructor; folder and owner details
								// are copied here so the expanded playlist keeps the source's
								// metadata.
								builder.folder = unexpandedPlaylist.folder;
								builder.ownerClassName = unexpandedPlaylist.ownerClassName;
								builder.ownerName = unexpandedPlaylist.ownerName;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may be cancelled from the main thread during build, and that
					// result is dropped here.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the source playlist, so a later SAVE or EXPAND uses the
								// expanded one.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
								return;
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently held, and reports ERROR_SAVING if there is
				// none.
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
}
