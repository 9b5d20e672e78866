/*
 * Presents a podcast episode list in a RecyclerView and drives playback, download caching, sharing
 * and track-info dialogs for it through two bound services, AudioService and AudioCacheService.
 * The playlist is built at once from resource arrays, or, when Playlist.isExpandable says so, it
 * is requested from the Podcast37471_PlaylistManager service. The manager's results come back by
 * local broadcast and are read from its static last-playlist slot. onStart binds both services and
 * registers four local receivers, and onStop saves state, cancels the background CacheStateTask,
 * unbinds and unregisters, so bindings and receivers exist only between those two calls.
 * CacheStateTask brings each item's cache record in line with the files on storage and with what
 * the player is doing, and the per-item context menus built from that cache state are dispatched
 * in onContextItemSelected.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev453956.app976468.AudioService.PlaybackState;
import com.mivorio.dev453956.app976468.CacheItem.CacheState;
import com.mivorio.dev453956.app976468.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the player bar buttons and as the adapter's item-click and
 * context-menu listener, so a row tap opens the episode screen and a long press builds the
 * per-track command menu.
 */
public class Podcast37471 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Label id for analytics, -1 until onCreate looks it up; the share commands use its label as
     * fallback text when no track description is available.
     */
    int analyticsId = -1;

    /**
     * The list on screen. It is replaced by the service's own instance when the service already
     * holds the same playlist, and by the manager's result on PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, so most methods check it for null before use.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Most recently started reconciliation run; onStop cancels it and clears the field.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Registers the four receivers in onStart and unregisters them in onStop; these broadcasts
     * stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
    private PlaylistSource playlistSource;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    private int defaultTintColor = 0xdfffffff;
    private int defaultToolbarColor = 0xdfffffff;
    /**
     * Vibrant toolbar colour delivered by onToolbarSwatchReady; a reported value of -1 leaves it
     * unchanged.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound player service. It is set in onServiceConnected and cleared only in onDestroy, so the
     * reference outlives the binding between onStop and the next start.
     */
    private AudioService audioService;
    /**
     * audioServiceBinding is raised before bindService so that onStart does not bind again while a
     * connection is pending, and audioServiceBound turns true only in onServiceConnected. onStop
     * clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Same pair of flags for the cache service; cacheBinding stays true after the connection
     * completes and is reset only in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * True when the resource arrays describe a playlist that the playlist manager has to expand.
     * In onCreate it decides whether the list is loaded or built locally, and it gates the save in
     * onStop and the status check in onRestart. It survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Gates the download entries of the context menu; when false, a remote track offers streaming
     * but not downloading.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Request to start the first track once both the playlist and the service are available;
     * onServiceConnected and refreshAdapter consume and clear it.
     */
    private boolean playFirstPending;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrent;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while refreshNeeded holds. It is null before the menu exists,
     * which is why startRefreshProgress may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and the value is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; true for an expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * These three flags gate the ringtone, notification and alarm commands in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the share entry of the track context menu and its handling;
     * showShareAction decides whether the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Last text put into the track title view, saved and restored so that an error message
     * survives recreation.
     */
    private String statusText;
    /**
     * Visibility flag that blinkTimer flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Shared by all instances; isParentReachable asks it about the parent screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True from the moment the track-info dialog is requested until its OK button or a cancel. It
     * is saved so the dialog's scroll offset gets captured, and so that onCreate then loads the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Raised when the activity hands out its non-configuration instance and cleared again in the
     * next onPause.
     */
    private boolean retainingInstance;
    /**
     * Text for the track-info dialog. setTrackInfo fills it, onPrepareDialog renders it, and it is
     * kept in the saved state so the dialog can be rebuilt after recreation; trackInfoScrollY
     * holds the scroll offset of the description.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose information is being fetched; it is non-null while the progress dialog is up.
     * onPrepareDialog reads it to choose the fetch task, and it is saved as a parcelable so
     * onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask metadataTask;
    /**
     * URL that isNewBadHtml compares against; a live stream with this URL gets its info dialog
     * without a stream-stats request. The field is volatile so that a write made on another thread
     * is visible here, and it is kept in the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * track-info display, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none;
     * onServiceConnected or refreshAdapter consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Remember which ringtone-type command and track index were chosen while a permission dialog
     * or the system settings screen is open. A value of -1 in both means nothing is pending, and
     * every exit path resets them.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int REQUEST_DIALOG_REQUEST_WRITE_SETTINGS = 50;

    /**
     * A menu group id names a command, while the item id carries the track index. Menu.FIRST is 1,
     * so these run 1, 2, 3, 4 and 6, and the cache commands run 11 to 19. The first three also
     * serve as permission request codes, so onRequestPermissionsResult can switch on the same
     * constants.
     */
    private final static int CONTEXT_GROUP_SET_RINGTONE = Menu.FIRST;
    private final static int CONTEXT_GROUP_SET_NOTIFICATION = Menu.FIRST + 1;
    private final static int CONTEXT_GROUP_SET_ALARM = Menu.FIRST + 2;
    private final static int CONTEXT_GROUP_SHARE = Menu.FIRST + 3;
    private final static int CONTEXT_GROUP_TRACK_INFO = Menu.FIRST + 5;
    /**
     * The cache and playback commands are offsets from this base: 11 download and play, 12
     * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    private final static int CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY = Menu.FIRST + 10;
    private final static int CONTEXT_GROUP_CACHE_AUDIO = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 1;
    private final static int CONTEXT_GROUP_CACHE_CANCEL = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 2;
    private final static int CONTEXT_GROUP_CACHE_STREAM = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 3;
    private final static int CONTEXT_GROUP_CACHE_PLAY = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 4;
    private final static int CONTEXT_GROUP_CACHE_PAUSE = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 5;
    private final static int CONTEXT_GROUP_CACHE_STOP = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 6;
    private final static int CONTEXT_GROUP_CACHE_REWIND = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 7;
    private final static int CONTEXT_GROUP_CACHE_DELETE = CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY + 8;

    /**
     * Connection to AudioService. Besides storing the service, it decides which playlist instance
     * both sides use and runs any auto-play request that was waiting for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service instance, read through get().
            Podcast37471.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;

            // Nothing below runs while onCreate has not yet produced a playlist; the playlist
            // broadcasts then sync the service later.
            if (playlist != null && audioService != null) {
                // Make sure playlist refers to the current player stream.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already plays this same list, the activity adopts the
                    // service's instance so that both share one current index and state, and the
                    // adapter is switched to it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Player service has an empty playlist, give it ours.
                    audioService.setPlaylist(playlist);
                    // Player type 2 and auto-start are set the same way whichever playlist the
                    // service ends up with.
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }

                // Reconcile the cache records now that the player's state can be read.
                startCacheStateTask();

                // An explicit track from the launching intent wins over playFirstPending, and both
                // are cleared so the start happens only once. Example: AutoPlayTrack 3 starts
                // track 3 and ignores a pending play-first.
                if (autoPlayTrack >= 0) {
                    startTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    startTrack(0);
                    playFirstPending = false;
                }
            }

            // Rebuilds the options menu so that goto_current_track can become visible.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It loads the cache records, hands the service to the
     * adapter as the row source and starts a reconciliation pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and this screen's own file is merged in
            // after it; onStart repeats the same pair when it finds the service already bound. A
            // LOADED broadcast naming either file reruns the reconciliation.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast37471_cache.dat");

            // Auto-start is re-enabled only when the service is playing this screen's list.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoStart(true);
            }

            // Rows read their download status from the cache service through the adapter.
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylistSource(audioCacheService);

            startCacheStateTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The adapter loses its source, so rows stop querying a service that is gone.
            playlistSource = null;

            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylistSource(null);
        }
    };

    /**
     * Background pass over every playlist item that brings the cache service's records in line
     * with the files on storage and, when the player is bound, with what it is playing. It returns
     * whether any record changed, so onPostExecute refreshes the list only then.
     * startCacheStateTask launches a run on each service connection and on the cache LOADED
     * broadcast.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStateTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... voids) {
            // Any update below sets this, and the result decides whether the list is refreshed.
            boolean changeMade = false;
            // Read once, so onStop clearing the field cannot affect this pass.
            final AudioCacheService audioCacheService = Podcast37471.this.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Files count as present only while external storage is available; autoDownload
                // decides whether queued downloads are restarted.
                boolean retainAudioFiles = StorageUtils.isExternalStorageAvailable();
                boolean autoDownload = StorageUtils.canDownload();

                if (audioService != null) {
                    // playingPlaylist tells whether the service holds this list. If it does not,
                    // an empty item is compared in place of the service's current item, and the
                    // playing step further down is skipped because it also requires
                    // playingPlaylist.
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // The count is read once; the loop also stops as soon as the task is
                    // cancelled.
                    int audioItemCount = playlist.size();

                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                            // Only URLs the cache service already knows get the file and state
                            // checks; the playing-state step below applies to every item.
                            if (audioCacheService.containsFile(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                // Example: a record with keepFile set whose file was removed from
                                // storage has keepFile cleared. An unflagged DOWNLOADED record
                                // whose file exists gets keepFile set, and one whose file is gone
                                // goes back to NONE.
                                if (cacheItem.keepFile) {
                                    // A record flagged as cached whose file is gone, or whose
                                    // storage is unavailable, loses the flag.
                                    if (!(retainAudioFiles && cachedFileExists(cacheItem.fileName))) {
                                        // Delete tracks we've downloaded but can't find.
                                        audioCacheService.setKeepFile(fromUri, false);
                                        changeMade = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (retainAudioFiles && cachedFileExists(cacheItem.fileName)) {
                                        // Cache exists on available storage, use in cache.
                                        audioCacheService.setKeepFile(fromUri, true);
                                    } else {
                                        // Audio cache or cached file deleted.  Reset cache status to NONE.
                                        audioCacheService.setStatus(fromUri, CacheState.NONE);
                                    }

                                    changeMade = true;
                                }

                                CacheState state = cacheItem.state;

                                // While downloads are allowed, queued remote items are re-queued so
                                // pending downloads resume. Live streams are skipped because they
                                // have no end to download.
                                if (autoDownload && state == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.queueDownload(audioItem.url, false);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playingPlaylist || !isCurrentTrack)) {
                                    // Was previously playing or streaming but isn't now.
                                    audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                    changeMade = true;
                                }
                            }

                            // Example: the service is playing this list's current track from the
                            // network, so its record becomes STREAMING, and once paused it becomes
                            // PAUSED. A stopped player leaves the record unchanged here.
                            if (playingPlaylist && isCurrentTrack) {
                                // Playing current track, set appropriate progress.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                    }

                                    changeMade = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                                    changeMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run, and playback states are left as
                    // stored.
                    int audioItemCount = playlist.size();

                    for (int i = 0; i < audioItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;

                            if (audioCacheService.containsFile(fromUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(fromUri);

                                // A kept record whose file is present needs no change, so continue
                                // skips the changeMade update.
                                if (cacheItem.keepFile) {
                                    if (retainAudioFiles && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    // Delete tracks we've downloaded but can't find.
                                    audioCacheService.setKeepFile(fromUri, false);
                                } else {
                                    // Records that are neither kept nor DOWNLOADED are not
                                    // touched.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (retainAudioFiles && cachedFileExists(cacheItem.fileName)) {
                                        // Cache exists, use in cache.
                                        audioCacheService.setKeepFile(fromUri, true);
                                    } else {
                                        // Cache or cached file deleted.  Reset cache status to NONE.
                                        audioCacheService.setStatus(fromUri, CacheState.NONE);
                                    }
                                }

                                // Reached only after one of the updates above.
                                changeMade = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changeMade);
        }

        @Override
        protected final void onPostExecute(Boolean changeMade) {
            // A cancelled run discards its result, and recyclerView may be gone by then.
            if (!isCancelled() && changeMade) {
                if (recyclerView != null) {
                    // Changes requiring refreshing the list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; blinkVisible starts
     * false, so the first tick hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the seek bar and the elapsed time, and a position of -1
        // shows 0:00. It reschedules itself one second later only while the service is playing, so
        // the chain ends on pause or stop, and STATE_CHANGED starts it again.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                seekBar.setProgress(position);

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the PendingIntent handed to the cache service when a download should start playback.
     * It targets AudioService with the PLAY action, the track index, player type 2, the playlist
     * id, the manager's action prefix and, when non-empty, the title. A second PendingIntent asks
     * the playlist manager to load the saved JSON list. Both use distinct request codes, because
     * PendingIntents that differ only in extras are otherwise matched to one existing entry and,
     * with flags 0, keep its old extras.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast37471_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
            intent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", trackTitle);

        Intent loadIntent = Podcast37471_PlaylistManager.createLoadIntent(context, "Podcast37471_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        PendingIntent playIntent = PendingIntent.getService(context, requestCode, intent, 0);

        return playIntent;
    }

    /**
     * Builds the share text: the title, then in parentheses whichever of album, artist and
     * formatted date exist, then the URL, all inside the listening_to string. Example: title T,
     * album A, no artist and a date give "T (A, date) url". An item with no title but a URL gives
     * the URL alone. Dates are parsed by DateParser and shown with an abbreviated month.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasDate = item.date != null && item.date.length() > 0;
                String trackInformation = item.title;

                if (hasAlbum || hasArtist || hasDate) {
                    trackInformation += " (";

                    if (hasAlbum) {
                        trackInformation += item.album;

                        if (hasArtist) {
                            trackInformation += ", " + item.artist;
                        }

                        if (hasDate) {
                            final Date date = DateParser.parse(item.date);
                            trackInformation += ", " + DateUtils.formatDateTime(Podcast37471.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        trackInformation += item.artist;

                        if (hasDate) {
                            final Date date = DateParser.parse(item.date);

                            trackInformation += ", " + DateUtils.formatDateTime(Podcast37471.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasDate) {
                        final Date date = DateParser.parse(item.date);

                        trackInformation += DateUtils.formatDateTime(Podcast37471.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    trackInformation += ")";
                }

                // trackInformation starts with a non-empty title here, so the space before the URL
                // is always added.
                if (trackInformation.length() > 0) {
                    trackInformation += " ";
                }

                trackInformation += item.url;

                description = trackInformation;
            } else if (item.url != null && item.url.length() > 0) {
                description = item.url;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Entry point for the ringtone-type commands once write-settings access is settled. It records
     * the command, then checks for storage write permission. If the permission is missing, a
     * rationale dialog or a direct request follows, and the answer resumes in
     * onRequestPermissionsResult. If the permission is held, setRingtoneItem runs at once and the
     * pending pair is cleared.
     */
    private void handleSaveRequest(int group, int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(Podcast37471.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast37471.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The command's group id doubles as the request code, so the
                                // result can be matched to the same constants.
                                ActivityCompat.requestPermissions(
                                        Podcast37471.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer, or any other button, drops the pending
                                // command.
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog also drops it.
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast37471.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // The group ids map to the three RingtoneManager types; any other group does nothing
            // except clear the pending pair.
            switch (group) {
                case CONTEXT_GROUP_SET_RINGTONE:
                    setRingtoneItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_GROUP_SET_NOTIFICATION:
                    setRingtoneItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_GROUP_SET_ALARM:
                    setRingtoneItem(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    // Load the persisted playlist, accepting a saved copy up to the given age.
    private void loadPlaylist(long allowedAgeMilliSecs) {
        // Sends LOAD to the manager with the playlist file name and the maximum accepted age. The
        // answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
        // onCreate passes 0 while the track-info dialog is showing or being fetched.
        Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.action.LOAD", null, Podcast37471.this, Podcast37471_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37471_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called when a fetch task has its result. Clearing metadataTask and pendingTrackItem first
     * means later saved state no longer reports a fetch in progress. The dialog swap is posted to
     * the main-thread handler: it replaces the progress dialog with the info dialog and starts the
     * description at the top.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
    }

    /**
     * Fills the dialog fields. With real stream stats, the title gains the current song after two
     * line breaks, and a stats block lists status, listeners, peak, maximum and bitrate; otherwise
     * only the item's title is used. Artist, album and year are set empty, so onPrepareDialog
     * hides those sections.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        // The comparison with ListenerStats.empty() is by reference.
        if (stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");

            trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + nl + nl + stats.getSongTitle() : item.title;

            trackInfoShoutcast = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + nl +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies a repeat mode to the service and the playlist, and stores its enum name under
     * REPEAT_MODE in named private preferences so it persists; commit writes synchronously. A
     * non-empty message is shown in a single reused Toast, so quick taps replace its text instead
     * of queueing toasts.
     */
    private void setRepeatMode(RepeatMode setting, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(setting);
        }

        if (playlist != null) {
            playlist.repeatMode = setting;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", setting.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button code; the cancel
     * listener covers back or a tap outside.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Podcast37471.this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Returns false when the cache service is unbound or the name is null or empty; otherwise the
     * service resolves the name to a path, which must exist.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URI other than the last one recorded; with no recorded URI, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the user to grant system-settings write access. OK opens the system screen for this
     * package, whose return onActivityResult handles under code 50; cancel or back clears the
     * pending command.
     */
    private void requestWriteSettings(final int group, final int itemId) {
        pendingGroup = group;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app976468"));
                        startActivityForResult(intent, REQUEST_DIALOG_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroup = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    // Hands the new playlist to the audio service, keeping the current track position when
    // the service is already playing an equivalent list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In both callers the playlist field already refers to newPlaylist, so the first test asks
        // whether the service's list differs from the new one. A different list that is not the
        // same playlist is left alone and nothing is handed over; a same-playlist copy gets its
        // current index carried across. The playback state is copied whenever the service had a
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqual(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only while it points at the service's current
                    // item in the new list. Otherwise the item is searched for in the new list,
                    // first as an item and then by source URI.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Example: the service is at index 3, but a new episode was inserted at
                        // the top, so index 3 in the new list is another track; indexOf finds the
                        // playing item at 4, and that becomes the current index. If neither search
                        // finds it, the index stays -1 and the new list keeps its own.
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1) {
                                // Try source URI
                                index = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.state = audioService.getPlaybackState();
            }

            // Also reached when the service had no list at all, in which case the new list is
            // handed over unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the text for recreation and shows it in the track title view, which is looked up
     * lazily. startTrack and onStop drop the cached view, so the next call looks it up again.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes index current and asks the service to play it. The item comes from the adapter, so
     * nothing happens without an adapter or a service. A stored progress of zero or more is sent
     * as SEEK_TO so playback resumes where it stopped, and the same intent binds the service when
     * it is not yet bound.
     */
    private void startTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 2;
            audioService.setAutoStart(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", index);

            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.url);

                if (progress >= 0)
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", progress);
            }

            Podcast37471.this.startService(intent);

            trackTitleView = null;

            // Binds with the play intent when no connection has completed yet.
            if (audioServiceBound == false) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for ringtones only, that the device has
     * phone telephony. Each failure shows a toast and stops. It then passes the item, folder and
     * type to SetRingtoneService.
     */
    private void setRingtoneItem(int itemId, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String TypeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, TypeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        String audioDirectory = playlist.folder;
        boolean isValidPosition = playlist.isValidIndex(itemId);

        if (isValidPosition)
            item = playlist.getItem(itemId);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String TypeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream, TypeName),
                    Toast.LENGTH_LONG).show();
            return;
        }

        boolean hasMobileTelephony = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Example: a device reporting PHONE_TYPE_NONE cannot set a ringtone, but notification and
        // alarm sounds still pass.
        if (telephonyManager != null && telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE)
            hasMobileTelephony = true;

        if (!hasMobileTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_FOLDER", audioDirectory);
        intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template with the path,
     * manual save mode, shuffle, repeat off and the detail activity is put into the manager's
     * static last-playlist slot before the service starts; the broadcast handlers read the result
     * from the same slot. The manager is told to save after expanding, and the refresh spinner
     * runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist() {
        final String LISTBOX_DIR = "Podcast37471/podcast_playlist_976468_453956_37471";
        final String PLAY_CLASS_NAME = "com.mivorio.dev453956.app976468.Podcast37471_Episode";
        Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37471_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = LISTBOX_DIR;
        playlistBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.detailActivityClassName = PLAY_CLASS_NAME;

        Podcast37471_PlaylistManager.setLastPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37471_track_files);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37471_track_titles);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37471_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37471_track_types);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37471_playlist.json");
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist and
     * cache service. It then restores the saved scroll position and runs any waiting auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist,
                            audioCacheService, R.layout.podcast_list_row_podcast37471);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setPlaylistSource(audioCacheService);
                }
            }
        }

        // Position saved by saveListPosition under listIndex, or 0 when none was saved.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // A waiting auto-play starts only when the player is stopped, or paused on another
            // list; otherwise it is dropped so current playback is not interrupted. Example: the
            // service is playing another podcast, so AutoPlayTrack is cleared without starting.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    startTrack(autoPlayTrack);
                }

                playFirstPending = false;
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    startTrack(0);
                }

                playFirstPending = false;
            }
        }
    }

    /**
     * Shuffle mode given to playlists built here and applied again after each load or expand.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode value = Playlist.ShuffleMode.SEQUENTIAL;

        if (value == null) {
            if (playlist != null) {
                value = playlist.shuffleMode;
            } else if (audioService != null) {
                value = audioService.getShuffleMode();
            } else {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return value;
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible, as with an empty list)
     * as 0, together with the playlist's state name and current track. These go into this
     * activity's own private preferences, separate from the named file that setRepeatMode writes.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    /**
     * False when either the service or the playlist is missing.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist = false;

        if (audioService != null && playlist != null)
            isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlayingPlaylist;
    }

    /**
     * Below API 23 no runtime check is made and true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Shows the spinner in the refresh action, or, when the menu is not built yet, records the
     * request so that onCreateOptionsMenu can show it.
     */
    private void startRefreshProgress() {
        // If the menu item has been created, show progress now
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the action view and any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        progressPending = false;
    }

    /**
     * Each call starts a new run and keeps only the latest one for onStop to cancel. From API 11
     * AsyncTask.execute uses the serial executor, so runs queue one after another.
     */
    private void startCacheStateTask() {
        cacheStateTask = new CacheStateTask();

        if (cacheStateTask != null) {
            cacheStateTask.execute();
        }
    }

    /**
     * Publishes the current playlist through the manager's static slot, then asks the manager to
     * write the JSON file; it answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.action.SAVE", null, this, Podcast37471_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37471_playlist.json");
        Podcast37471_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP reuses an episode screen already in
     * the task, and the playlist goes through the manager's static slot. The launch intent is
     * handed to AdLoader.showInterstitial, wrapped in an AdInterstitialAction, rather than started
     * here.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast37471_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast37471_PlaylistManager.setLastPlaylist(playlist);

        AdLoader.showInterstitial(
                this,
                new AdInterstitialAction(this, intent)
        );
    }

    /**
     * Builds the per-track menu. Remote, downloadable items not yet cached get download, cancel
     * and stream entries chosen by cache status, plus play controls read from the service. Other
     * items get play controls read from playlist.state, and a delete entry when cached. Share and
     * track info follow.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem audio = playlist.getItem(index);

        // getItem can return null even for a valid index, and the generic title is used then.
        if (audio != null)
            menu.setHeaderTitle(audio.title);
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null) {
            if (audio != null && audio.isDownloadable() && !audio.isLocalFile() && !audioCacheService.isCached(audio.url)) {
                if (downloadMenuEnabled) {
                    // Normally we add all cache commands if cache is enabled.  But if downloadMenuEnabled
                    // is false, we don't so we'll only stream.
                    CacheState cacheState;
                    // Example: status NONE offers download-and-play and download; STREAMING offers
                    // download only; QUEUED, DOWNLOADING, DOWNLOADED and PLAYING offer neither.
                    boolean itemDownloadable =
                            audioCacheService != null &&
                                    (cacheState = audioCacheService.getStatus(audio.url)) != CacheState.QUEUED &&
                                    cacheState != CacheState.DOWNLOADING &&
                                    cacheState != CacheState.DOWNLOADED &&
                                    cacheState != CacheState.PLAYING;

                    if (itemDownloadable) {
                        if (audioCacheService.getStatus(audio.url) != CacheState.STREAMING)
                            menu.add(CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY,
                                    index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_GROUP_CACHE_AUDIO, index, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the download is running.
                if (audioCacheService != null && audioCacheService.getStatus(audio.url) == CacheState.DOWNLOADING)
                    menu.add(CONTEXT_GROUP_CACHE_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);

                CacheState streamState;
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing; with DOWNLOADING, only cancel remains from this group.
                boolean itemIsNotDownloaded =
                        audioCacheService != null &&
                                (streamState = audioCacheService.getStatus(audio.url)) != CacheState.STREAMING &&
                                streamState != CacheState.DOWNLOADING &&
                                streamState != CacheState.DOWNLOADED &&
                                streamState != CacheState.PLAYING;

                if (itemIsNotDownloaded) {
                    menu.add(CONTEXT_GROUP_CACHE_STREAM, index, 0, R.string.audio_context_menu_stream);
                }

                // trackIsPlaying means the service holds this list and this row is its current
                // index; whether audio is actually running is checked separately below.
                boolean trackIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

                trackIsPlaying = trackIsPlaying && playlist.isCurrent(index);

                if (trackIsPlaying && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_CACHE_PAUSE, index, 0, R.string.audio_context_menu_pause);
                }

                if (trackIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_CACHE_STOP, index, 0, R.string.audio_context_menu_stop);

                    // Rewind needs a position past zero.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_CACHE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Might have stored progress even if this track isn't playing.
                    if (audioCacheService.getProgress(audio.url) > 0) {
                        menu.add(CONTEXT_GROUP_CACHE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean trackIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());

                trackIsPlaying = trackIsPlaying && playlist.isCurrent(index);

                // Example: the current track is paused, so play and stop are offered but pause is
                // not, and rewind appears when the position is past zero.
                PlaybackState state = playlist.state;

                if (!trackIsPlaying || state != PlaybackState.Playing) {
                    menu.add(CONTEXT_GROUP_CACHE_PLAY, index, 0, R.string.audio_context_menu_play);
                }

                if (trackIsPlaying) {
                    if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                        menu.add(CONTEXT_GROUP_CACHE_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }

                    if (state != PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_CACHE_STOP, index, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_CACHE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // Might have stored progress even if this track isn't playing.
                    if (audioCacheService.getProgress(audio.url) > 0) {
                        menu.add(CONTEXT_GROUP_CACHE_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only for items whose file is cached.
                if (audio != null && audioCacheService.isCached(audio.url))
                    menu.add(CONTEXT_GROUP_CACHE_DELETE, index, 0, R.string.audio_context_menu_delete);
            }
        }

        // Share depends on shareEnabled; track info is appended for every valid row.
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
        menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared parentChecker, with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, the grant is read again rather than taken from the
     * result code. With access granted, a pending command resumes in handleSaveRequest, which may
     * still ask for storage permission; without it, the pending command is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_DIALOG_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItemId != -1) {
                        handleSaveRequest(pendingGroup, pendingItemId);
                    }
                } else {
                    pendingGroup = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar controls. Play, pause and stop go to the bound service as start intents. Previous
     * and next go to the service only when it holds this list; otherwise they move this list's own
     * cursor and refresh the rows. The repeat indicator cycles the mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        //noinspection ResourceType
        if (id == R.id.play) {
            // Play hands this list to the service and starts the current index, or 0 when there is
            // no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                if (playlist != null)
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", playlist.getCurrentIndex());
                else
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", 0);

                intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);

                Podcast37471.this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                Podcast37471.this.startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                Podcast37471.this.startService(intent);
            }
        } else if (id == R.id.prev) {
            // isPlayingPlaylist also confirms that audioService is non-null, so it can be
            // dereferenced here.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                Podcast37471.this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                Podcast37471.this.startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // Shuffle mode is not changed from the main page.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track indexes, and group ids select the command; an unknown group also goes
        // to the default handling.
        int index = item.getItemId();

        // Items without a track index get the default handling.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case CONTEXT_GROUP_SET_RINGTONE:
                // Ringtone-type commands first need system-settings write access, then storage
                // permission, and either step may pause the command in a dialog.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        handleSaveRequest(CONTEXT_GROUP_SET_RINGTONE, index);
                    else
                        requestWriteSettings(CONTEXT_GROUP_SET_RINGTONE, index);
                }
                break;
            case CONTEXT_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSaveRequest(CONTEXT_GROUP_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(CONTEXT_GROUP_SET_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXT_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSaveRequest(CONTEXT_GROUP_SET_ALARM, index);
                    } else {
                        requestWriteSettings(CONTEXT_GROUP_SET_ALARM, index);
                    }
                }
                break;
            // Download and play: the play PendingIntent travels with the download so that playback
            // can begin once the file is ready. Without a bound cache service, the same request
            // goes out as a DOWNLOAD intent whose extras carry the URI, the autoplay flag and that
            // PendingIntent.
            case CONTEXT_GROUP_CACHE_AUDIO_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playPendingIntent = createPlayIntent(Podcast37471.this, playlist, index, audioItem.title, requestCode);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Podcast37471.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: queued through the bound service, or sent as a DOWNLOAD intent with
            // autoplay false.
            case CONTEXT_GROUP_CACHE_AUDIO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.url, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Stream and play share startTrack, which also resumes from stored progress.
            case CONTEXT_GROUP_CACHE_STREAM:
            case CONTEXT_GROUP_CACHE_PLAY:
                startTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when this row is the current track of the list the service
            // holds; otherwise the selection is ignored.
            case CONTEXT_GROUP_CACHE_PAUSE: {
                boolean trackIsPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                trackIsPlaying = trackIsPlaying && playlist.isCurrent(index);

                if (audioService != null && trackIsPlaying) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    Podcast37471.this.startService(intent);
                }
            }
            break;
            case CONTEXT_GROUP_CACHE_STOP: {
                boolean trackIsPlaying = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                trackIsPlaying = trackIsPlaying && playlist.isCurrent(index);

                if (audioService != null && trackIsPlaying) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    Podcast37471.this.startService(intent);
                }
            }
            break;
            // If this row is current in the service, rewind seeks the player to 0 and clears the
            // stored progress; otherwise it clears the stored progress alone. Either way the rows
            // are refreshed to show the reset.
            case CONTEXT_GROUP_CACHE_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean revised = false;
                    boolean trackIsPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIsPlaying = trackIsPlaying && playlist.isCurrent(index);

                    if (trackIsPlaying && audioService != null) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        audioService.seekTo(0);

                        // Clear the cache service's stored progress as well.
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(index), 0);

                        revised = true;
                    } else if (audioCacheService != null) {
                        // Even though we're not playing, we have a cached progress we can clear out
                        audioCacheService.setProgress(playlist.getUrl(index), 0);
                        revised = true;
                    }

                    if (revised) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes through the bound service, or with a DELETE intent when it is not bound; the
            // DELETED broadcast later shows a toast if the URL is still in the list.
            case CONTEXT_GROUP_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs the bound service; without it nothing is sent.
            case CONTEXT_GROUP_CACHE_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Track info only records the item and shows the progress dialog; the fetch itself
            // starts in onPrepareDialog.
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        boolean isInternet = audioItem.type.isLiveStream();

                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Share sends the describeTrack text as plain text; on a failure a toast is shown and
            // nothing is started.
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String trackInformation = describeTrack(audioItem);

                            if (trackInformation.length() == 0)
                                trackInformation = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, analyticsId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInformation);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the list, restores the dialog and progress state, and reads any auto-play track from
     * the intent before it gets the playlist. When the manager is idle, an expandable list is
     * loaded from file, and any other list is built at once from the resource arrays. While the
     * manager is busy, the result arrives later by broadcast.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast37471_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter's contents, so content
        // changes need no full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; a recreated instance starts at -1 again.
        if (analyticsId == -1)
            analyticsId = AnalyticsHelper.getLabelId(this);

        boolean gettingTrackInfo = false;

        // The saved keys restore the track-info dialog text, the item whose fetch was in progress,
        // the status text, and the spinner and refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setStatusText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        if (!Podcast37471_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast37471_track_types,
                    R.array.Podcast37471_track_files);

            if (playlistExpandable) {
                // 24 * 60 * 60 * 1000 is 86,400,000 ms; the 0 used with the track-info dialog
                // admits no saved copy.
                refreshNeeded = true;
                // Load the playlist from file; accept a copy up to 24 hours old unless
                // track info is being shown or fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                final String LISTBOX_DIR = "Podcast37471/podcast_playlist_976468_453956_37471";
                final String PLAY_CLASS_NAME = "com.mivorio.dev453956.app976468.Podcast37471_Episode";
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = LISTBOX_DIR;
                Playlist.Builder tracksBuilder = playlistBuilder.fromResources(this,
                        R.array.Podcast37471_track_files,
                        R.array.Podcast37471_track_titles,
                        R.array.Podcast37471_track_descriptions,
                        R.array.Podcast37471_track_types);
                tracksBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = RepeatMode.OFF;
                tracksBuilder.detailActivityClassName = PLAY_CLASS_NAME;

                // A locally built list needs no broadcast, so the adapter is filled at once.
                this.playlist = tracksBuilder.build();

                refreshAdapter();
            }
        } else {
            // After recreation the saved flags already hold; on a fresh start, whether the list is
            // expandable is recomputed while the manager finishes.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast37471_track_types,
                        R.array.Podcast37471_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast37471_PlaylistManager.isExpanding(this)) {
                // We still need the Refresh progress icon.
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Managed dialogs. The info dialog's view is kept in trackInfoView for onPrepareDialog, and
     * both its OK button and a cancel clear showingTrackInfo. Cancelling the progress dialog stops
     * the running fetch and removes the dialog, so it is created fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Podcast37471.this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                return (builder.create());

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(Podcast37471.this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, pins share as an action or removes it, and keeps refresh only
     * when refreshNeeded holds; a spinner requested before this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Goto-current opens the episode screen for the service's current track, or shows a toast when
     * there is none. Share builds a text from the player or the playlist, and refresh saves the
     * list position and expands the playlist again. The repeat items set the mode without a toast,
     * and stop sends a stop intent. Anything unhandled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrackIndex = playlist.getCurrentIndex();

                    if (playingPlaylist && currentTrackIndex != -1) {
                        intent = new Intent(this,
                                Podcast37471_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrackIndex);
                        Podcast37471_PlaylistManager.setLastPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
            }
            break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.share:
                if (handled == false) {
                    String trackInformation = "";

                    // Example: the service is active with now-playing text X and an item with URL
                    // U, which gives the listening_to text for X, a space and U; the no_track text
                    // is not used. Without an active service, the playlist's current item is
                    // described instead, and with neither, the analytics label is used.
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();

                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(Podcast37471.this.getString(R.string.no_track)))
                            trackInformation = getString(R.string.listening_to, nowPlaying);

                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null) {
                            if (trackInformation.length() > 0)
                                trackInformation += " ";

                            trackInformation += trackItem.url;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackInformation = describeTrack(playlist.getCurrentItem());
                    }

                    if (trackInformation.length() == 0)
                        trackInformation = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, analyticsId));

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackInformation);
                    startActivity(shareIntent);
                    handled = true;
                }
                break;

            case R.id.refresh: {
                // Saving the position first lets refreshAdapter return to it after the new list
                // arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off: {
                // Shuffle mode is not changed here.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on: {
                // Shuffle mode is not changed here.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the list position on every pause so that the next refreshAdapter restores it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is about to be shown. For the info dialog it fills the
     * sections from the trackInfo fields; for the progress dialog it starts the fetch that suits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        // A missing title shows track_has_no_title.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section has a heading, a divider and a text view. All three are hidden
                    // when the value is null or empty, and otherwise shown with the text; the
                    // album, year, stats and description sections below follow the same rule.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Posting the scroll lets it apply after the new text has been laid
                            // out, which restores the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // Choice of fetch: a live stream with a new URL asks the server for listener
                // stats, while a live stream whose URL was recorded as bad shows its info without
                // stats. An asset is read from the app's bundled assets, and anything else is
                // fetched over HTTP. With no pending item, the error display is posted.
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            pendingTrackItem = item;

                            RemoteInfoTask.DownloadListener callback =
                                    new Podcast37471_StatsListener(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            metadataTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        } else {
                            // Show as partial info, exclude streaming metadata
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback callback = new Podcast37471_TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            metadataTask = assetInfoTask;

                            try {
                                String fromUri = item.url;
                                String audioDirectory = playlist.folder;

                                // Example: folder episodes and URL a.mp3 give the asset path
                                // episodes/a.mp3.
                                if (audioDirectory != null && !"".equals(audioDirectory))
                                    fromUri = audioDirectory + "/" + fromUri;

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
                            } catch (IOException ex) {
                                // An unreadable asset falls back to basic track info, posted so
                                // that it runs after this preparation returns.
                                ex.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Podcast37471_BasicTrackInfo(this, item));
                            }
                        } else {
                            HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
                            metadataTask = httpInfoTask;
                            httpInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null)
                        handler.post(new Podcast37471_TrackInfoError(this));
                }
            }
            break;
        }
    }

    /**
     * goto_current_track is visible only while the service holds this list and the list has a
     * current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean valid = false;

            if (playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();

                if (playingPlaylist && currentTrackIndex != -1)
                    valid = true;
            }

            item.setVisible(valid);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the command group ids set by handleSaveRequest, and a grant runs the
     * command for the stored track. The pending pair is cleared in every case, including other
     * request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_GROUP_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_GROUP_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Receivers are unregistered while the activity is stopped, so a manager result broadcast in
     * that time is missed. For an expandable list, the stored status is read instead: EXPANDED
     * expands again, and SAVED loads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.onActivityRestart();

            // Check if a playlist request has completed while we were stopped.
            PlaylistStatus status = Podcast37471_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained; the base class supplies the
     * value.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, the flags and the status text. The scroll offset is read from
     * the live view only while the info dialog is showing; otherwise the key is left out and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Remember the track info scroll position.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player, starts and binds the cache service, and then registers the four receivers.
     * The binding flags prevent a second bind while one is pending, and each receiver is
     * registered only when its field is null, which onStop ensures by clearing them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player bar's seek bar; onStop lets it go.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Read on every start, so a changed preference applies.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            final Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, and
            // BIND_IMPORTANT raises its priority to this client's level while bound.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast37471_cache.dat");
        }

        // Cache service broadcasts: downloads, status changes, deletions, file loads, cancels and
        // errors.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Tears down what onStart set up. The playlist is saved only when the manager is not already
     * saving or expanding. The cache save request is made while audioCacheService still refers to
     * the bound service, because the unbind step clears it. Receivers are removed, and onRestart
     * picks up any result that arrived while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast37471_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        if (audioServiceBound) {
            // audioService itself is kept; only the flags are reset.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setPlaylistSource(null);
        }

        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Only the vibrant colour is kept, and a value of -1 is ignored.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryDarkColor) {
        if (vibrantColor != -1)
            toolbarColor = vibrantColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the list, carry over the
     * old repeat and shuffle modes, sync the service and refresh the rows. NOT_LOADED falls back
     * to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we've loaded a newer playlist, refresh data
                boolean refreshAudioPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // refreshAudioPlaylist was computed against the old list before the list is
                // replaced; the service is repointed when it had no list or held the old one.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast37471_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // The loaded list is saved again right away.
                    savePlaylist();

                    if (refreshAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If we expanded, refresh data
                boolean refreshAudioPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Same as a load but without saving, since the expand request already asked the
                // manager to save; the spinner stops at the end.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast37471_PlaylistManager.getLastPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (refreshAudioPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if ("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.Podcast37471.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is converted with PlaylistStatus.valueOf, which throws for a
                // name that is not a constant. Only ERROR_EXPANDING acts, by stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);

                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    /**
     * Cache broadcasts: STATUS_CHANGE refreshes the rows, and DELETED shows a toast when the URL
     * is in this list. LOADED for either cache file reruns the reconciliation, and ERROR shows its
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // A track has changed state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUrl(fromUri);
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        int itemIndex = playlist.indexOfUrl(fromUri);

                        if (itemIndex != -1) {
                            Toast.makeText(
                                    Podcast37471.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");

                // Only the two files this screen loads trigger a pass.
                if (name != null && (name.equals("audio_cache.dat") || name.equals("Podcast37471_cache.dat"))) {
                    startCacheStateTask();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {
                    Toast.makeText(
                            Podcast37471.this,
                            error,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Player broadcasts are ignored unless the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;     // We're not playing this playlist

            if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The bar takes the track's length, and the updater follows the position while it plays.
                if (seekBar != null) {
                    // The bar's maximum becomes the track duration, and removing the updater
                    // before posting it keeps a single update chain running.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.post(progressUpdater);
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The playback position has changed.
                    int position = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
                // There was an error with the track playback.
                String error = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");

                // A playback error replaces the track title text.
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }
}
