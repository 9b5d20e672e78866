/*
 * Lists a podcast's audio episodes in a RecyclerView and drives playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService keeps downloaded files and
 * per-track state. On creation the list is either built straight from resource arrays or requested
 * from Podcast37453_PlaylistManager, which answers by local broadcast; PlaylistManagerReceiver
 * then swaps the new list in, syncs it with the audio service and refreshes the adapter. onStart
 * binds both services and registers four local receivers, and onStop saves state, unbinds and
 * unregisters them, so the two calls must stay paired. Row context menus and the options menu
 * become service intents, permission prompts or ringtone requests, while CacheStatusTask
 * reconciles cached state with the player in the background. Track details are fetched by a task
 * chosen in onPrepareDialog and shown through two managed dialogs.
 */
package com.mivorio.dev453956.app976468;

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

public class Podcast37453 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Group ids for row context-menu items. Each item is added with one of these as its group and
     * the track position as its item id, so onContextItemSelected switches on the group to pick
     * the action and reads the id to pick the track; the values must stay distinct from each
     * other.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_MENU_SET_ALARM_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_MENU_STREAM_GROUP = 14;
    private static final int CONTEXT_MENU_PLAY_GROUP = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP = 16;
    private static final int CONTEXT_MENU_STOP_GROUP = 17;
    private static final int CONTEXT_MENU_REWIND_GROUP = 18;
    private static final int CONTEXT_MENU_DELETE_GROUP = 19;

    // Request codes used when asking for storage permission
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These values double as the requestPermissions codes, as the pendingRequestCode kept while a
     * permission flow runs, and as the cases onRequestPermissionsResult and requestSaveRingtone
     * switch on to choose the ringtone type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Stored in each Playlist.Builder as detailActivityClassName; it names the same class that
     * onItemClick and the go-to-current-track option start, so both must change together.
     */
    private static final String EPISODE_CLASS = "com.mivorio.dev453956.app976468.Podcast37453_Episode";

    /**
     * The folder goes into Playlist.Builder.path both when the list is built from resources and
     * when expandPlaylist sends a template to the manager. The file name is the one the manager
     * loads, saves and expands, and createPlayPendingIntent also hands it to the manager's load
     * intent.
     */
    private static final String EXPANDED_PLAYLIST_FOLDER = "Podcast37453/podcast_playlist_976468_453956_37453";
    private static final String EXPANDED_PLAYLIST_FILE = "Podcast37453_playlist.json";

    /**
     * The cache service is told to use the first file as its current file and to merge in the
     * second; AudioCacheServiceReceiver reacts to a LOADED broadcast only when it names one of
     * these two files.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_CACHE_FILENAME = "Podcast37453_cache.dat";

    /**
     * Flags for DateUtils.formatDateTime in describeItem: the date alone, with an abbreviated
     * month and no time of day.
     */
    private static final int DATE_MASK = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

    /**
     * Lower-casing "Podcast" gives "podcast", so the returned name is "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once and
     * onPrepareDialog refills it every time it is shown. The progress dialog is shown while a task
     * fetches details; the other shows the fetched details.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to startActivityForResult when the system write-settings screen is opened in
     * requestWriteSettingsPermission, and matched in onActivityResult to resume the pending
     * ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so the setting is shared by every instance of this activity; onCreateItemContextMenu
     * offers download entries only while it is true.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One shared helper across instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet looked up; onCreate fills it once from AnalyticsHelper.getLabelId, and
     * share text falls back to the label for this id when no track text is available.
     */
    int deviceColor = -1;
    /**
     * The trackInfo fields are the content of the details dialog. showTrackInfo and the fetch
     * listeners write them, onSaveInstanceState stores them and onCreate restores them so the
     * dialog can be refilled after recreation; onPrepareDialog hides any section whose string is
     * null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A non-null pendingInfoItem means details are being fetched for that item. It is saved as a
     * Parcelable, and its presence on restore makes onCreate load the playlist with a max age of
     * 0. pendingInfoTask is the running fetch, cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask pendingInfoTask;
    /**
     * Declared volatile, so a value written on any thread is seen by the next read. isNewBadHtml
     * compares a stream url against it, and a match makes onPrepareDialog show empty stats instead
     * of starting a remote fetch.
     */
    volatile String lastBadHtml;

    private boolean resumingFromConfig;
    /**
     * True when the list must come through the playlist manager instead of being built from
     * resources. Playlist.isExpandable decides it, the value is saved across recreation, and it
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Assigned in onCreate. The service callbacks and receivers read its adapter without a null
     * check, which relies on onCreate running before onStart binds the services.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action shows a progress view while the list expands. When progress is requested
     * before the menu exists, showRefreshProgress sets refreshInProgress so onCreateOptionsMenu
     * can replay it; refreshAvailable decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean refreshAvailable;
    /**
     * True while the details dialog is open; the dialog's OK and cancel listeners clear it. When
     * restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * The list shown in the recycler view. Manager broadcasts replace it, and after binding it may
     * be the very instance the audio service holds, so changes to its current index or state are
     * then seen by both.
     */
    private Playlist playlist;
    private PlaylistSource trackSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;

    /**
     * Track index taken from the "AutoPlayTrack" launch extra, with -1 meaning none. Whichever
     * comes first, the audio service connecting or refreshAdapter running with a bound service,
     * plays it and resets it to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;

    // Request and permission codes for permission callbacks
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the REQUEST_SET_* action waiting for a permission, and
     * pendingPermissionCode holds the track index; -1 means nothing is pending. Both are cleared
     * together when a dialog is refused or dismissed, after an immediate success, and after
     * onRequestPermissionsResult.
     */
    private int pendingPermissionCode = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is created on first use and reused, so each repeat-mode message updates
     * the same toast.
     */
    private Toast toast = null;
    private int savedNoValue = -536870913;
    private int savedNoValue2 = -536870913;
    /**
     * audioBindRequested stops onStart from issuing a second bindService before onServiceConnected
     * sets audioBound; onStop clears both, but only when a connection was made.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private LocalBroadcastManager broadcastManager;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the service's onBind to return a ServiceBinder; the service
            // instance is taken from its serviceReference.
            ServiceBinder sb = (ServiceBinder)binder;
            audioService = (AudioService)sb.serviceReference.get();
            audioBound = true;
            // Three cases: a service with no list or an empty one gets this activity's list; a
            // service already on the same list is adopted, so both share one instance and its
            // current index and state; a service on a different, non-empty list is left alone so
            // its playback continues.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                } else if (playlist.isSamePlaylist(pl)) {
                    // Same playlist, but our instance could be to a saved playlist
                    playlist = pl;
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(pl);
                    }
                }

                // Any earlier status task is cancelled before a new one starts; its loop checks
                // isCancelled and onPostExecute skips redrawing when cancelled, so only the newest
                // task's result updates the rows.
                if (cacheStatusTask != null) {
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // An autoplay request that arrived before the service existed runs now; resetting
                // the index keeps refreshAdapter from playing it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that audioService is set.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };
    private boolean ringtoneFileOk = false;
    private boolean notificationFileOk = false;
    private boolean alarmFileOk = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    private AudioService audioService;
    /**
     * Each run shows the time view when blinkOn is true and hides it otherwise, then flips the
     * flag, so successive runs alternate between the two.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private CacheStatusTask cacheStatusTask;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so runnables posted to it may touch views.
     */
    private final Handler uiHandler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int lastRotation = -1;
    /**
     * cacheStarted stops onStart from starting and binding the cache service again before its
     * connection arrives; onStop clears it together with cacheBound.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder sb = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)sb.serviceReference.get();
            cacheBound = true;
            // The current cache file is set before the playlist cache file is merged, the same two
            // calls in the same order that onStart makes when the service is already bound.
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndLoad(PLAYLIST_CACHE_FILENAME);
            // Auto-start is enabled only when the audio service is on this activity's list, so a
            // service playing some other list is not affected.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoStart(true);
            }
            // Hands the adapter the cache service as its playlist source so it can query cache
            // state for each row.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylistSource(audioCacheService);
            }
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            // A fresh status run starts now that the cache service is available; doInBackground
            // returns false at once if the playlist is still null.
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter's source is cleared so rows stop querying a service that has gone away.
            cacheBound = false;
            trackSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylistSource(null);
            }
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Updates the seek bar and time text from the service's position. A position of -1 shows
     * "0:00". The runnable reposts itself one second later only while the service is playing, so
     * the chain ends on pause or stop and STATE_CHANGED starts a new one.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds a PendingIntent that starts AudioService with the play action for one track. It also
     * carries a second PendingIntent, under PLAYLIST_LOAD_INTENT, that starts the manager's load
     * of EXPANDED_PLAYLIST_FILE. Both PendingIntents use distinct request codes because Android
     * treats PendingIntents whose intents differ only in extras as the same, and with flags 0 it
     * would return an existing one holding the old extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX", Podcast37453_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-null, non-empty title.
        if (trackTitle != null && !"".equals(trackTitle)) {
            intent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast37453_PlaylistManager.createLoadIntent(context, EXPANDED_PLAYLIST_FILE);
        int loadRequestCode = RequestCodes.next();
        PendingIntent loadPendingIntent = PendingIntent.getService(context, loadRequestCode, loadIntent, 0);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // The caller supplies requestCode; onContextItemSelected takes a fresh one from
        // RequestCodes.next for each download-and-play request.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds share text as title, then a bracketed list of whichever of artist, album and date are
     * present, then the url, all passed through the listening_to format string. For example, title
     * "T", artist "A", album "B" and no date give "T (A, B) " followed by the url; an item with no
     * title but a url "u" gives "u". An empty result is still wrapped by the format string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            final String artist = item.artist;
            final String album = item.album;
            final String date = item.date;
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasDate = (date != null && date.length() > 0);
            text = item.title;
            if (hasArtist || hasAlbum || hasDate) {
                text += " (";
                if (hasArtist) {
                    text += artist;
                    if (hasAlbum) {
                        text += ", " + album;
                    }
                    if (hasDate) {
                        // Dates are parsed by DateParser and formatted with DATE_MASK for the
                        // device's locale.
                        Date dateObj = DateParser.parse(date);
                        text += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DATE_MASK);
                    }
                } else if (hasAlbum) {
                    text += album;
                    if (hasDate) {
                        Date dateObj = DateParser.parse(date);
                        text += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DATE_MASK);
                    }
                } else if (hasDate) {
                    Date dateObj = DateParser.parse(date);
                    text += DateUtils.formatDateTime(this, dateObj.getTime(), DATE_MASK);
                }
                text += ")";
            }
            // text starts with the non-empty title here, so a space always separates it from the
            // url.
            if (text.length() > 0) {
                text += " ";
            }
            text += item.url;
        } else if (item != null && item.url != null && item.url.length() > 0){
            text = item.url;
        }
        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Storage permission step for setting a ringtone, notification or alarm. The action and track
     * are stored first because the rationale dialog listener and onRequestPermissionsResult run
     * later and read them from the fields. With permission already granted the action runs at
     * once; with a rationale due a confirm dialog asks first; otherwise the system prompt opens
     * directly.
     */
    private void requestSaveRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed, then ask again
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads pendingRequestCode rather than the parameter because the
                                // listener runs after this method has returned.
                                ActivityCompat.requestPermissions(Podcast37453.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                };
                // showConfirmDialog attaches the same click listener to both buttons; the listener
                // tells them apart by the which argument.
                showConfirmDialog(message, clickListener, cancelListener);
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // We already have permission to write to storage
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type; any other code does nothing,
                // and the pending fields are still cleared.
                case REQUEST_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * One click listener serves both the OK and cancel buttons, and the separate cancel listener
     * covers the back key and a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When the refresh item exists, the request is applied at once and the flag cleared; otherwise
     * the flag records it so onCreateOptionsMenu can apply it once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Replaces the refresh icon with the indeterminate progress layout.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Removing the action view restores the refresh icon; the flag is cleared even when the item
     * does not exist, so no stale request is replayed.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Asks the manager service to load EXPANDED_PLAYLIST_FILE, passing the max age through
     * unchanged. The answer comes back as a local broadcast: PLAYLIST_LOADED swaps the list in and
     * PLAYLIST_NOT_LOADED makes the receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.action.LOAD", null, this, Podcast37453_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        this.startService(intent);
    }

    /**
     * Applies a repeat mode to the service and the local list, persists it under "REPEAT_MODE",
     * and shows a toast only for a non-empty message; the options-menu paths pass null and so show
     * none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // The mode goes into the preferences file with the literal name shown; commit writes
        // synchronously.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used by the playlist receiver when no current list exists to copy a repeat mode from.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * After the superclass's delayed load, a banner is loaded into the contentAdLayout container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Opens the episode detail for a tapped row; a negative position means the row has no valid
     * index and is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37453_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings back an episode activity already in the task by clearing
        // the activities above it, instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The list is parked in the manager's static slot before the episode activity starts; the
        // detail screen is opened through AdLoader.showInterstitial with an action that wraps the
        // intent.
        Podcast37453_PlaylistManager.setLoadedPlaylist(playlist);
        AdLoader.showInterstitial(this, new AdInterstitialAction(this, intent));
    }

    /**
     * Builds a row's menu. Each entry's group is the action and its item id is the row position.
     * Remote, downloadable, uncached items get download and stream entries by cache status; other
     * items get play, pause and stop entries by playback state plus delete when cached. Share and
     * track info come last; with no list or an invalid position the menu gets no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // All the play and download entries depend on the cache service; without it the menu
            // offers only share and track info.
            if (audioCacheService != null) {
                boolean isCurrentTrack = true;
                if (info != null && info.isDownloadable() && !info.isLocalFile() && !audioCacheService.isCached(info.url)) {
                    if (downloadMenuEnabled) {
                        boolean downloadable = false;
                        if (audioCacheService != null) {
                            CacheItem.CacheState status = audioCacheService.getStatus(info.url);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. For example, a STREAMING item is
                            // downloadable, but line-by-line it gets only the download entry,
                            // because download-and-play is skipped while streaming.
                            downloadable = status != CacheItem.CacheState.QUEUED
                                    && status != CacheItem.CacheState.DOWNLOADING
                                    && status != CacheItem.CacheState.DOWNLOADED
                                    && status != CacheItem.CacheState.PLAYING;
                        }
                        if (downloadable) {
                            if (audioCacheService.getStatus(info.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CONTEXT_MENU_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the cache reports DOWNLOADING; in that state
                    // download and stream are both excluded, so cancel is the only
                    // download-related entry.
                    boolean downloading = audioCacheService != null
                            && audioCacheService.getStatus(info.url) == CacheItem.CacheState.DOWNLOADING;
                    if (downloading) {
                        menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing. An item with status NONE that is not current therefore gets
                    // download-and-play, download and stream.
                    boolean streamable = false;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(info.url);
                        streamable = status != CacheItem.CacheState.STREAMING
                                && status != CacheItem.CacheState.DOWNLOADING
                                && status != CacheItem.CacheState.DOWNLOADED
                                && status != CacheItem.CacheState.PLAYING;
                    }
                    if (streamable) {
                        menu.add(CONTEXT_MENU_STREAM_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current track only when the service is on this same list and
                    // the row is that list's current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // isCurrentTrack can only be true with a non-null audioService, so these calls
                    // do not need their own null check.
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        // For the current track, rewind needs a player position above 0; for any
                        // other row it needs saved progress above 0 in the cache.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(info.url) > 0) {
                        menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrent(position)) {
                        isCurrentTrack = false;
                    }
                    // Uses the list's state rather than asking the service. That state is
                    // kept in step by syncServicePlaylist and by sharing one instance after
                    // binding.
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the current track and its state is
                    // Playing; pause needs Playing or Preparing; stop needs any state other than
                    // Stopped.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_PLAY_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(CONTEXT_MENU_PAUSE_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(CONTEXT_MENU_STOP_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(info.url) > 0) {
                        menu.add(CONTEXT_MENU_REWIND_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for an item the cache holds.
                    if (info != null && audioCacheService.isCached(info.url)) {
                        menu.add(CONTEXT_MENU_DELETE_GROUP, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is controlled by shareEnabled; track info is always added for a valid row.
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Fills the track info fields for a live stream and shows the info dialog.
     * Podcast37453_StatsListener calls it with the fetched stats.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The pending fields are cleared on the calling thread so the progress dialog's cancel
        // listener and onSaveInstanceState no longer see a fetch in progress.
        pendingInfoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            // The dialog work is posted to uiHandler so it runs on the main thread, whichever
            // thread calls this method.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String titleText;
                    String shouttext = "";
                    // An identity comparison: null or the exact ListenerStats.empty() instance
                    // means there are no stats to show.
                    if (stats == null || stats == ListenerStats.empty()) {
                        titleText = item.title;
                    } else {
                        final String nl = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, giving title, two
                        // line separators, then the song title.
                        if (stats.getSongTitle().length() > 0) {
                            titleText = item.title + nl + nl + stats.getSongTitle();
                        } else {
                            titleText = item.title;
                        }
                        // The listener text has five lines: online or offline depending on whether
                        // serverStatus is non-zero, current and unique listeners, peak listeners,
                        // maximum listeners, and bitrate.
                        shouttext = getString(
                                stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    trackInfoTitle = titleText;
                    trackInfoShoutcast = shouttext;
                    // Artist, album and year are cleared so the dialog hides those sections for a
                    // stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and calls onPrepareDialog each
                    // time, which copies these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * False for a missing service or a null or empty name; otherwise it checks the path the cache
     * service maps the name to.
     */
    private static boolean fileExists(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null url; true whenever the url differs from lastBadHtml, including when
     * lastBadHtml is null.
     */
    private boolean isNewBadHtml(String url) {
        boolean flag = false;
        if (url != null) {
            flag = !url.equals(lastBadHtml);
        }
        return flag;
    }

    /**
     * The text is kept in statusText for onSaveInstanceState. The view is looked up lazily because
     * onStop and playTrack drop the cached reference.
     */
    private void setStatusText(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The view is found once and kept; unlike the title view, onStop does not drop it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Handle result of return from settings page
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. The result code is ignored and the grant is
        // re-queried; if granted and an action is pending, the storage permission step continues,
        // otherwise the pending action is dropped.
        switch (requestCode) {

            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                        requestSaveRingtone(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;

        }
        // Every result, including REQUEST_WRITE_SETTINGS, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player-bar buttons. When audioService is null, the play, pause and stop buttons
     * do nothing.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this list and started at the list's current index, or
                    // at 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // We are playing the currently selected track, if any, or the current track if playing
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves tracks itself; otherwise only the
                // local list's current index moves and the rows are redrawn. With no list a toast
                // is shown.
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each. With no list the cycle starts from OFF, so the first tap selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    /**
     * The item id is the track index that onCreateItemContextMenu stored. An id of -1, or a group
     * handled nowhere here, goes to the superclass. Handled groups return true even when their
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int group = item.getGroupId();
            boolean recognized = false;
            boolean playable = false;
            Intent intent = null;
            switch (group) {
                // Play and stream both go through playTrack, which also passes any saved progress
                // to the service.
                case CONTEXT_MENU_PLAY_GROUP:
                case CONTEXT_MENU_STREAM_GROUP:
                    playTrack(id);
                    recognized = true;
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Share sends describeItem's text as a text/plain ACTION_SEND; a missing item or
                // list shows a toast instead and nothing is sent.
                case CONTEXT_MENU_SHARE_GROUP:
                    recognized = true;
                    intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem info = playlist.getItem(id);
                            if (info != null) {
                                String text = describeItem(info);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AnalyticsHelper.getLabel(this, deviceColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                // The ringtone, notification and alarm entries run only when the matching file
                // flag is set. The write-settings grant is checked first; without it
                // requestWriteSettingsPermission stores the request and onActivityResult resumes
                // it with the storage step.
                case CONTEXT_MENU_SET_RINGTONE_GROUP:
                    if (ringtoneFileOk) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(REQUEST_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                        }
                    }
                    recognized = true;
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_GROUP:
                    if (notificationFileOk) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(REQUEST_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
                        }
                    }
                    recognized = true;
                    break;
                case CONTEXT_MENU_SET_ALARM_GROUP:
                    if (alarmFileOk) {
                        if (canWriteSettings()) {
                            requestSaveRingtone(REQUEST_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
                        }
                    }
                    recognized = true;
                    break;
                // Download-and-play is for downloadable, non-live items only. A play PendingIntent
                // with a fresh request code goes with the download, through the bound cache
                // service when it exists or through a DOWNLOAD intent with the AUTOPLAY extras
                // otherwise.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP: {
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(id);
                        if (info != null && info.isDownloadable() && info.type.isLiveStream() == false) {
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, id, info.title, requestCode);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(info.url, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", info.url);
                                    cacheIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // A null PendingIntent ends with a toast and returns true without
                                // starting any download.
                                return true;
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    recognized = true;
                    break;
                }
                // Same two routes as download-and-play, but without autoplay: queueDownload on the
                // bound service, or a DOWNLOAD intent with AUTOPLAY set to false.
                case CONTEXT_MENU_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(id);
                        if (info != null && info.isDownloadable() && info.type.isLiveStream() == false) {

                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(info.url, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", info.url);
                                cacheIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    recognized = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent route, so with the
                // service unbound the entry does nothing.
                case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem info = playlist.getItem(id);
                        if (info != null) {
                            audioCacheService.cancelDownload(info.url);
                        }
                    }
                    recognized = true;
                    break;
                // Pause and stop act only when the row is the service's current track on this same
                // list; in any other case nothing happens, but the entry still counts as handled.
                case CONTEXT_MENU_PAUSE_GROUP:
                    playable = false;
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(id)) {
                        playable = true;
                    }
                    if (playable) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    recognized = true;
                    break;
                case CONTEXT_MENU_STOP_GROUP:
                    playable = false;
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrent(id)) {
                        playable = true;
                    }
                    if (playable) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(intent);
                    }
                    recognized = true;
                    break;
                // For the service's current track, the player seeks to 0 and the saved progress is
                // cleared; for any other track only the saved progress is reset. Either change
                // redraws the rows. For example, a track that is not current with saved progress
                // above 0 gets progress 0, so the next playTrack passes SEEK_TO 0.
                case CONTEXT_MENU_REWIND_GROUP:
                    playable = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(id)) {
                            playable = true;
                        }
                        boolean rewound = false;
                        if (playable) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(id), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(id), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    recognized = true;
                    break;
                // Deletes through the bound cache service, or with a DELETE intent when unbound;
                // AudioCacheServiceReceiver shows a toast when the DELETED broadcast names a url
                // in this list.
                case CONTEXT_MENU_DELETE_GROUP:
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(id);
                        if (info != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(info.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", info.url);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    recognized = true;
                    break;
                case CONTEXT_MENU_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(id);
                        if (info != null) {
                            info.type.isLiveStream();
                            // The item must be stored before showDialog, because onPrepareDialog
                            // reads pendingInfoItem to choose the fetch task.
                            pendingInfoItem = info;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    recognized = true;
                    break;
                // Groups not handled here go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return recognized;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Podcast37453_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up once per instance, while it is still -1.
        if (deviceColor == -1) {
            deviceColor = AnalyticsHelper.getLabelId(this);
        }

        // True when a details fetch was in progress when the state was saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState, including the
            // literal "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is written back to the title view only when one was saved.
            if (statusText != null) {
                setStatusText(statusText);
            }
            // Restores the refresh flags; onCreateOptionsMenu replays a saved progress request
            // once the refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1, the default, means no track should play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading, no second load starts; its broadcast delivers the
        // list. Expandability is then recomputed only on a fresh start, and the progress view is
        // shown if the manager is expanding.
        final boolean managerLoading = Podcast37453_PlaylistManager.isLoading(this);
        if (!managerLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37453_track_types, R.array.Podcast37453_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age is 0 while a details dialog is open or a fetch is pending, and one
                // day otherwise: 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
                long maxAge = 0;
                if (showingTrackInfo == false && gettingTrackInfo == false) {
                    // 1 day
                    maxAge = 1000L * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays, saved only when asked, and shown at once through refreshAdapter.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = EXPANDED_PLAYLIST_FOLDER;
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Podcast37453_track_files, R.array.Podcast37453_track_titles, R.array.Podcast37453_track_descriptions, R.array.Podcast37453_track_types);
                resourceBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.detailActivityClassName = EPISODE_CLASS;
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37453_track_types, R.array.Podcast37453_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Podcast37453_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a dismissed dialog is not reopened
                // after recreation.
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog ends the fetch, and a cancelled task calls no
                // listener. With no task running, the
                // dialog is just cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled here; the pending fields are cleared
                        // and the dialog removed so it is built fresh next time.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Puts share in the action bar with its icon when shareMenuVisible, and keeps the refresh item
     * only when refreshAvailable. The item reference is what showRefreshProgress needs, so a
     * progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant finishes the menu with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the fetch before the activity goes away; a cancelled task calls no
        // listener.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;
        // Only the reference is dropped here; the binding itself ended in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        switch (id) {
            // The repeat items apply silently by passing a null message; without a list they are
            // left unhandled and go to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            // While the service is active, the text is listening_to with the now-playing text
            // (unless it is the no_track string), then a space and the current item's url; for
            // example now-playing "X" and url "u" give the formatted "X" followed by " u".
            // Otherwise the list's current item is described, and an empty result falls back to
            // the label text.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AnalyticsHelper.getLabel(this, deviceColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            // Uses the same condition as onPrepareOptionsMenu: the service must be on this list
            // and the list must have a current index; otherwise a toast explains there is no
            // current track.
            case R.id.goto_current_track: {
                boolean gotoCurrent = false;
                if (playlist != null && audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isPlayingThisPlaylist && currentIndex != -1) {
                        gotoCurrent = true;
                        Intent intent = new Intent(this, Podcast37453_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast37453_PlaylistManager.setLoadedPlaylist(playlist);
                        this.startActivity(intent);
                    }
                }
                if (!gotoCurrent) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh: {
                // Preferences are saved first so the scroll position survives the list swap;
                // expandPlaylist then shows the progress view.
                savePreferences();
                expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are saved each time the activity leaves the
        // foreground.
        savePreferences();
        resumingFromConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Picks a fetch by item kind. A live stream gets a RemoteInfoTask for listener stats,
            // unless its url equals lastBadHtml, in which case empty stats are shown at once. An
            // asset gets an AssetInfoTask and anything else an HttpInfoTask on its url. Each
            // listener receives the item and reports back to this activity.
            case DIALOG_GETTING_TRACK_INFO: {
                // Captured once for the listeners below.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        boolean newBadHtml = isNewBadHtml(item.url);
                        if (newBadHtml) {
                            pendingInfoItem = item;
                            RemoteInfoTask.DownloadListener listener = new Podcast37453_StatsListener(this, item);
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            pendingInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        final TrackInfoCallback httpInfoListener = new Podcast37453_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(httpInfoListener);
                            pendingInfoTask = assetInfoTask;
                            try {
                                String filename = item.url;
                                String folder = playlist.folder;
                                // A non-empty playlist folder is prefixed, so folder "a" and url
                                // "b.mp3" open the asset "a/b.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, for example when it is stored
                                // compressed.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending fields are cleared and the basic details
                                // are posted for display instead.
                                pendingInfoTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Podcast37453_BasicTrackInfo(this, item));
                                }
                            }
                        } else {
                            HttpInfoTask httpInfoTask = new HttpInfoTask(httpInfoListener);
                            pendingInfoTask = httpInfoTask;
                            httpInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to fetch, for example after recreation without a saved item,
                    // the dialog is removed after this prepare pass and a toast follows.
                    if (uiHandler != null) {
                        uiHandler.post(new Podcast37453_TrackInfoError(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // The sections are filled only while the dialog should show and its view exists.
                // The title falls back to track_has_no_title, and each of artist, album, year,
                // listener text and description shows its heading, divider and value only for a
                // non-empty string, otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    View heading;
                    TextView valueText;
                    View divider;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        }
                        titleText.setText(text);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // The saved scroll position is applied in a posted runnable so it runs
                            // after the queued layout of the new text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean show = false;
            // The item is visible only when the service plays this list and the list has a current
            // index; binding and list changes call supportInvalidateOptionsMenu to refresh it.
            if (playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isPlayingThisPlaylist && currentIndex != -1) {
                    show = true;
                }
            }
            item.setVisible(show);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The callback carries only the request code, so the track comes from
        // pendingPermissionCode. For example, REQUEST_SET_ALARM granted with pendingPermissionCode
        // 4 calls setAsRingtone(4, TYPE_ALARM); a denial or an empty result array does nothing.
        switch (requestCode) {

            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending fields are cleared after any code, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists that come through the manager are refreshed. An EXPANDED status expands
        // again, a SAVED status reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast37453_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumingFromConfig = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate treats its presence as a fetch
        // to resume.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view so the details dialog reopens where it
        // was left.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player bar's seek bar; onStop lets it go.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binding happens once per start; BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound. If it is already bound, its
            // files are reloaded directly.
            Intent startIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            this.startService(startIntent);
            int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
            bindService(startIntent, cacheConnection, flags);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndLoad(PLAYLIST_CACHE_FILENAME);
        }
        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so every start registers a fresh one. Local broadcasts reach only receivers in this
        // process.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving; lists built from resources are
        // not saved here.
        if (playlistExpandable && !Podcast37453_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The status task is cancelled before the services are released.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        // The adapter is detached from the cache service before the binding ends.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylistSource(null);
        }
        // The save is requested while audioCacheService still holds the bound instance; it is
        // cleared only afterwards.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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
        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37453_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper, passing the tag "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // -1 means no colour was supplied, and the stored colour is kept.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The first call creates the adapter with this activity as both its click and context-menu
     * listener; later calls swap in the current list and cache source. The scroll position saved
     * under "listIndex" is restored, defaulting to 0.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, audioCacheService, R.layout.podcast_list_row_podcast37453));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setPlaylistSource(audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending autoplay runs only when the service is stopped, or paused on a different list,
        // so it never interrupts playback already underway. For example, with the service paused
        // on this same list the request is dropped; the request is reset either way so it runs at
        // most once.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    // The playback state is stored by enum name along with the current index.
                    if (playlist != null) {
                        AudioService.PlaybackState playbackState = playlist.state;
                        final String playerStateText = playbackState.name();
                        editor.putString("playerState", playerStateText);
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.action.SAVE", null, this, Podcast37453_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
        // The manager takes the list from its static slot, so setLoadedPlaylist must come before
        // startService.
        Podcast37453_PlaylistManager.setLoadedPlaylist(playlist);
        this.startService(saveIntent);
    }

    /**
     * Sends the manager an empty template list with this activity's folder and modes, plus the ids
     * of the four resource arrays, and asks it to save after expanding. The progress view stays
     * until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37453_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = EXPANDED_PLAYLIST_FOLDER;
        builder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = EPISODE_CLASS;
        Podcast37453_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37453_track_files);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37453_track_titles);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37453_track_descriptions);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37453_track_types);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", EXPANDED_PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        showRefreshProgress();
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service with no list simply receives the new one.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the one shown, its index is left as it is and
                // only the playback state is copied.
                if (!currentPlaylist.isEqual(playlist)) {
                    // A service playing a different list is left alone and does not receive the
                    // new one.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted first. If that slot of the new list does
                    // not hold the service's current item, the item is looked up in the new list
                    // instead.
                    int servicePos = currentPlaylist.getCurrentIndex();
                    // For example, if the service is at index 5 playing url u and the new list has
                    // one more episode ahead of it, slot 5 no longer matches, indexOf finds the
                    // item at 6, and 6 becomes current. When neither the item nor its url is
                    // found, the new list's index is left unchanged.
                    if (servicePos == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(servicePos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePos = newPlaylist.indexOf(serviceItem);
                            if (servicePos == -1) {
                                servicePos = newPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            servicePos = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePos)) {
                        newPlaylist.setCurrentIndex(servicePos);
                    }
                }
                // The playback state is copied whenever the service holds a list, so rows and
                // menus read the service's state from the local list.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Reacts to cache broadcasts. STATUS_CHANGE redraws the rows; DELETED shows a toast when the
     * url belongs to this list; LOADED for either of this activity's cache files restarts the
     * status task and redraws; ERROR shows a non-empty message. CANCELLED, DOWNLOADED and
     * ALREADY_IN_CACHE change nothing on screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!"com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action) &&
                    !"com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
                    final String url = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                    if (url != null && url.length() > 0 && playlist != null) {
                        int sourceIndex = playlist.indexOfUrl(url);
                        if (sourceIndex != -1) {
                            Toast toast = Toast.makeText(Podcast37453.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
                    // Only the two cache files this activity uses count; loads of other files are
                    // ignored.
                    boolean isLoaded = filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(PLAYLIST_CACHE_FILENAME));
                    if (isLoaded) {
                        if (cacheStatusTask != null) {
                            cacheStatusTask.cancel(true);
                        }
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute();
                        }
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast toast = Toast.makeText(Podcast37453.this, errorMessage, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else {
                final String url = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOfUrl(url);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this list, so another list's
            // playback never moves this seek bar.
            boolean match = isPlayingThisPlaylist();
            if (!match) {
                return;
            }
            if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
                intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The bar takes the track's length, and the updater follows the position while it plays.
                if (seekBar != null) {
                    // The previous update chain is removed before a new one is posted, so only one
                    // chain follows the position.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.post(progressUpdater);
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position extra moves the bar to 0.
                    int pos = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatTime(pos));
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
                // A non-null service error replaces the status text in the title view.
                String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new list is decided against the old list,
                // before the field is replaced.
                boolean matchesService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchesService = true;
                }
                // The modes are read from the old list before the swap and copied onto the new
                // one.
                repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                newPlaylist = Podcast37453_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded list gets the current repeat and shuffle modes, whatever modes it
                    // was saved with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is written back so the file holds the applied modes.
                    savePlaylist();
                    // A service with no list, or one on the same list, is given the new instance
                    // so both share it.
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing to load, the list is built through the manager instead.
                expandPlaylist();
            } else if ("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except for the save, which expandPlaylist already
                // asks the manager to do.
                boolean matchesService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchesService = true;
                }
                repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeDefault();
                shuffleMode = getShuffleMode();
                newPlaylist = Podcast37453_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The progress view is hidden even when no list arrived.
                hideRefreshProgress();
            } else if ("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev453956.app976468.Podcast37453.PlaylistManager.broadcast.ERROR".equals(action)) {
                String returnedStatus = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS");
                if (returnedStatus != null) {
                    // valueOf throws IllegalArgumentException for a name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(returnedStatus);
                    switch (status) {
                        // Only an expansion error needs the progress view hidden; the other
                        // statuses leave the screen as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reconciles each list item's cache record with the files on disk and with the player, off the
     * main thread. onPostExecute redraws the rows only when some record changed and the task was
     * not cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The service reference is read once, so onStop setting the field to null does not
            // change it partway through the loop.
            final AudioCacheService audioCacheService = Podcast37453.this.audioCacheService;
            CacheItem.CacheState followingState;
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                }
                return Boolean.valueOf(false);
            }
            // Keep flags stay set only while external storage is available and the file exists;
            // queued items are re-queued only while downloading is allowed.
            boolean autoCacheEnabled = StorageUtils.isExternalStorageAvailable();
            boolean autoDownloadEnabled = StorageUtils.canDownload();
            boolean modifiedStatus = false;
            // With an audio service, the full reconciliation runs; without one, only the keep-file
            // and DOWNLOADED checks run.
            if (audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentServiceItem;
                // When the service is not on this list, the current item is AudioItem.empty()
                // instead, and the later current-item step is skipped.
                if (isPlayingThisPlaylist) {
                    currentServiceItem = audioService.getCurrentItem();
                } else {
                    currentServiceItem = AudioItem.empty();
                }
                final int n = playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String audioUrl = item.url;
                        boolean isCurrentItem = item.isSameAs(currentServiceItem);
                        if (audioCacheService.containsFile(audioUrl)) {
                            CacheItem cacheItem = audioCacheService.getItem(audioUrl);
                            // A kept file that is gone, or on unavailable storage, loses its keep
                            // flag. A DOWNLOADED record without the flag gains it when the file
                            // exists and falls back to NONE otherwise.
                            if (cacheItem.keepFile) {
                                if (!(autoCacheEnabled && fileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setKeepFile(audioUrl, false);
                                    modifiedStatus = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCacheEnabled && fileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setKeepFile(audioUrl, true);
                                } else {
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                modifiedStatus = true;
                            }
                            CacheItem.CacheState itemState = cacheItem.state;
                            // A queued downloadable, non-live item is queued again when downloads
                            // are allowed. A PLAYING or STREAMING record on any item other than
                            // the service's current one becomes STOPPED.
                            if (autoDownloadEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    audioCacheService.queueDownload(item.url, false);
                                }
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                if (isPlayingThisPlaylist == false || !isCurrentItem) {
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    modifiedStatus = true;
                                }
                            }
                        }
                        // The service's current item takes its live state. For example, if a
                        // record left STREAMING belongs to item 2 while the service now plays item
                        // 4, item 2 becomes STOPPED and item 4 becomes PLAYING or STREAMING; a
                        // paused service marks its item PAUSED.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    followingState = CacheItem.CacheState.STREAMING;
                                } else {
                                    followingState = CacheItem.CacheState.PLAYING;
                                }
                                audioCacheService.setStatus(audioUrl, followingState);
                                modifiedStatus = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                modifiedStatus = true;
                            }
                        }
                    }
                }
                return Boolean.valueOf(modifiedStatus);
            } else {
                final int n = playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String audioUrl = item.url;
                        if (audioCacheService.containsFile(audioUrl)) {
                            CacheItem cacheItem = audioCacheService.getItem(audioUrl);
                            if (cacheItem.keepFile) {
                                if (!(autoCacheEnabled && fileExists(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setKeepFile(audioUrl, false);
                                    modifiedStatus = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoCacheEnabled && fileExists(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setKeepFile(audioUrl, true);
                                } else {
                                    audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                modifiedStatus = true;
                            }
                        }
                    }
                }
                return Boolean.valueOf(modifiedStatus);
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled or unchanged run leaves the rows alone.
            if (!isCancelled() && updated.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Plays one row: its index becomes the list's current index, and the service is given the list
     * and sent the play action with that index. Saved progress of 0 or more goes along as SEEK_TO
     * so playback resumes where it stopped.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read through the adapter; with no adapter or no item at that index nothing
        // is played, though the current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    int progress = audioCacheService.getProgress(audioItem.url);
                    if (progress >= 0) {
                        intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", progress);
                    }
                }
                this.startService(intent);
                // The title view reference is dropped so the next status update looks it up again.
                trackTitleView = null;
                // When the service reference exists but the binding has dropped, the play intent
                // is also used to bind again.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs an explicit user grant; earlier versions need
        // none.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action and track, then asks for confirmation. OK opens the system
     * write-settings screen for this app, and onActivityResult resumes the request; cancel or
     * dismiss clears the pending fields.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the Manage Write Settings system activity
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI selects which app's setting the system screen shows; it
                        // names this app's package as a literal.
                        intent.setData(Uri.parse("package:com.mivorio.dev453956.app976468"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order, each ending with a toast: external storage must be "mounted", a
        // list must exist, the index must be valid and the item must not be a live stream.
        boolean externalStorageWriteable = "mounted".equals(Environment.getExternalStorageState());
        if (!externalStorageWriteable) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem info = null;
                if (playlist.isValidIndex(trackIndex)) {
                    info = playlist.getItem(trackIndex);
                }
                if (info == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (info.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else {
                    boolean canSetRingtone = true;
                    // A null TelephonyManager leaves canSetRingtone true.
                    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        canSetRingtone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    }
                    // Only the ringtone type needs telephony. For example, where the phone type is
                    // PHONE_TYPE_NONE, a ringtone request shows unable_to_set_ringtone_on_wifi,
                    // while an alarm request on the same device goes on to the service.
                    boolean cannotSetRingtone = ringtoneType == RingtoneManager.TYPE_RINGTONE && !canSetRingtone;
                    if (cannotSetRingtone) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the list's folder and the ringtone
                        // type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_ITEM", info);
                        intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns the display name for the three RingtoneManager types that setAsRingtone is called
     * with.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

}
