/*
 * Shows one podcast's episode list and drives playback, download and sharing of its tracks through
 * two bound services: an audio player service and an audio cache service. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves state, unbinds the
 * services and unregisters the receivers. The playlist is either built directly from resource
 * arrays or, when it is expandable, loaded or expanded by the playlist manager service, which
 * broadcasts the result back. That playlist is handed to the player service in a way that keeps
 * the service's current track. After each connection or cache load, a background CacheSyncTask
 * brings the per-item cache states in line with the files on disk and the player, and background
 * metadata tasks fill the track-info dialog through showTrackInfo.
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

/**
 * Listens to its own player buttons and to the adapter's row clicks and row context-menu requests,
 * so one object holds the playlist, the service references and the UI state that all these paths
 * share.
 */
public class Podcast37472 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener
{
  // Context menu item groups
  private static final int CMG_RINGTONE = 1, CMG_NOTIFICATION = 2, CMG_ALARM = 3, CMG_SHARE = 4, CMG_DETAILS = 6;
  /**
   * A context-menu entry carries its action in the group id and the row position in the item id,
   * because onCreateItemContextMenu passes the position as the item id. onContextItemSelected
   * therefore switches on getGroupId() and reads the position from getItemId().
   */
  private static final int CMG_DOWNLOAD_AND_PLAY = 11, CMG_DOWNLOAD = 12, CMG_CANCEL_DOWNLOAD = 13, CMG_STREAM = 14, CMG_PLAY = 15;
  private static final int CMG_PAUSE = 16, CMG_STOP = 17, CMG_REWIND = 18, CMG_DELETE = 19;
  
  /**
   * Ids for the managed dialogs. Calling showDialog with DIALOG_FETCHING_TRACK_INFO is what starts
   * a metadata fetch, because onPrepareDialog launches the task for pendingTrackItem.
   */
  static final int DIALOG_TRACK_INFO = 2, DIALOG_FETCHING_TRACK_INFO = 3;
  
  /**
   * The values 1 to 3 serve both as runtime-permission request codes and as the value kept in
   * pendingRequestCode while a permission round trip is in progress. 50 is a separate code for the
   * system write-settings screen, so its result cannot be mistaken for a permission result.
   */
  private static final int RINGTONE_REQUEST_CODE = 1, NOTIFICATION_REQUEST_CODE = 2, ALARM_REQUEST_CODE = 3;
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
  
  /**
   * When false, the download and download-and-play entries are left out of the row context menu.
   */
  private static boolean showDownloadOption = true;
  /**
   * Shared by every instance. isParentReachable asks it whether the "material" parent activity can
   * be reached.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
  
  // Service communication
  private AudioService audioService;
  /**
   * Registered with the LocalBroadcastManager in onStart only while null, and set back to null in
   * onStop. Each start/stop pair therefore registers and unregisters each receiver once.
   */
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * onStart binds the cache service only while both flags are false. binding is set when the
   * request goes out, and bound is set by the connection callback. onStop clears both together.
   */
  private boolean audioCacheBound, audioCacheBinding;
  private AudioCacheService audioCache;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  
  /**
   * Only the newest sync task is kept here, and onStop cancels that one.
   */
  private Podcast37472.CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog and then read by onPrepareDialog to fill the sections and by
   * onSaveInstanceState to read the scroll offset.
   */
  private View infoDialogView;
  /**
   * Vertical scroll offset of the info dialog. It is saved in the bundle, reset to 0 for each new
   * result, and reapplied after layout in onPrepareDialog.
   */
  int infoScrollY;
  
  /**
   * Texts shown in the track-info dialog, and they survive recreation through the saved bundle.
   * fillTrackInfo sets artist, album and year to empty strings, so those three sections are hidden
   * unless a restored bundle supplies text for them.
   */
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  
  /**
   * The item whose details are being fetched. CMG_DETAILS sets it before showDialog, and
   * showTrackInfo or a failed asset open clears it. While it is non-null it is saved as a
   * parcelable, and onCreate treats a restored value as a fetch interrupted by a configuration
   * change.
   */
  AudioItem pendingTrackItem;
  /**
   * The running metadata task. The progress dialog's cancel listener and onDestroy cancel it, and
   * showTrackInfo drops the reference once a result arrives.
   */
  TrackInfoTask metadataTask;
  /**
   * Restored from and written back to the bundle under "LastBad7Html". isNewBadHtml compares a
   * stream URL against it.
   */
  volatile String lastBadHtml;
  
  /**
   * True when the track resource arrays describe a playlist that the playlist manager has to load
   * or expand. This flag decides between loading and building in onCreate, whether onStop saves,
   * whether onRestart reloads, and, through needRefreshAction, whether the refresh menu item
   * exists.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both the playlist and the player service are
   * available. onCreate resets it to false, and onServiceConnected and updateAdapter clear it once
   * they use it.
   */
  private boolean autoPlayPending;
  
  // State
  private boolean retainingInstance;
  
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * The refresh action item, or null before the menu is created or when the playlist cannot be
   * expanded.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when a spinner was asked for while the refresh item did not exist yet.
   * onCreateOptionsMenu then starts the spinner and the flag returns to false. It is saved as
   * "StartProgressWhenActionReady".
   */
  private boolean refreshSpinning;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
   * and survives recreation through the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should show content. Both ways of dismissing the dialog clear
   * it, and onPrepareDialog fills the views only while it is set.
   */
  boolean showingTrackInfo;
  
  // Content 
  private Playlist playlist;
  private PlaylistSource cachedItemsSource;
  
  private SeekBar seekBar;
  private TextView currentTimeView, trackTitleView;
  
  private int toolbarColor;
  private String statusText;
  
  /**
   * Analytics label id, resolved in onCreate when still -1. The share paths use its label as the
   * fallback text when there is nothing to describe.
   */
  int sourceId = -1;
  /**
   * The permission request code and the track position saved across a permission or settings round
   * trip. -1 in either field means nothing is pending, and each ending path resets both.
   */
  private int pendingRequestCode = -1, pendingRequestKind = -1;
  /**
   * Refreshed from the podcast preferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  
  private Toast toast = null;
  
  private int titleTextColor = -536870913;
  private int subtitleTextColor = -536870913;
  
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean showShareOption = true;
  private boolean showShareIcon = true;
  
  private boolean blinkState = false;
  /**
   * Created when the activity is constructed, so it posts to the main looper. showTrackInfo and
   * the error and basic-info fallbacks use it to reach the dialogs on the UI thread.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
   * onServiceConnected and updateAdapter first has both the playlist and the service plays it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;
  
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service object itself, so later calls go straight to
      // that in-process instance.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      hasPlayerControls();
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          // When the service already holds a non-empty copy of this same playlist, the activity
          // adopts the service's object so that its current index and playback state show in the
          // list. If the service holds some other playlist, it is left untouched.
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setAutoStart(isPlaylistActive());
            isPlaylistActive();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // When the service has no playlist or an empty one, it takes the activity's playlist.
          // Player type 2 is the value this activity uses in every intent it sends to the service.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoStart(isPlaylistActive());
        }
        isPlaylistActive();
        startCacheSync();
        // An explicit track from the launching intent takes priority over the generic autoplay of
        // track 0. Both flags are cleared so that updateAdapter cannot start playback a second
        // time.
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Rebuilds the menu so onPrepareOptionsMenu can recompute whether "go to current track" is
      // visible now that the service is known.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      audioCacheBound = true;
      // Selects the shared cache file and merges this activity's own cache file into it. onStart
      // repeats the same pair when the service is already bound.
      audioCache.setCurrentFile("audio_cache.dat");
      audioCache.mergeAndLoad("Podcast37472_cache.dat");
      isPlaylistActive();
      // Allows auto-start only when the player service is already playing this activity's
      // playlist.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        audioService.setAutoStart(true);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylistSource(audioCache);
      // The cache service is now available, so cache states are synced again.
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // The adapter's source is cleared so that rows no longer query a service that has gone away.
      audioCacheBound = false;
      cachedItemsSource = null;
      isPlaylistActive();
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylistSource(null);
    }
  };
  
  // Toggles the current time display on and off
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // Each tick shows the time view if blinkState is set and hides it otherwise, then flips
        // the flag. Successive ticks therefore alternate between visible and invisible.
        int visibility = blinkState ? View.VISIBLE : View.INVISIBLE;
        currentTimeView.setVisibility(visibility);
        blinkState = !blinkState;
      }
    }
  });
  
  /**
   * Copies the player position into the seek bar and time label, then posts itself again after one
   * second. It reposts only while the service reports playing, so after a pause or stop the chain
   * ends by itself. STATE_CHANGED starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int pos = audioService.getPosition();
          // The service reports -1 when it has no position, and the label then shows "0:00"
          // instead of a formatted time.
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTime(formatTime(pos));
          }
          else
          {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }
        hasPlayerControls();
      }
    }
  };
  
  /**
   * Builds a PendingIntent that tells AudioService to play the given position of this playlist.
   * The intent carries the playlist id, the manager's action prefix, an optional title, and a
   * nested PendingIntent that asks the playlist manager to load the saved JSON playlist.
   * CMG_DOWNLOAD_AND_PLAY passes the result to the cache service as its autoplay intent.
   */
  static PendingIntent buildPlayIntent(Context context, Playlist plist, int position, String title, int intentId)
  {
    Intent playIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", position);
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
    if (plist != null)
      playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", plist.id);
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX", Podcast37472_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty())
      playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", title);
    Intent manageIntent = Podcast37472_PlaylistManager.createLoadIntent(context, "Podcast37472_playlist.json");
    // PendingIntents whose intents match and that share a request code are reused with their old
    // extras when flags are 0. A fresh code from RequestCodes.next() keeps each load intent
    // separate.
    PendingIntent refreshListIntent = PendingIntent.getService(context, RequestCodes.next(), manageIntent, 0);
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", refreshListIntent);
    // The caller supplies a distinct intentId for the same reason, so that the track-index extras
    // of two pending plays cannot overwrite each other.
    return PendingIntent.getService(context, intentId, playIntent, 0);
  }
  
  /**
   * Builds the share text for an item: the title, then any artist, album and date in parentheses,
   * then the URL, all passed through the listening_to format. Example: title "T", artist "A",
   * album "B" and no date give "T (A, B) " followed by the URL. An item without a title yields
   * just its URL. A null item yields an empty argument.
   */
  private String describeItem(AudioItem item)
  {
    String description = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        if (hasArtist || hasAlbum || hasDate)
        {
          title += " (";
          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
              title += ", " + album;
            if (hasDate)
            {
              Date d = DateParser.parse(date);
              // DateParser turns the item's date string into a Date, which is then shown as a date
              // with an abbreviated month. When the date is the only extra, it follows "("
              // directly with no leading comma.
              title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasDate)
            {
              Date d = DateParser.parse(date);
              title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          }
          else if (hasDate)
          {
            Date d = DateParser.parse(date);
            title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
          }
          title += ")";
        }
        if (title.length() > 0)
          description = title + " ";
        description += item.url;
      }
      else
      {
        String uri = item.url;
        if (uri != null && uri.length() > 0)
          description = item.url;
      }
    }
    return getString(R.string.listening_to, description);
  }
  
  /**
   * Remembers the code and position first, because the asynchronous paths (the rationale dialog
   * and the system permission prompt) finish in other methods that read the stored values. When
   * the permission is already held, the ringtone work runs at once and the pending values are
   * cleared.
   */
  private void requestStoragePermission(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestKind = position;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When the system asks for a rationale, the request is made only after the user confirms the
      // dialog. Cancelling or pressing Cancel drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              // Uses the stored code, so the result routes to the matching branch of
              // onRequestPermissionsResult, which reads pendingRequestKind as the track position.
              ActivityCompat.requestPermissions(Podcast37472.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Podcast37472.this.pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              Podcast37472.this.pendingRequestCode = -1;
              Podcast37472.this.pendingRequestKind = -1;
              break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Podcast37472.this.pendingRequestCode = -1;
            Podcast37472.this.pendingRequestKind = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    
    // Maps each request code to its RingtoneManager type. Any other code does nothing except clear
    // the pending values.
    switch (requestCode)
    {
    case RINGTONE_REQUEST_CODE:
      setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case NOTIFICATION_REQUEST_CODE:
      setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case ALARM_REQUEST_CODE:
      setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestKind = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, with maxAge in
   * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the second leads to refreshPlaylist rebuilding the list from resources.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.LOAD", null, this, Podcast37472_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37472_playlist.json");
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  
  /**
   * Delivers fetched metadata for display. The task and pending item are cleared first, so a later
   * save does not store a finished fetch, and a rotation does not restart it. The dialog work
   * itself is posted to the main thread.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats)
  {
    this.metadataTask = null;
    this.pendingTrackItem = null;
    if (mainHandler != null)
    {
      mainHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog, rather than a plain dismiss, discards the managed progress dialog so
          // that the next showDialog builds it again and its cancel listener is fresh.
          removeDialog(DIALOG_FETCHING_TRACK_INFO);
          fillTrackInfo(item, stats);
          // A new result always starts scrolled to the top. Only a saved bundle restores an
          // earlier offset.
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.url);
        }
      });
    }
  }
  
  /**
   * Applies a repeat mode to the service and the local playlist, and stores its enum name under
   * REPEAT_MODE in the named preferences file. A non-empty prompt is shown in one reused Toast, so
   * repeated taps update a single toast instead of queueing several.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String prompt)
  {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        // commit() writes synchronously, so the stored mode is on disk before the method returns.
        editor.commit();
      }
    }
    if (prompt != null && prompt.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(prompt);
        toast.show();
      }
    }
  }
  
  /**
   * Turns an item and optional listener statistics into the dialog texts. item must be non-null.
   * Statistics other than the ListenerStats.empty() instance (compared by identity) add the
   * current song title below the item title after a blank line, and produce a block of five lines:
   * online or offline status, current and unique listeners, peak, maximum and bitrate.
   */
  private void fillTrackInfo(AudioItem item, ListenerStats stats)
  {
    String shoutcastText;
    if (stats != null && stats != ListenerStats.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
      // A non-zero serverStatus selects the "online" text, and 0 selects "offline".
      shoutcastText = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
          + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + lineSeparator
          + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + lineSeparator
          + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + lineSeparator
          + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * The same listener handles both OK and Cancel, so callers tell the two apart by the which
   * argument. Dismissing the dialog by other means calls cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  // Fixed feature flags of this activity
  private static boolean hasPlayerControls()
  {
    return false;
  }
  
  private static boolean showsNowPlayingText()
  {
    return false;
  }
  
  private static boolean autoPlaysOnLoad()
  {
    return false;
  }
  
  /**
   * Always true, so every setAutoStart(isPlaylistActive()) passes true.
   */
  private static boolean isPlaylistActive()
  {
    return true;
  }
  
  private static Playlist.RepeatMode defaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }
  
  /**
   * Returns false for a missing service or an empty file name. Otherwise it checks that the
   * service's resolved path for that name exists on disk.
   */
  private static boolean cacheFileExists(AudioCacheService audioCache, String fileName)
  {
    return audioCache != null && fileName != null && fileName.length() > 0 && new File(audioCache.getFilePath(fileName)).exists();
  }
  
  /**
   * True for a non-null URL that differs from lastBadHtml, including when lastBadHtml is null.
   */
  private boolean isNewBadHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }
  
  static String formatTime(int position)
  {
    return TimeFormatter.formatTime(position);
  }
  
  /**
   * Stores the pending request and asks the user to open the system write-settings screen for this
   * package. The screen's result comes back to onActivityResult, which continues with the
   * storage-permission step using the stored code and position.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestKind = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.dev453956.app976468"));
          Podcast37472.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
          break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Podcast37472.this.pendingRequestCode = -1;
          Podcast37472.this.pendingRequestKind = -1;
          break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Podcast37472.this.pendingRequestCode = -1;
        Podcast37472.this.pendingRequestKind = -1;
      }
    });
  }
  
  // Hands the new playlist to the audio service, keeping the service's current track
  private void setPlaylistState(Playlist newPlaylist)
  {
    // Does nothing unless both the service and the new playlist exist.
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist is the same object state as the current one, the index
        // search is skipped and only the playback state is copied.
        if (!servicePlaylist.isEqual(playlist))
        {
          // A service playing an unrelated playlist is left alone: the method returns before
          // setPlaylist, so that playback is not replaced.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // The service's stored index is used only while it points at the item the service reports
          // as current in the new list. Otherwise the item is located again.
          if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem item = audioService.getCurrentItem();
            if (item != null)
            {
              // Example: the service's index is 3, but a new episode was added at the top of the
              // new list. Index 3 then holds a different item, so the search by item finds it at
              // 4. If equality does not find it, a URL match is tried.
              index = newPlaylist.indexOf(item);
              if (index == -1)
                index = newPlaylist.indexOfUrl(item.url);
            }
            else
              index = -1;
          }
          // An index that is still -1 or out of range leaves the new playlist's own current index
          // as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copying the service's playback state lets the row menus and list show play, pause or
        // stop correctly. onCreateItemContextMenu reads this field.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }
  
  /**
   * Keeps the text in statusText for the saved bundle, and finds the view lazily because onStop
   * and playTrackAt drop the cached reference.
   */
  private void setStatusText(String statusText)
  {
    this.statusText = statusText;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(statusText);
  }
  
  /**
   * Plays a row: it sets the current index, takes the item from the adapter, hands the playlist to
   * the service with auto-start, and starts the service with the index. If the cache has saved
   * progress of 0 or more for the URL, that is sent as SEEK_TO so playback resumes there. Nothing
   * happens when there is no adapter or no service. recyclerView must be set.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item;
    if (adapter != null)
      item = adapter.getItem(position);
    else
      item = null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoStart(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", position);
      if (audioCache != null)
      {
        int progress = audioCache.getProgress(item.url);
        if (progress >= 0)
          playIntent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", progress);
      }
      startService(playIntent);
      // Forces setStatusText to look the title view up again.
      trackTitleView = null;
      // Binding here makes serviceConnection run when the activity was not yet bound, so the local
      // service reference gets set.
      if (!audioServiceBound)
      {
        audioServiceBinding = true;
        bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }
  
  /**
   * Checks, in order, that external storage is mounted, that a playlist exists, that the index
   * names an item, that the item is not a live stream, and, for ringtones only, that the device
   * has a phone. Each failure shows its own toast. When all pass, SetRingtoneService gets the
   * item, the playlist folder and the type.
   */
  private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      if (playlist != null)
      {
        AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (track != null)
        {
          if (track.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          // A missing TelephonyManager counts as having a phone, so only a reported
          // PHONE_TYPE_NONE blocks the ringtone case.
          boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
          setRingtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_ITEM", track);
          setRingtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setRingtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(setRingtoneIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Accepts only the three RingtoneManager types used in this activity, and throws
   * IllegalArgumentException for any other value.
   */
  private String getSoundTypeName(int type)
  {
    String name;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE:
      name = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      name = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      name = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return name;
  }
  
  private static String analyticsEventName()
  {
    // Evaluates to "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }
  
  /**
   * Rebuilds the playlist from the bundled resource arrays. It stores an empty template playlist
   * (same path, manual save, sequential shuffle, repeat off, episode detail class) as the
   * manager's current playlist, then asks the manager to expand it and save it to the JSON file.
   * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void refreshPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37472_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = "Podcast37472/podcast_playlist_976468_453956_37472";
    builder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
    builder.shuffleMode = currentShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37472_Episode";
    // The template has to be stored before the EXPAND intent is sent, because the manager takes
    // its playlist from this static slot.
    Podcast37472_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37472_track_files);
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37472_track_titles);
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37472_track_descriptions);
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37472_track_types);
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37472_playlist.json");
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshSpinner();
  }
  
  /**
   * Creates the adapter once and later only swaps in the playlist and cache source, scrolls back
   * to the saved row, and then handles any pending autoplay. Returns early when the view is
   * missing.
   */
  private void updateAdapter()
  {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache, R.layout.podcast_list_row_podcast37472));
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCache != null)
          adapter.setPlaylistSource(audioCache);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      // listIndex is written by savePlaylistState, and it defaults to the first row on a first
      // launch.
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads as isStopped() || (isPaused() && !matches).
        // Example: autoPlayTrack is 2 and the service is paused on this same playlist. Nothing
        // plays, so the user's pause is kept, and the request is still dropped.
        if (audioService.isStopped() || audioService.isPaused() && !matches)
          playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
      }
      else
      {
        // A return here keeps autoPlayPending unchanged, so it can still fire later from
        // onServiceConnected.
        if (!autoPlayPending)
          return;
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matches)
          playTrackAt(0);
      }
      autoPlayPending = false;
    }
  }
  
  private Playlist.ShuffleMode currentShuffleMode()
  {
    // The local starts as SEQUENTIAL, and the method returns that value.
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }
  
  /**
   * The first fully visible row is saved, or 0 when none is fully visible, and updateAdapter
   * scrolls back to it. playlist.state must not be null, since name() is called on it.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null)
    {
      // -1 means no row is fully visible, and it is stored as 0.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  private void setCurrentTime(String time)
  {
    // Looked up lazily and cached. The reference lasts for the life of the activity.
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }
  
  /**
   * The gate that the prev and next buttons and AudioServiceReceiver use: true only when the
   * service holds this same playlist.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  private boolean canWriteSettings()
  {
    // WRITE_SETTINGS became a user-granted setting in API 23. Earlier versions grant it at install
    // time, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }
  
  /**
   * Shows the indeterminate progress layout in place of the refresh icon. If the menu item does
   * not exist yet, it records the request in refreshSpinning instead, and onCreateOptionsMenu
   * calls this method again once the item exists, which clears the flag.
   */
  private void startRefreshSpinner()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      pending = false;
    }
    else
      pending = true;
    refreshSpinning = pending;
  }
  
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    refreshSpinning = false;
  }
  
  private void startCacheSync()
  {
    // Each call starts a new task on AsyncTask's default executor. Calls come from both service
    // connections and from the cache LOADED broadcast.
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null)
      cacheSyncTask.execute();
  }
  
  /**
   * Hands the playlist to the manager through its static current-playlist slot and then asks it to
   * save to the JSON file. The slot is set before the service starts so the manager saves this
   * playlist.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.action.SAVE", null, this, Podcast37472_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37472_playlist.json");
    Podcast37472_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * Opens the episode detail screen for the tapped row. The playlist goes through the manager's
   * static slot, and the intent is passed to the interstitial-ad step through
   * AdInterstitialAction. Negative positions are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    Intent intent = new Intent(this, Podcast37472_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast37472_PlaylistManager.setCurrentPlaylist(playlist);
    AdLoader.showInterstitial(this, new AdInterstitialAction(this, intent));
  }
  
  /**
   * Fills a row's context menu. Downloadable remote items that are not cached get download, stream
   * and transport entries that depend on their cache state. Local, cached or non-downloadable
   * items get play, pause, stop, rewind and delete entries that depend on the playback state.
   * Without a bound cache service only share and details appear. Invalid positions get an empty
   * menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      
      if (this.audioCache != null)
      {
        if (item != null && item.isDownloadable() && ! item.isLocalFile() && ! this.audioCache.isCached(item.url))
        {
          if (Podcast37472.showDownloadOption)
          {
            CacheItem.CacheState status;
            // Offers downloading only while the item is not queued, downloading, downloaded or
            // playing. "Download and play" is also hidden while the item is streaming.
            boolean mightDownload = this.audioCache != null
                && (status = this.audioCache.getStatus(item.url)) != CacheItem.CacheState.QUEUED
                && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED
                && status != CacheItem.CacheState.PLAYING;
            if (mightDownload)
            {
              if (this.audioCache.getStatus(item.url) != CacheItem.CacheState.STREAMING)
                menu.add(CMG_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
              menu.add(CMG_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
          }
          
          if (this.audioCache != null && this.audioCache.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING)
            menu.add(CMG_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);

          CacheItem.CacheState streamStatus;
          // The stream entry is hidden while the item is already streaming, downloading,
          // downloaded or playing.
          boolean mightStream = this.audioCache != null
              && (streamStatus = this.audioCache.getStatus(item.url)) != CacheItem.CacheState.STREAMING
              && streamStatus != CacheItem.CacheState.DOWNLOADING
              && streamStatus != CacheItem.CacheState.DOWNLOADED
              && streamStatus != CacheItem.CacheState.PLAYING;
          if (mightStream)
            menu.add(CMG_STREAM, position, 0, R.string.audio_context_menu_stream);
          
          // playingItem means the service holds this playlist and this row is its current one.
          // Pause needs active playback, and stop needs playback or a pause.
          boolean playingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
          if (playingItem && this.audioService.isPlaying())
            menu.add(CMG_PAUSE, position, 0, R.string.audio_context_menu_pause);
          if (playingItem && (this.audioService.isPlaying() || this.audioService.isPaused()))
          {
            menu.add(CMG_STOP, position, 0, R.string.audio_context_menu_stop);
            // Rewind is offered on the current row only once its position is past 0. Other rows
            // get rewind when the cache has saved progress above 0 for them.
            if (this.audioService != null && this.audioService.getPosition() > 0)
              menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.audioCache.getProgress(item.url) > 0)
            menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);
        }
        else
        {
          boolean playingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
          // playlist.state is the copy that setPlaylistState takes from the service. Play is
          // hidden only for the current row while it is Playing.
          AudioService.PlaybackState playbackState = playlist.state;
          if (! playingItem || playbackState != AudioService.PlaybackState.Playing)
            menu.add(CMG_PLAY, position, 0, R.string.audio_context_menu_play);
          if (playingItem)
          {
            if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
              menu.add(CMG_PAUSE, position, 0, R.string.audio_context_menu_pause);
            if (playbackState != AudioService.PlaybackState.Stopped)
              menu.add(CMG_STOP, position, 0, R.string.audio_context_menu_stop);
            if (this.audioService != null && this.audioService.getPosition() > 0)
              menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
          else if (this.audioCache.getProgress(item.url) > 0)
            menu.add(CMG_REWIND, position, 0, R.string.audio_context_menu_rewind);

          // Delete is offered only when the cache actually holds the file.
          if (item != null && this.audioCache.isCached(item.url))
            menu.add(CMG_DELETE, position, 0, R.string.audio_context_menu_delete);
        }
      }
          
      // Share and details are added for every valid row, even when the cache service is not bound.
      if (showShareOption)
        menu.add(CMG_SHARE, position, 0, R.string.audio_context_menu_share);
      menu.add(CMG_DETAILS, position, 0, R.string.audio_context_menu_track_info);
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast37472_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  { 
    // On return from the write-settings screen, a grant moves on to the storage-permission step
    // using the saved code and position. Without a grant the pending request is dropped. super is
    // called in both cases.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if (this.pendingRequestCode != -1 && this.pendingRequestKind != -1)
          requestStoragePermission(this.pendingRequestCode, this.pendingRequestKind);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestKind = -1;
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View v)
  {
    if (v != null)
    {
      switch (v.getId())
      {
      // Starts the service at the playlist's current index, or 0 without a playlist, after handing
      // it this playlist.
      case R.id.play:
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
        
      case R.id.pause:
        if (audioService != null)
        {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
        
      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
        
      case R.id.prev:
        // When the service plays this playlist, prev is sent to it. Otherwise only the local
        // current index moves, and the list is redrawn to show the new current row.
        if (isPlayingThisPlaylist())
        {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
        
      case R.id.next:
        if (isPlayingThisPlaylist())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
        
      case R.id.indicator_shuffle:
      {
        Playlist.ShuffleMode mode = currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        String prompt = getString(mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
      }
      break;
      
      case R.id.indicator_repeat:
      {
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        // Without a playlist the cycle starts from OFF.
        switch (repeatMode)
        {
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
      break;
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id holds the row position, as set in onCreateItemContextMenu.
    int position = item.getItemId();
    if (position != -1)
    {
      int group = item.getGroupId();
      switch (group)
      {
        case CMG_RINGTONE:
          // Setting a sound needs two grants, in order: write-settings first (sent to the system
          // screen when missing), then storage. Each path resumes through the stored pending code
          // and position.
          if (ringtoneAllowed)
          {
            if (canWriteSettings())
              requestStoragePermission(RINGTONE_REQUEST_CODE, position);
            else
              requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
            return true;
          }
          break;
          
        case CMG_NOTIFICATION:
          if (notificationAllowed)
          {
            if (canWriteSettings())
              requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
            else
              requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
            return true;
          }
          break;
          
        case CMG_ALARM:
          if (alarmAllowed)
          {
            if (canWriteSettings())
              requestStoragePermission(ALARM_REQUEST_CODE, position);
            else
              requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
            return true;
          }
          break;
          
        case CMG_SHARE:
          if (showShareOption)
          {
            Intent shareIntent = null;
            
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null)
              {
                String title = describeItem(audioItem);
                // Falls back to the app's analytics label when the description is empty.
                if (title.length() == 0)
                  title = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, sourceId));
                    
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
          
        case CMG_DETAILS:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              audioItem.type.isLiveStream();
              // showDialog calls onPrepareDialog, which starts the fetch for pendingTrackItem and
              // shows progress until showTrackInfo replaces it.
              pendingTrackItem = audioItem;
              showDialog(DIALOG_FETCHING_TRACK_INFO);
            }
          }
          break;
          
        case CMG_DOWNLOAD_AND_PLAY:
        {
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              // A fresh code per download keeps the PendingIntent of one track from reusing
              // another's extras.
              int intentId = RequestCodes.next();
              PendingIntent playIntent = buildPlayIntent(this, playlist, position, audioItem.title, intentId);
                  
              if (playIntent != null)
              {
                // A bound service is called directly. Otherwise an explicit DOWNLOAD intent starts
                // the cache service with the URL and the autoplay intent.
                if (audioCache != null)
                  audioCache.startDownload(audioItem.url, false, true, playIntent);
                else
                {
                  Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
                  serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", playIntent);
                  startService(serviceIntent);
                }
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
                  
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
            
        case CMG_DOWNLOAD:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              if (audioCache != null)
                audioCache.queueDownload(audioItem.url, false);
              else
              {
                Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
                serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                startService(serviceIntent);
              }
              return true;
            }
          }
          break;
            
        case CMG_CANCEL_DOWNLOAD:
          if (playlist != null && audioCache != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              audioCache.cancelDownload(audioItem.url);
              return true;
            }
          }
          break;
            
        case CMG_STREAM:
        case CMG_PLAY:
          // Stream and play take the same path. playTrackAt also adds any saved resume position.
          playTrackAt(position);
          analyticsEventName();
          getActivityTitleForAnalytics();
          return true;
            
        case CMG_PAUSE:
          // Pause and stop act only on the row that the service is currently playing from this
          // playlist. For any other row the branch breaks, and the method still returns true.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
          {
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
          }
          break;
            
        case CMG_STOP:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
          {
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
          }
          break;
        
        case CMG_REWIND:
          if (audioService != null && playlist != null)
          {
            boolean updateList = false;
        
            // For the current row the player seeks to 0 and the saved progress is reset. For other
            // rows only the saved progress is reset, so the next playTrackAt sends SEEK_TO 0.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
            {
              audioService.playerType = 2;
              audioService.setAutoStart(true);
              audioService.seekTo(0);
            
              if (this.audioCache != null)
                this.audioCache.setProgress(playlist.getUrl(position), 0);

              updateList = true;
            }
            else if (this.audioCache != null)
            {
              this.audioCache.setProgress(playlist.getUrl(position), 0);
              updateList = true;
            }
        
            if (updateList)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          break;
             
        case CMG_DELETE:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              if (this.audioCache != null)
                this.audioCache.deleteCache(audioItem.url);
              else
              {
                // Without a bound cache service, deletion goes through a DELETE intent. The
                // service's DELETED broadcast then shows a toast when the URL belongs to this
                // playlist.
                Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
                startService(serviceIntent);
              }
              return true;
            }
          }
          break;
          
        default:
          return super.onContextItemSelected(item);
      }
      // Every recognised group ends up returning true, even when its checks failed and nothing was
      // done.
      return true;
    }
    
    return super.onContextItemSelected(item);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Podcast37472_activity_title);
    
    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (sourceId == -1)
      sourceId = AnalyticsHelper.getLabelId(this);
    
    boolean configurationChange = false;
    if (savedInstanceState != null)
    {
      // The restored fields must use the same keys that onSaveInstanceState writes. A restored
      // pending item marks a fetch that was cut off by recreation.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      configurationChange = pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);
      
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // Track index requested by the launching intent, or -1. It is played once the service and
      // playlist are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); 
      intent.getBooleanExtra("fromNotification", false);
    }
    
    this.autoPlayPending = false;
    
    // When the manager is not already busy, an expandable playlist is loaded from its saved JSON,
    // and any other playlist is built from the resource arrays and shown right away. When the
    // manager is busy, the activity waits for its broadcast, since the receivers are registered in
    // onStart.
    if (! Podcast37472_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37472_track_types, R.array.Podcast37472_track_files);
        
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 1000 * 60 * 60 * 24 = 86,400,000 ms. A max age of 0 is passed when a dialog or fetch is
        // being restored.
        loadPlaylist(showingTrackInfo || configurationChange ? 0 : 1000 * 60 * 60 * 24);    // 24 hour max age
      }
      else
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Podcast37472/podcast_playlist_976468_453956_37472";
        Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Podcast37472_track_files, R.array.Podcast37472_track_titles, R.array.Podcast37472_track_descriptions, R.array.Podcast37472_track_types);
        resourceBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37472_Episode";
        playlist = resourceBuilder.build();
        updateAdapter();
      }
    }
    else
    {
      // On a fresh start the expandable flag is computed here, while after recreation it comes
      // from the bundle.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37472_track_types, R.array.Podcast37472_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      // Shows the spinner while an expansion started earlier is still running.
      if (Podcast37472_PlaylistManager.isExpanding(this))
        startRefreshSpinner();
    }
    
    // The hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      // The inflated view is kept so onPrepareDialog can fill it each time the dialog is shown.
      infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
      
    case DIALOG_FETCHING_TRACK_INFO:
    {
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the running task and removes the dialog so it is rebuilt next time.
      // Nothing happens if no task is held.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (metadataTask != null)
          {
            metadataTask.cancel(true);
            metadataTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_FETCHING_TRACK_INFO);
          }
        }
      });
      return progressDialog;
    }
      
    default:
      return super.onCreateDialog(id);
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // The share item is forced onto the action bar with its icon. Otherwise it is removed from the
    // menu.
    if (showShareIcon)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    
    // The refresh item is kept only for expandable playlists. A spinner requested earlier is
    // started now that the item exists.
    if (needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshSpinning)
        startRefreshSpinner();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onDestroy()
  {
    // Cancels any running metadata fetch so it cannot deliver into a destroyed activity.
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean consumed = true;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
    {
      boolean opened = false;
      if (playlist != null && audioService != null)
      {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = playlist.getCurrentIndex();
        // Same rule as onPrepareOptionsMenu: the service must hold this playlist and an index must
        // be set.
        if (matches && trackIndex != -1)
        {
          Intent intent = new Intent(this, Podcast37472_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", trackIndex);
          Podcast37472_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          opened = true;
        }
      }
      if (!opened)
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    break;
    
    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      break;
      
    case R.id.refresh:
      // Saves the scroll position first, so updateAdapter can restore it after the expanded list
      // arrives.
      savePlaylistState();
      refreshPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();
      break;
      
    case R.id.repeat_mode_all:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        consumed = false;
      break;
      
    case R.id.repeat_mode_off:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        consumed = false;
      break;
      
    case R.id.repeat_mode_single:
      if (playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        consumed = false;
      break;
      
    case R.id.share:
    {
      String title = "";
      // While the service is active, the text is its now-playing line (unless that equals the
      // no_track string) followed by the current item's URL. Otherwise it describes the playlist's
      // current item. The fallback is the analytics label.
      if (audioService != null && audioService.isActive())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          title = getString(R.string.listening_to, nowPlaying);
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (title.length() > 0)
            title = title + " ";
          title = title + currentItem.url;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
        title = describeItem(playlist.getCurrentItem());
      
      String shareText = title.length() == 0 ? getString(R.string.listening_to, AnalyticsHelper.getLabel(this, sourceId)) : title;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
    }
    break;
    
    case R.id.shuffle_mode_off:
    {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
      consumed = false;
    }
    break;
    
    case R.id.shuffle_mode_on:
    {
      Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
      consumed = false;
    }
    break;
    
    case R.id.stop:
      if (this.audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
      
    default:
      consumed = false;
      break;
    }
    
    // Items that are not handled go to the superclass, and its answer is returned.
    if (!consumed)
    {
      if (super.onOptionsItemSelected(item))
        return true;
      return false;
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // Saves the scroll row, playback state and current track each time the activity leaves the
    // foreground.
    savePlaylistState();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
    case DIALOG_TRACK_INFO:
      // Each of the five sections (artist, album, year, stream statistics, description) shows its
      // heading, divider and text only when its text is non-empty. Otherwise all three views are
      // GONE. A missing title shows the track_has_no_title string instead.
      if (showingTrackInfo && infoDialogView != null)
      {
        TextView tv = (TextView) infoDialogView.findViewById(R.id.title_text);
        if (tv != null)
          tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        
        View labelView = infoDialogView.findViewById(R.id.artist_heading);
        View lineView = infoDialogView.findViewById(R.id.artist_line);
        TextView tvText = (TextView) infoDialogView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tvText != null)
          {
            tvText.setText(trackInfoArtist);
            tvText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tvText != null)
            tvText.setVisibility(View.GONE);
        }
        
        labelView = infoDialogView.findViewById(R.id.album_heading);
        lineView = infoDialogView.findViewById(R.id.album_line);
        tvText = (TextView) infoDialogView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tvText != null)
          {
            tvText.setText(trackInfoAlbum);
            tvText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tvText != null)
            tvText.setVisibility(View.GONE);
        }
        
        labelView = infoDialogView.findViewById(R.id.year_heading);
        lineView = infoDialogView.findViewById(R.id.year_line);
        tvText = (TextView) infoDialogView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tvText != null)
          {
            tvText.setText(trackInfoYear);
            tvText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tvText != null)
            tvText.setVisibility(View.GONE);
        }
        
        labelView = infoDialogView.findViewById(R.id.shoutcast_heading);
        lineView = infoDialogView.findViewById(R.id.shoutcast_line);
        tvText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tvText != null)
          {
            tvText.setText(trackInfoShoutcast);
            tvText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tvText != null)
            tvText.setVisibility(View.GONE);
        }
        
        labelView = infoDialogView.findViewById(R.id.description_heading);
        lineView = infoDialogView.findViewById(R.id.description_line);
        tvText = (TextView) infoDialogView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (labelView != null)
            labelView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (tvText != null)
          {
            tvText.setText(trackInfoDescription);
            tvText.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
              // The scroll is posted so it runs after the new text is laid out. Scrolling earlier
              // could be clamped to the old content height.
              scroll.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scroll.scrollTo(0, infoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (labelView != null)
            labelView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (tvText != null)
            tvText.setVisibility(View.GONE);
        }
      }
      break;
      
    case DIALOG_FETCHING_TRACK_INFO:
    {
      final AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        // Live streams query the remote server for listener statistics. Assets are read from the
        // APK through a file descriptor. Other items are fetched over HTTP. Each task reports
        // through a listener that leads to showTrackInfo.
        if (item.type.isLiveStream())
        {
          // A stream whose URI equals lastBadHtml is not fetched again; its info is shown with
          // ListenerStats.empty().
          if (isNewBadHtml(item.url))
          {
            this.pendingTrackItem = item;
            RemoteInfoTask.DownloadListener listener = new Podcast37472_StatsListener(this, item);
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            metadataTask = remoteTask;
            remoteTask.execute(new String[] { item.url });
          }
          else
            showTrackInfo(item, ListenerStats.empty());
        }
        else
        {
          this.pendingTrackItem = item;
          TrackInfoCallback listener = new Podcast37472_TrackInfoListener(this, item);
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            this.metadataTask = assetTask;
            try
            {
              String audioUri = item.url;
              String dir = this.playlist.folder;
              // Example: folder "audio" and URL "ep1.mp3" open "audio/ep1.mp3". A null or empty
              // folder opens the URL as an asset path directly.
              String path = dir != null && !"".equals(dir) ? dir + "/" + audioUri : audioUri;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the fetch is dropped and basic info for the item is
              // posted instead.
              e.printStackTrace();
              this.metadataTask = null;
              this.pendingTrackItem = null;
              if (mainHandler != null)
              {
                mainHandler.post(new Podcast37472_BasicTrackInfo(this, item));
              }
            }
          }
          else
          {
            HttpInfoTask httpTask = new HttpInfoTask(listener);
            this.metadataTask = httpTask;
            httpTask.execute(new String[] { item.url });
          }
        }
      }
      else if (mainHandler != null)
      {
        // A prepare with no pending item posts the error display.
        mainHandler.post(new Podcast37472_TrackInfoError(this));
      }
    }
    break;
    
    default:
      break;
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // "Go to current track" is visible only when the service holds this playlist and it has a
    // current index.
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null)
    {
      Playlist p = this.playlist;
      boolean visible = false;
      if (p != null && audioService != null)
      {
        boolean matches = this.playlist.isSamePlaylist(audioService.getPlaylist());
        int trackIndex = this.playlist.getCurrentIndex();
        if (matches && trackIndex != -1)
          visible = true;
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case RINGTONE_REQUEST_CODE:
      // A grant carries out the stored position with the matching sound type. A denial does
      // nothing. The pending values are cleared for every outcome.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtoneOrSound(this.pendingRequestKind, RingtoneManager.TYPE_RINGTONE);
      break;
    case NOTIFICATION_REQUEST_CODE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtoneOrSound(this.pendingRequestKind, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case ALARM_REQUEST_CODE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setAsRingtoneOrSound(this.pendingRequestKind, RingtoneManager.TYPE_ALARM);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingRequestKind = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists are reloaded on restart. An EXPANDED status leads to a new
    // expansion, and a SAVED status reloads the JSON with a 24-hour max age.
    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast37472_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        refreshPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(1000 * 60 * 60 * 24);
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept across a configuration change. onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null)
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it shows info. Otherwise the last
    // known infoScrollY is left out of the bundle.
    if (showingTrackInfo && infoDialogView != null)
    {
      View scrollView = infoDialogView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    // The player bar's seek bar; onStop lets it go.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    streamType = PodcastPreferences.getDefaultPlayMode(this);
    
    // Binds only when neither bound nor mid-bind, so repeated starts do not stack connections. The
    // START action with player type 2 prepares the service for this activity.
    if (!this.audioServiceBound && !this.audioServiceBinding)
    {
      this.audioServiceBinding = true;
      Intent playIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, this, AudioService.class);
      playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
      bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (!this.audioCacheBound && !this.audioCacheBinding)
    {
      this.audioCacheBinding = true;
      Intent cacheIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      // The cache service is started as well as bound, so it keeps running after onStop unbinds
      // it.
      startService(cacheIntent);
      bindService(cacheIntent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (this.audioCacheBound && this.audioCache != null)
    {
      audioCache.setCurrentFile("audio_cache.dat");
      audioCache.mergeAndLoad("Podcast37472_cache.dat");
    }
    
    if (this.audioCacheReceiver == null)
    {
      // Cache-service events: download finished, status change, already cached, deleted, cache
      // file loaded, cancelled, and error.
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheReceiver = new AudioCacheServiceReceiver();
      if (this.audioCacheReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, filter);
    }
    
    if (this.audioServiceReceiver == null)
    {
      // Player events. AudioServiceReceiver ignores them unless the service is playing this
      // playlist.
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Podcast37472_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    
    if (this.audioServiceBound)
    {
      unbindService(this.serviceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    
    // The adapter's cache source is cleared before the cache service is unbound, so rows stop
    // reading from it.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null)
      adapter.setPlaylistSource(null);
    
    // Asks the cache service to persist its state before the unbind.
    AudioCacheService.requestSave(this, this.audioCache);
    if (this.audioCacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.audioCacheBound = false;
      this.audioCacheBinding = false;
      audioCache = null;
    }
    
    if (this.audioCacheReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
      this.audioCacheReceiver = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    
    // Drops the view references that onStart and the lazy lookups fill again, and stops any
    // spinner, which also clears refreshSpinning.
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshSpinner();
  }
  
  @Override
  protected void onToolbarSwatchReady(int vibrant, int muted)
  {
    // -1 means no vibrant colour was found, so the previous toolbar colour is kept.
    if (vibrant != -1)
      toolbarColor = vibrant;
  }
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev453956.app976468.SetRingtoneService.ERROR".equals(action);
    }
  }
  
  /**
   * Applies playlist-manager results. LOADED and EXPANDED replace the activity's playlist with the
   * manager's current one, keeping the previous repeat and shuffle modes. NOT_LOADED falls back to
   * expanding from resources, and ERROR stops the spinner for expansion failures.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is swapped: true when the service has no playlist or holds
        // the old copy of this one. Only then does the service receive the new object.
        boolean autoPlay = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast37472.this.playlist));
        Playlist.RepeatMode repeatMode = Podcast37472.this.playlist != null ? Podcast37472.this.playlist.repeatMode : defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist loadedPlaylist = Podcast37472_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Podcast37472.this.playlist = loadedPlaylist;
          Podcast37472.this.playlist.repeatMode = repeatMode;
          Podcast37472.this.playlist.shuffleMode = shuffleMode;
          // setPlaylistState runs before updateAdapter so the list draws with the service's
          // current index and state. A loaded playlist is then saved again through the manager.
          setPlaylistState(Podcast37472.this.playlist);
          updateAdapter();
          savePlaylist();
          if (autoPlay)
          {
            audioService.setPlaylist(Podcast37472.this.playlist);
            audioService.playerType = 2;
          }
          autoPlaysOnLoad();
          hasPlayerControls();
          isPlaylistActive();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        refreshPlaylist();
        return;
      }
      if ("com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean autoPlay = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast37472.this.playlist));
        Playlist.RepeatMode repeatMode = Podcast37472.this.playlist != null ? Podcast37472.this.playlist.repeatMode : defaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();
        Playlist expandedPlaylist = Podcast37472_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Podcast37472.this.playlist = expandedPlaylist;
          Podcast37472.this.playlist.repeatMode = repeatMode;
          Podcast37472.this.playlist.shuffleMode = shuffleMode;
          setPlaylistState(Podcast37472.this.playlist);
          updateAdapter();
          if (autoPlay)
          {
            audioService.setPlaylist(Podcast37472.this.playlist);
            audioService.playerType = 2;
          }
          isPlaylistActive();
          supportInvalidateOptionsMenu();
        }
        // The spinner stops even when the manager returned no playlist.
        stopRefreshSpinner();
        return;
      }
      if (!"com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev453956.app976468.Podcast37472.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // The STATUS extra has to be the name of a PlaylistStatus constant, because valueOf
          // throws IllegalArgumentException for any other string.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;
          case ERROR_EXPANDING:
            stopRefreshSpinner();
            return;
          default:
            return;
          }
        }
      }
    }
  }
  
  /**
   * Reacts to cache-service events. Status changes redraw the list, deletions of this playlist's
   * URLs show a toast, and a load of either cache file resyncs and redraws. Error messages show as
   * toasts, and cancellations change nothing.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isPlaylistActive();
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if (!"com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action)
          && !"com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action))
        {
          String fileUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
          if (fileUri != null && fileUri.length() > 0 && playlist != null && playlist.indexOfUrl(fileUri) != -1)
            Toast.makeText(Podcast37472.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          return;
        }
        if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
          // Only the two cache files this activity uses trigger a resync. Loads of other
          // activities' files are ignored.
          if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37472_cache.dat")))
          {
            startCacheSync();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          return;
        }
        if (!"com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action)
            && "com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action))
        {
          String msg = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
          if (msg != null && msg.length() > 0)
            Toast.makeText(Podcast37472.this, msg, Toast.LENGTH_LONG).show();
        }
        return;
      }
      String fileUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
      if (fileUri != null && fileUri.length() > 0 && playlist != null)
        playlist.indexOfUrl(fileUri);
    }
  }
  
  /**
   * Reacts to player events only while the service is playing this playlist. State changes redraw
   * the list and restart seek-bar tracking, position changes move the bar and label, and errors
   * replace the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
        return;
      if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
        intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        // The bar takes the track's length, and the updater follows the position while it plays.
        if (seekBar != null)
        {
          // The bar's range is the track duration, so progress values from getPosition fit it
          // directly.
          seekBar.setMax(audioService.getDuration());
          // Removing any queued run first keeps a single updater chain. Otherwise each state
          // change would add another chain that ticks every second.
          seekBar.removeCallbacks(progressUpdater);
          seekBar.post(progressUpdater);
        }
        return;
      }
      if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing extra is read as 0, which moves the bar to the start.
          int seekPos = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTime(formatTime(seekPos));
          return;
        }
        hasPlayerControls();
        return;
      }
      if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        showsNowPlayingText();
        return;
      }
      if (!"com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action))
      {
        String msg = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
        if (msg != null)
          setStatusText(msg);
      }
    }
  }
  
  // Brings the cache states of the playlist items in line with the files and the player
  final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean>
  {
    public CacheSyncTask()
    {
    }
    
    /**
     * Runs off the UI thread over a snapshot of the playlist and both services, taken at the start
     * so that onStop nulling the fields does not affect a loop in progress. It checks cancellation
     * before each item and returns true when it changed any cache entry, so that onPostExecute
     * redraws the list.
     */
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      Playlist currentPlaylist = playlist;
      AudioCacheService audioCache = Podcast37472.this.audioCache;
      AudioService audioService = Podcast37472.this.audioService;
      boolean updated = false;
      if (currentPlaylist != null && audioCache != null)
      {
        // Files are kept only when external storage is available, and queued downloads are
        // resubmitted only when downloading is allowed.
        boolean shouldCache = StorageUtils.isExternalStorageAvailable();
        boolean shouldDownload = StorageUtils.canDownload();
        if (audioService != null)
        {
          boolean matches = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item, and matches being false already keeps every row from being treated as the
          // playing one.
          AudioItem item = matches ? audioService.getCurrentItem() : AudioItem.empty();
          int sz = currentPlaylist.size();
          for (int i = 0; i < sz && !isCancelled(); i++)
          {
            AudioItem playlistItem = currentPlaylist.getItem(i);
            if (playlistItem != null)
            {
              String audioUri = playlistItem.url;
              boolean sameTrack = playlistItem.isSameAs(item);
              if (audioCache.containsFile(audioUri))
              {
                CacheItem cacheItem = audioCache.getItem(audioUri);
                // A kept file that is missing or unusable loses its keep flag. A DOWNLOADED entry
                // without the flag gains it if the file exists, and otherwise drops back to NONE.
                if (cacheItem.keepFile)
                {
                  if (!(shouldCache && cacheFileExists(audioCache, cacheItem.fileName)))
                  {
                    audioCache.setKeepFile(audioUri, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (shouldCache && cacheFileExists(audioCache, cacheItem.fileName))
                    audioCache.setKeepFile(audioUri, true);
                  else
                    audioCache.setStatus(audioUri, CacheItem.CacheState.NONE);
                  updated = true;
                }
                CacheItem.CacheState cacheStatus = cacheItem.state;
                // Example: an entry left QUEUED when downloads are allowed is queued again,
                // provided the item is downloadable and not a live stream.
                if (shouldDownload && cacheStatus == CacheItem.CacheState.QUEUED)
                {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                    audioCache.queueDownload(playlistItem.url, false);
                }
                else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack))
                {
                  audioCache.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The service's current track is marked STREAMING or PLAYING while it plays, or
              // PAUSED while it is paused. A stopped track keeps whatever the steps above set.
              if (matches && sameTrack)
              {
                if (audioService.isPlaying())
                {
                  CacheItem.CacheState state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  audioCache.setStatus(audioUri, state);
                  updated = true;
                }
                else if (audioService.isPaused())
                {
                  audioCache.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a player service only the file checks run. A kept file that still exists, and
          // an entry that is neither kept nor DOWNLOADED, are skipped without counting as a
          // change.
          int sz = currentPlaylist.size();
          for (int i = 0; i < sz && !isCancelled(); i++)
          {
            AudioItem playlistItem = currentPlaylist.getItem(i);
            if (playlistItem != null)
            {
              String audioUri = playlistItem.url;
              if (audioCache.containsFile(audioUri))
              {
                CacheItem cacheItem = audioCache.getItem(audioUri);
                if (cacheItem.keepFile)
                {
                  if (shouldCache && cacheFileExists(audioCache, cacheItem.fileName))
                    continue;
                  audioCache.setKeepFile(audioUri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (shouldCache && cacheFileExists(audioCache, cacheItem.fileName))
                    audioCache.setKeepFile(audioUri, true);
                  else
                    audioCache.setStatus(audioUri, CacheItem.CacheState.NONE);
                }
                updated = true;
              }
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = audioCache;
      }
      return updated;
    }
    
    @Override
    protected final void onCancelled()
    {
    }
    
    @Override
    protected final void onPostExecute(Boolean result)
    {
      // Runs on the UI thread. The list is redrawn only when the task was not cancelled and
      // something changed.
      if (!isCancelled() && result && recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
