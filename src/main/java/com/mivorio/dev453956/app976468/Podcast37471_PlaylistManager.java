/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by action. A load
 * reads a file through a PlaylistLoader, with an optional age limit. An expand builds a new
 * playlist from the static lastPlaylist plus four string-array resources. A save writes
 * lastPlaylist, or a freshly expanded playlist, to a file. Each step records a PlaylistStatus both
 * in the volatile status field and in shared preferences, so other components can poll it through
 * readStatus and the is... helpers; cancel requests are caught in onStartCommand, which flags the
 * loader and expander the worker is using.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Podcast37471_PlaylistManager extends IntentService {

    /**
     * Shared root for the preferences file name, the action prefix and the extras prefix.
     */
    private final static String PACKAGE_PREFIX = "com.mivorio.dev453956.app976468.";
    /**
     * Preferences file holding only the "STATUS" key; because readStatus is static, the last
     * status can be read even when no service instance is running.
     */
    private final static String PREFS_NAME = PACKAGE_PREFIX + "Podcast37471" + "." + "PlaylistManager";
    /**
     * Must stay declared before the ACTION_ and BROADCAST_ constants, which read it during static
     * initialisation. Its value is
     * "com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.".
     */
    private final static String ACTION_PREFIX = getActionPrefix();

    // Actions this IntentService handles
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a shorter prefix than actions (no "Podcast37471" part), so callers must build
     * intents with these constants rather than with getActionPrefix.
     */
    private final static String PARAM_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
    private final static String EXTRA_FILENAME = PARAM_PREFIX + "extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = PARAM_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less disables the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent falls back to one day.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = PARAM_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not "".
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = PARAM_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = PARAM_PREFIX + "extra.STATUS";

    // Broadcast started by sendBroadcast when playlist is successfully saved
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast started by sendBroadcast when playlist is loaded
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast started by sendBroadcast when playlist could not be loaded
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast started by sendBroadcast when playlist is expanded
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast when loading, expanding or saving fails or is cancelled
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it must be
     * volatile; nothing here sets it back to false for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to saveStatus; it fills EXTRA_STATUS in broadcasts
     * and guards loader cancellation in onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields, not locals, so that onStartCommand and onDestroy can cancel the operation
     * the worker thread is currently running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so a playlist loaded or expanded by one service instance is still there for a later
     * expand or save in the same process.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Podcast37471_PlaylistManager() {
        super("Podcast37471_PlaylistManager");
    }

    /*
     * Creates an intent that, when used to start this service, will
     * load the playlist from the given file without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37471_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit, because loadPlaylist skips the age check when maxAgeMillis is 0 or
        // less.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    // Load the current playlist, which may or may not be expanded, from the filename specified
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The current time is taken before open, so the age is measured from the moment of
                // the request.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                // If the loader reports cancelled or failed without throwing, no status is saved
                // here and LOADING stays; onHandleIntent then checks for cancellation.
                if (!this.loader.isCancelled() && !(this.loader.hasFailed())) {
                    // Example: a timestamp 1,000 ms before now with a limit of 86,400,000 gives
                    // ageMillis 1,000, so the file is read; a timestamp in the future gives a
                    // negative age and counts as stale unless there is no limit.
                    long ageMillis = now - this.loader.timestamp;
                    if (maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis)) {
                        playlist = this.loader.readPlaylist(this);
                        // FRESH is recorded only after readPlaylist returns, and AudioService
                        // receives the playlist before onHandleIntent broadcasts it.
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file is not read, so null is returned and the caller broadcasts
                        // PLAYLIST_NOT_LOADED carrying the STALE status.
                        saveStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            // The error status is saved once, after both catches, whichever exception occurred.
            if (errorStatus != null) {
                saveStatus(errorStatus);
            }
        }
        return playlist;
    }

    // Read the current loader status from shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Any ContextWrapper, such as an activity, can read this, because the value lives in
        // preferences rather than in the service.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                // The stored string is an enum name written by saveStatus, which valueOf maps back
                // to the constant.
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Public so that receivers outside this class can build the same action strings used for
        // the broadcasts.
        return PACKAGE_PREFIX + "Podcast37471" + "." + "PlaylistManager" + ".";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    // Saves the playlist to the given file and broadcasts the result
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty filename is reported as ERROR_SAVING without touching any
        // file.
        if (playlist == null || filename == null || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        saveStatus(PlaylistStatus.SAVING);

        // The loader is stored in the field, but onDestroy does not cancel it while the status is
        // SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // SAVED is recorded before the broadcast, so a receiver that calls readStatus sees the
            // final state.
            saveStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Saves the given PlaylistStatus into shared prefs and also into
    // the "status" field
    private void saveStatus(PlaylistStatus newStatus) {
        // The field is set first, because broadcastError, which is often called right after, reads
        // this.status.
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called from elsewhere sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }


    // Send an error broadcast with the current status and, where given,
    // the filename and the playlist id
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status sent is whatever saveStatus recorded last, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both states count as busy for loading, since an expand also replaces lastPlaylist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast from this service goes through it
        // and stays inside the app process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress, the loader is left running, so destroying the service does
        // not interrupt it; a busy expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                // Loader still busy
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // Expander still busy
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even a bad request
                // briefly shows as loading.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent that lacks the age extra gets a one-day limit (86,400,000 ms);
                // createLoadIntent always sets 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: even a playlist that loaded fully is
                    // dropped and reported as CANCELLED_LOADING. && binds tighter than ||, so each
                    // null check guards only its own call.
                    if (cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Broadcast that playlist was loaded into lastPlaylist
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // lastPlaylist is set before the broadcast, so receivers calling
                            // getLastPlaylist get this playlist.
                            Podcast37471_PlaylistManager.lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left behind, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the expansion uses a single playlist even if
                // lastPlaylist changes meanwhile.
                final Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four resource ids defaults to 0 when its extra is absent, so
                    // callers must supply all of them.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with the flag set, the filename "" disables the save, but a null
                    // filename does not, and savePlaylist then reports ERROR_SAVING.
                    final boolean forceSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id and title of the playlist it
                            // expands.
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id,
                                    playlistToExpand.title
                            );
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's asset folder
                                // and owner.
                                expander.folder = playlistToExpand.folder;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expander.ownerName = playlistToExpand.ownerName;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // As with loading, a cancel that arrives during expansion discards even a
                    // finished playlist.
                    if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Broadcast that playlist was expanded into lastPlaylist
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces lastPlaylist, so a later ACTION_SAVE writes the expanded
                            // playlist.
                            Podcast37471_PlaylistManager.lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (forceSave) {
                            // Saving runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also records SAVING, or ERROR_SAVING if lastPlaylist or the
                // filename is missing.
                saveStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the operation now running instead of waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf, onDestroy cancels anything still busy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; when it reaches onHandleIntent, it does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
