/*
 * Runs playlist jobs on a background IntentService queue: it loads a saved playlist from a file,
 * expands the current playlist with tracks named in string-array resources, saves it, or cancels
 * the running job. onHandleIntent picks the job from the intent action. Intents are handled one at
 * a time, and each outcome is reported by a local broadcast that carries the filename, playlist id
 * or status name. The static lastPlaylist holds the most recent playlist: load and expand replace
 * it and save writes it out, so expand and save need an earlier load, expand or
 * setCurrentPlaylist. Every status change goes through setStatus, which also stores it in shared
 * preferences so the static readStatus helpers work without a service instance.
 */
package com.mivorio.dev453956.app976468;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev453956.app976468.Playlist.PlaylistExpander;
import com.mivorio.dev453956.app976468.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Start intents are handled in order on a single worker thread, and the service stops itself once
 * its queue is empty, so a later start gets a new instance with fresh instance fields.
 */
public class Podcast37458_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, while extras use their own prefix, which leaves
     * out the Podcast37458 segment.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.";

    // Actions
    public static final String ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
    // Extras
    public static final String EXTRA_PREFIX                = "com.mivorio.dev453956.app976468.PlaylistManager.extra.";
    public static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME              = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Broadcast actions
    public static final String BROADCAST_PREFIX            = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";

    /**
     * Preferences file holding the last status under the key "STATUS", written by setStatus and
     * read by readStatus.
     */
    public static final String PM_PREFS_NAME               = "com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager";

    /**
     * These fields are written on the worker thread in onHandleIntent and read or changed on the
     * main thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the current playlist outlives a service instance and stays reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;


    public Podcast37458_PlaylistManager() {
        super("Podcast37458_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the default 86400000.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37458_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The current status name goes with every error so receivers can tell which failure happened;
     * a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for a stale, missing or unreadable file, and also when the loader is cancelled
     * or failed after open; in that last case the status is left unchanged. On success the status
     * becomes FRESH and AudioService is notified, while the caller stores lastPlaylist and sends
     * the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if ( loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the age.
                long t = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A positive max age rejects saved playlists that are older or dated in the future
                    long dt = t - loader.timestamp;
                    // Example: with t = 1000000, timestamp = 900000 and a max age of 50000, dt =
                    // 100000 exceeds the max, so the result is STALE. A timestamp of 1100000 gives
                    // a negative dt and is also STALE. A max age of 0 skips both tests.
                    if ( (maxAgeMillisecs > 0L) && (dt < 0L || dt > maxAgeMillisecs) ) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded( playlist );
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise the loader field is replaced by a loader wrapping the
     * playlist, and a cancel in onStartCommand acts on that loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( ((playlist == null) || (filename == null)) || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null );
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader( playlist );
        if ( loader != null) {
            try {
                loader.save( this, filename );
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Stored values are always enum names written
     * by setStatus, so valueOf finds a match for them.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PM_PREFS_NAME, MODE_PRIVATE);
        if ( (prefs != null) && prefs.contains("STATUS") )
            rv = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );

        return rv;
    }

    static boolean isExpanding(ContextWrapper context) {
        return Podcast37458_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These read the persisted status, so they report the last value written by whichever service
     * instance ran most recently.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast37458_PlaylistManager.readStatus(context);
        return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast37458_PlaylistManager.readStatus(context);
        return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Lets other code supply the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every result path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if ( (status != PlaylistStatus.SAVING) && (loader != null) ) {
            if ( loader.isPending() || loader.isRunning() )
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ( (expander != null) ) {
            if ( expander.isPending() || expander.isRunning() )
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

// Load
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole
                // load, including a rejected filename.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is used only when the extra is absent; buildLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A load is treated as cancelled if a cancel intent has arrived, if its loader was
                // cancelled, or if an expander left from an earlier expand in this instance is
                // cancelled.
                if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // NOT_LOADED carries the status set by loadPlaylist, which lets receivers
                        // tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }

// Expand
            if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist. Without one the status becomes
                // ERROR_EXPANDING and the error broadcast carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String filename = null;
                String playlistId = null;
                boolean saveFilterAfterExpanding = false;
                Playlist source = Podcast37458_PlaylistManager.lastPlaylist;
                if ( source != null ) {
                    playlistId = source.id;
                    // The four resource ids come from the intent and default to 0 when missing.
                    int remoteFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int remoteTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int remoteDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int remoteTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this test,
                    // but savePlaylist then rejects it with ERROR_SAVING.
                    saveFilterAfterExpanding = (
                            (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        );
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, source.id );
                    }
                    else {
                        if ( source != null ) {
                            Resources resources = getResources();
                            if ( resources != null ) {
                                // The expander is stored in its field before tracks are added, so
                                // onStartCommand and onDestroy can cancel it while it builds.
                                expander = new PlaylistExpander( source.id, source.title );
                                if ( expander != null ) {
                                    String files[] = resources.getStringArray( remoteFilesId );
                                    String titles[] = resources.getStringArray( remoteTitlesId );
                                    String descriptions[] = resources.getStringArray( remoteDescriptionsId );
                                    String trackTypes[] = resources.getStringArray( remoteTrackTypesId );
                                    // Folder and owner fields are copied from the source so the
                                    // built playlist keeps them.
                                    expander.folder = source.folder;
                                    expander.ownerClassName = source.ownerClassName;
                                    expander.ownerName = source.ownerName;
                                    playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                                }
                            }
                        }

                    }
                    // Cancellation is checked before success, so a cancelled build never replaces
                    // lastPlaylist or gets saved.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlistId );
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, which also replaces
                        // lastPlaylist below.
                        AudioService.onPlaylistExpanded( playlist );
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs in the same job after the EXPANDED broadcast, so the
                        // persisted status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveFilterAfterExpanding) {
                            savePlaylist( playlist, filename );
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, playlistId );
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                }
                return;
            }

// Save
            if (ACTION_SAVE.equals(action)) {
                // The save writes lastPlaylist; if that is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Podcast37458_PlaylistManager.lastPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
                return;
            }

// Cancel
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, before it is queued, so a cancel
        // reaches the running job at once instead of waiting behind it. The cancel intent is still
        // passed to super and later reaches onHandleIntent, which does nothing with it.
        if ( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if ( loader != null )
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            if ( expander != null )
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PM_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
