/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, driven by action
 * intents, and reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent
 * handles LOAD, EXPAND and SAVE one intent at a time. LOAD and EXPAND store their result in the
 * static lastPlaylist, which later EXPAND and SAVE requests read, so one of them must succeed (or
 * setLastPlaylist must be called) before there is anything to expand or save. Every status change
 * goes through setStatus, which keeps the value in a volatile field and also commits it to shared
 * preferences, where readStatus and the is… helpers read it. Cancellation arrives through
 * onStartCommand on the main thread and flags the loader or expander that is currently in use.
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

public class Podcast37468_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any one service instance; null until a LOAD or EXPAND succeeds or
     * setLastPlaylist is called.
     */
    private static Playlist lastPlaylist;

    /**
     * Action and broadcast names are built from PREFIX, while extra keys are built from
     * EXTRA_PREFIX.
     */
    private static final String PREFIX 					= "com.mivorio.dev453956.app976468.Podcast37468.PlaylistManager.";
    private static final String EXTRA_PREFIX            = "com.mivorio.dev453956.app976468.PlaylistManager.";
    /**
     * Preferences file shared by setStatus (writer) and readStatus (reader).
     */
    private static final String PREFS_NAME              = "com.mivorio.dev453956.app976468.Podcast37468.PlaylistManager";

    static final String EXTRA_FILENAME 				    = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID 		    = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID 	    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID 	    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS            = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_LOAD 			= PREFIX + "action.LOAD";
    static final String ACTION_EXPAND 				    = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE                     = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL                   = PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR         = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED       = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED   = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED 	= PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED 	    = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Stores the status as its enum name, which readStatus maps back with valueOf.
     */
    private static final String PREF_STATUS             = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Both hold the worker currently in use so that onStartCommand and onDestroy, on another
     * thread, can cancel it; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillisecs > 0; without this extra, onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37468_PlaylistManager.class);
        intent.putExtra(Podcast37468_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast37468_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast37468_PlaylistManager()
    {
        // The name is given to the worker thread that IntentService creates.
        super("Podcast37468_PlaylistManager");
    }

    /**
     * Returns null when the file is missing, a read fails, the copy is stale or the loader reports
     * cancelled or failed. In those cases the caller sends PLAYLIST_NOT_LOADED with the status
     * set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Sampled before open, so the age is measured from the start of this request.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long millisecsSinceLoad = currentTime - loader.timestamp;
                    // Example: maxAge 86400000 and a timestamp 90000000 ms old gives 90000000 >
                    // 86400000, so STALE and nothing is read. A negative age, meaning a timestamp
                    // in the future, also counts as stale.
                    if ((maxAgeMillisecs > 0) && ((millisecsSinceLoad < 0) || (millisecsSinceLoad > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation, so it sees the playlist even when the load is then
                        // reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass; in the reverse order the code would not compile.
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

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename yields ERROR_SAVING; the error broadcast
        // carries the filename only when it is non-null.
        if ((playlist == null) || (filename == null) || filename.equals(""))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in the shared loader field lets a CANCEL mark it; onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
	        try
	        {
		        if (loader != null)
		        {
			        loader.save(this, filename);
			        // SAVED and its broadcast happen only when save returns without an
			        // IOException.
			        setStatus(PlaylistStatus.SAVED);
			        Intent intent = new Intent();
			        intent.setAction(BROADCAST_PLAYLIST_SAVED);
			        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        intent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(intent);
		        }
	        }
            catch (IOException e)
            {
                e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus)
    {
	    // The field is updated first, so broadcasts sent right after carry the new status; commit
	    // then persists it synchronously on the calling thread.
	    status = newStatus;

	    SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (sharedPrefs != null)
	    {
		    SharedPreferences.Editor editor = sharedPrefs.edit();
		    if (editor != null)
		    {
			    editor.putString(PREF_STATUS, status.name());
			    editor.commit();
		    }
	    }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Because it reads preferences rather than
     * the service instance, any Activity or Service context can query progress without binding.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void broadcastError(String filename, String playlistId)
    {
        // Carries the current status name so receivers can tell which stage failed. The filename
        // and playlistId extras are added only when non-null, so receivers must allow either or
        // both to be absent.
        Intent brdcst = new Intent();
        brdcst.setAction(BROADCAST_ERROR);
        brdcst.addCategory(Intent.CATEGORY_DEFAULT);
        brdcst.putExtra(Podcast37468_PlaylistManager.EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
		    brdcst.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
		    brdcst.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
        broadcastManager.sendBroadcast(brdcst);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * Lets callers supply the playlist that a later EXPAND or SAVE works on, without a LOAD.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last setStatus call even from
     * another component.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, because onHandleIntent and every send path depend
        // on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread while the worker may be busy, so a CANCEL takes effect at once
        // instead of waiting in the queue. The intent still goes to super, which queues it, and it
        // later reaches the empty CANCEL branch.
        if ((intent != null) && Podcast37468_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
	        if (loader != null)
	        {
		        // Setting the state directly makes loader.isCancelled report true to the worker
		        // thread.
		        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the IntentService worker thread, handling one intent at a time in arrival order.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !filename.equals(""))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over a result: even a loaded playlist yields
                    // CANCELLED_LOADING and leaves lastPlaylist unchanged. The expander checked
                    // here can be left over from an earlier EXPAND.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        Intent brdcst = new Intent();
                        brdcst.setAction(BROADCAST_PLAYLIST_LOADED);
                        brdcst.addCategory(Intent.CATEGORY_DEFAULT);
                        lastPlaylist = playlist;
                        brdcst.putExtra(EXTRA_FILENAME, filename);
                        brdcst.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(brdcst);
                    }
                    else
                    {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        Intent brdcst = new Intent();
                        brdcst.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        brdcst.addCategory(Intent.CATEGORY_DEFAULT);
                        brdcst.putExtra(EXTRA_STATUS, status.name());
                        brdcst.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(brdcst);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Works on lastPlaylist; if it is null, this request ends in the ERROR_EXPANDING
                // branch with an error broadcast that has no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist expandedPlaylist = null;
                Playlist playlist = lastPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // All four IDs are needed: a missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename also passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        playlistId = playlist.id;
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander starts from the current playlist's id, title, folder
                            // and owner fields, so the expanded playlist keeps that identity.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.folder = playlist.folder;
                                expander.ownerClassName = playlist.ownerClassName;
                                expander.ownerName = playlist.ownerName;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes priority, so the result is CANCELLED_EXPANDING
                    // even when build returned a playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast, and lastPlaylist is
                        // replaced so that a later SAVE writes the expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent brdcst = new Intent();
                            brdcst.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            brdcst.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = expandedPlaylist;
                            brdcst.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(brdcst);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs right away on the same worker thread and sends its own
                            // SAVED or error broadcast after EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever lastPlaylist currently holds; savePlaylist sets SAVING again, or
                // ERROR_SAVING when its inputs are invalid.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy()
    {
	    // A loader is not marked cancelled while the status is SAVING, so an in-progress write can
	    // finish; a pending or running load is cancelled.
	    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
	    {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

	/**
	 * Exposes the base of the action and broadcast names so that other classes can build or match
	 * them.
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}
}
