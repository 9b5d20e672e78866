/*
 * Runs playlist loading, expansion and saving on IntentService's worker thread, one queued intent
 * at a time, and reports each outcome through app-local broadcasts. LOAD reads a playlist file,
 * optionally rejecting it as too old, and makes it the shared current playlist. EXPAND builds a
 * new playlist from the current one plus tracks from four string-array resources. SAVE writes the
 * current playlist to a file, so EXPAND and SAVE need a current playlist from an earlier LOAD or
 * setCurrentPlaylist. Each status change is committed to private preferences so static helpers can
 * query progress, and CANCEL is caught in onStartCommand to stop the active loader or expander.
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

public class Podcast37472_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile;
	 * setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; EXPAND and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds whichever loader is active, whether loading or saving, so a CANCEL handled on the main
	 * thread can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so LOAD and EXPAND intents this instance
	 * handles afterwards also report cancellation.
	 */
	private volatile boolean cancelled;

	public Podcast37472_PlaylistManager()
	{
		super("Podcast37472_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.LOAD", null, context, Podcast37472_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled or failed. In the cancelled or failed case the status is left at LOADING. Example:
	 * with a maximum age of 86,400,000 ms, a file modified 25 hours ago has an age of 90,000,000
	 * ms and is reported STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before open so the age compares the loader's timestamp with the moment
				// loading began.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// onHandleIntent tells a cancelled loader apart from a failed one by checking
				// loader.isCancelled afterwards.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// A positive maximum age rejects files that are too old or dated in the future
					long age = now - loader.timestamp;
					// Example: with maxAgeMillis 0, as createLoadIntent sets, the first test is
					// false and any age is accepted.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent makes it
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// Reads the same private preferences file that setStatus writes, so any component can
		// check progress without a reference to the service.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// No stored key gives UNKNOWN; a stored name that matches no PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException.
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}
		return playlistStatus;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix; the extra keys do not
	 * share it.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.";
	}

	/**
	 * Installing a playlist here meets the precondition of EXPAND and SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Null and empty filenames fail before any loader is made; the error broadcast carries the
		// filename only when it is empty rather than null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field means a CANCEL arriving during the save sets this
			// loader's state.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// SAVED is stored before PLAYLIST_SAVED is sent, so a receiver calling
					// readStatus sees the final state.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first because broadcastError reads it to report the status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before the caller
				// broadcasts.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; filename and playlist id are
	 * attached only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks re-read the stored status on each call; a load whose loader fails without being
	 * cancelled leaves LOADING stored, keeping isLoadingOrExpanding true until the next status
	 * change.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An active save is not interrupted; any other running or pending loader is marked
		// cancelled, and a running or pending expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.LOAD".equals(action))
			{
				// Stored before the filename is validated so status queries report work in
				// progress from the start of handling.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 86,400,000 ms, 24 hours; createLoadIntent
				// always supplies 0 instead.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that loaded and was
					// already passed to AudioService is still reported as CANCELLED_LOADING and
					// not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before sending so receivers that call getCurrentPlaylist
							// get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader ended failed or cancelled.
						broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null)
				{
					Playlist playlist = null;
					String sourcePlaylistId = sourcePlaylist.id;
					// Each of the four extras must name a string-array resource; the default 0 is
					// not a valid resource id, so getStringArray would throw.
					int filesResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME");
					// Needs a non-empty filename and the flag; a null filename passes this test,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						playlist = null;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copied so the expanded playlist keeps the source's folder and
								// owner values.
								expander.folder = sourcePlaylist.folder;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expander.ownerName = sourcePlaylist.ownerName;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that lands during addTracks or build
					// leaves the source playlist current.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the playlist becomes current and
						// PLAYLIST_EXPANDED is sent; the optional save then writes the new
						// playlist, not the source.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.SAVE".equals(action))
			{
				// Stored before savePlaylist runs so onDestroy leaves the loader alone from the
				// moment SAVE is handled.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancellation is handled here so it takes effect while another intent is still being processed
			if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL still goes to super, which queues it; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
