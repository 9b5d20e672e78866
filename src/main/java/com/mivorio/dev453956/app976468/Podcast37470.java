/*
 * Shows a podcast episode list in a RecyclerView and drives playback, download caching, sharing,
 * ringtone setting and a track info dialog for it. onStart binds AudioService and
 * AudioCacheService and registers local receivers for player, cache, ringtone and playlist manager
 * broadcasts; onStop saves, unbinds and unregisters them in turn. The playlist is built straight
 * from string array resources, or, when those describe an expandable list, comes from
 * Podcast37470_PlaylistManager through LOAD or EXPAND service intents whose results arrive as
 * broadcasts that replace the playlist field. The playlist, audioService and audioCacheService
 * fields are shared by the service connections, the receivers, the menus and CacheSyncTask, which
 * reconciles cache states off the UI thread.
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

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast37470 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener
{
  /**
   * Context menu group ids. onContextItemSelected switches on the group, while the item id carries
   * the list position. The three sound groups, 1 to 3, are also passed as permission request
   * codes, so onRequestPermissionsResult can map a result back to ringtone, notification or alarm.
   */
  private static final int CONTEXT_GROUP_RINGTONE = 1;
  private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
  private static final int CONTEXT_GROUP_SHARE = 4;
  private static final int CONTEXT_GROUP_INFO = 6;
  private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_GROUP_CANCEL = 13;
  private static final int CONTEXT_GROUP_STREAM = 14;
  private static final int CONTEXT_GROUP_PLAY = 15;
  private static final int CONTEXT_GROUP_PAUSE = 16;
  private static final int CONTEXT_GROUP_STOP = 17;
  private static final int CONTEXT_GROUP_REWIND = 18;
  private static final int CONTEXT_GROUP_DELETE = 19;

  /**
   * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills: 2 shows the
   * gathered track info, 3 is the progress dialog shown while that info is fetched.
   */
  static final int DIALOG_SHOW_TRACK_INFO = 2;
  static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * Request code for the system write settings screen; onActivityResult matches it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Preferences file written only by setRepeatMode, under PREF_REPEAT_MODE. The list row, player
   * state and current track go to the activity's own preferences via getPreferences instead.
   */
  private static final String SHARED_PREFS_NAME = "com.mivorio.dev453956.app976468.SoundBoardActivity";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * SAVE_FILENAME is the playlist file the manager loads and saves. The cache service is handed
   * SHARED_CACHE_FILENAME through setCurrentFile and CACHE_FILENAME through mergeAndLoad; a LOADED
   * broadcast for either name triggers a new cache sync.
   */
  private static final String SAVE_FILENAME = "Podcast37470_playlist.json";
  private static final String CACHE_FILENAME = "Podcast37470_cache.dat";
  private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
  /**
   * Set as the playlist path by both playlist builders in this class, the one in onCreate and the
   * one in reloadPlaylist.
   */
  private static final String NO_MEDIA_FOLDER = "Podcast37470/podcast_playlist_976468_453956_37470";
  /**
   * Maximum playlist file age passed with LOAD: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
   */
  private static final long MAX_AGE_MILLIS = 1000L * 60L * 60L * 24L;

  /**
   * Static, so shared by every instance; it gates the "download and play" and "download" context
   * menu entries.
   */
  private static boolean downloadMenuEnabled = true;
  /**
   * Used by isParentReachable with the "material" key.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

  /**
   * Set by audioServiceConnection and used by most handlers; null until the first bind completes
   * and again after onDestroy, so each use is null checked.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * cacheBound is true between the cache connection's onServiceConnected and its disconnect or
   * onStop. cacheBindRequested keeps onStart from binding again while a bind is still pending.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The one live sync task; startCacheSync replaces it and onStop cancels and clears it.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track info ScrollView. onSaveInstanceState reads it from the live view,
   * onPrepareDialog reapplies it, and showTrackInfoDialog resets it to 0 for each new track.
   */
  int trackInfoScrollY;

  /**
   * Texts filled by setTrackInfo and read by onPrepareDialog; they survive recreation through the
   * instance state bundle. setTrackInfo always sets artist, album and year to empty strings, so
   * onPrepareDialog hides those sections.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. It is set from the info menu entry, cleared when the result
   * dialog is posted or the fetch is cancelled, and saved under "GettingTrackInfo" so a fetch in
   * progress is redone after recreation.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream URL by isNewBadHtml; on a match onPrepareDialog skips the remote
   * fetch and shows empty listener stats. Restored from the bundle in onCreate.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a list the playlist manager must expand. Then onCreate
   * loads through the manager, onRestart reloads or re-expands, and onStop saves the list file.
   */
  private boolean playlistExpandable;
  /**
   * Requests playing track 0 once both the playlist and the service are present. onCreate sets it
   * false; the service connection and refreshAdapter clear it after acting.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configRetained;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * refreshSpinnerShown records a spinner request made before the options menu existed;
   * onCreateOptionsMenu replays it once the refresh item is found.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshSpinnerShown;
  /**
   * When false, onCreateOptionsMenu removes the refresh item entirely; it is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is meant to be visible. onPrepareDialog fills the dialog only when
   * it is set, the dialog's OK and cancel listeners clear it, and it is restored after recreation.
   */
  boolean showingTrackInfo;

  private Playlist playlist;
  private PlaylistSource playlistSource;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarSwatchColor;
  private String statusText;

  /**
   * -1 means unset; onCreate replaces it with AnalyticsHelper.getLabelId, and the value is passed
   * to AnalyticsHelper.getLabel for the fallback share text.
   */
  int toolbarColor = -1;
  /**
   * -1 in both means no permission request is in flight. While a rationale dialog, permission
   * prompt or settings screen is open they hold the sound group and list row to act on afterwards.
   */
  private int pendingRequestType = -1;
  private int pendingRequestItem = -1;
  /**
   * Replaced in onStart with the preference read by PodcastPreferences.getDefaultPlayMode.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int backgroundColor = -536870913;
  private int foregroundColor = -536870913;
  /**
   * Same pair of flags as for the cache service. playTrackAt also binds when it finds serviceBound
   * false, setting serviceBindRequested first.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuVisible = true;
  private boolean blinkVisible = false;
  /**
   * Made with the activity on the main thread, so the runnables posted to it, such as the info
   * dialog display, run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate; -1 until then.
   */
  private int initialRotationValue = -1;
  /**
   * List index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played once
   * the service connects or refreshAdapter runs, then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Once AudioService binds, the connection decides which playlist object wins. If the service
   * already holds a non-empty list that isSamePlaylist matches, the activity adopts the service's
   * instance, so both share one object and its playback state; if the service list is empty or
   * missing, the activity's list is handed over. A non-empty unrelated service list is left alone.
   * Then a cache sync starts and any requested auto-play runs.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder carries the service in serviceReference; the audioService null check below
      // covers a reference that yields null.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      isPlayerBarShown();

      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setAutoStart(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // The service has no list or an empty one, so it takes this screen's list.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoStart(isCacheEnabled());
        }

        isCacheEnabled();
        startCacheSync();

        // An explicit track from the launching intent wins over autoPlayPending; both are cleared
        // after starting playback.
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

      // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates "go to current track",
      // which needs audioService.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Only the flag changes here; the audioService field keeps its last reference until
      // onDestroy clears it.
      serviceBound = false;
    }
  };
  /**
   * Once the cache service binds, it is pointed at the shared cache file and this screen's cache
   * file, then handed to the adapter as its playlist source so rows can show download state. A
   * sync follows so the row states reflect the loaded cache data.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
      audioCacheService.mergeAndLoad(CACHE_FILENAME);
      isCacheEnabled();

      // Auto start is turned on only when the service is already playing this screen's list.
      if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
      {
        audioService.setAutoStart(true);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylistSource(audioCacheService);

      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // The adapter's source is detached so rows stop reading a service that has gone; the
      // audioCacheService field itself is not cleared here.
      cacheBound = false;
      playlistSource = null;
      isCacheEnabled();
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylistSource((PlaylistSource)null);
    }
  };
  /**
   * Each time BlinkTimer runs this, the time text takes the visibility held in blinkVisible and
   * the flag flips. Starting from false, the first run hides the text and sets the flag, and the
   * next run shows it again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public void run()
      {
        if (currentTimeView != null)
        {
          int visible = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
          currentTimeView.setVisibility(visible);
          blinkVisible = !blinkVisible;
        }
      }
    });
  /**
   * Copies the service position into the seek bar and time text, then reposts itself every 1000 ms
   * only while the service is playing, so the loop ends by itself after a pause or stop. A
   * position of -1 still goes to the bar, where ProgressBar clamps it to 0, and "0:00" is shown.
   */
  private Runnable progressUpdater = new Runnable()
    {
      @Override
      public void run()
      {
        if (audioService == null) return;
        if (seekBar == null)
        {
          isPlayerBarShown();
          return;
        }

        int position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };

  /**
   * Builds the PendingIntent that the cache service receives with "download and play". It starts
   * AudioService with PLAY for the given track, player type 2 and playlist id, and carries a
   * nested PendingIntent that sends LOAD for SAVE_FILENAME to the playlist manager. Each
   * PendingIntent gets its own request code, because with flags 0 an equal intent under a reused
   * code would return the existing PendingIntent with its old extras.
   */
  static PendingIntent createPlaybackIntent(
    Context context,
    Playlist playlist,
    int trackIndex,
    String fromTitle,
    int requestCode)
  {
    Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
    if (playlist != null) intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX", Podcast37470_PlaylistManager.getActionPrefix());
    // The title extra is added only when the text is non-empty.
    if ((fromTitle != null) && !fromTitle.isEmpty())
    {
      intent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", fromTitle);
    }

    Intent loadIntent = Podcast37470_PlaylistManager.createLoadIntent(context, SAVE_FILENAME);
    PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
    intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

    PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
    return pendingIntent;
  }

  /**
   * Builds share text as "Title (artist, album, date) url" wrapped in the listening_to string,
   * leaving out missing parts. For example, title "Ep 5" with album "Show", no artist and a date
   * gives "Ep 5 (Show, date) url"; with no artist, album or date the brackets are dropped. Without
   * a title only the URL is used, and with neither an empty string is formatted in.
   */
  private String describeTrack(AudioItem item)
  {
    String trackDescription = "";
    if (item != null)
    {
      if ((item.title != null) && (item.title.length() > 0))
      {
        String item_artist = item.artist;
        boolean hasArtist = ((item_artist != null) && (item_artist.length() > 0));
        String item_album = item.album;
        boolean hasAlbum = ((item_album != null) && (item_album.length() > 0));
        String item_dateText = item.date;
        boolean hasDate = ((item_dateText != null) && (item_dateText.length() > 0));

        trackDescription = item.title;

        if (hasArtist || hasAlbum || hasDate)
        {
          trackDescription += " (";
          if (hasArtist)
          {
            trackDescription += item_artist;
            if (hasAlbum)
            {
              trackDescription += ", " + item_album;
            }
            if (hasDate)
            {
              // Dates go through DateParser and are shown by DateUtils as an abbreviated date
              // without a time, in the device's locale.
              Date date = DateParser.parse(item_dateText);
              trackDescription += ", " + DateUtils.formatDateTime(Podcast37470.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasAlbum)
          {
            trackDescription += item_album;

            if (hasDate)
            {
              Date date = DateParser.parse(item_dateText);
              trackDescription += ", " + DateUtils.formatDateTime(Podcast37470.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          else if (hasDate)
          {
            Date date = DateParser.parse(item_dateText);
            trackDescription += DateUtils.formatDateTime(Podcast37470.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          trackDescription += ")";
        }

        // The text already starts with the non-empty title here, so a space always precedes the
        // URL.
        if (trackDescription.length() > 0) trackDescription += " ";
        trackDescription += item.url;
      }
      else if ((item.url != null) && (item.url.length() > 0))
      {
        trackDescription = item.url;
      }
    }
    return getString(R.string.listening_to, trackDescription);
  }

  /**
   * Records the request so the asynchronous result can be matched, then checks
   * WRITE_EXTERNAL_STORAGE. If it is missing, a rationale dialog is shown first when the system
   * says one is due, otherwise the permission is requested at once; the request type doubles as
   * the request code. If it is already granted, the sound is set immediately and the record is
   * cleared.
   */
  private void requestRingtonePermission(int requestType, int itemIndex)
  {
    pendingRequestType = requestType;
    pendingRequestItem = itemIndex;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permResult = ContextCompat.checkSelfPermission(this, permission);

    if (permResult != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
      {
        String rationale = getString(R.string.file_save_permission_request);
        showPermissionDialog(rationale, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
              // Only the positive button goes on to the permission prompt; the negative button and
              // any other code drop the pending request.
              switch (i)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  String[] permArray = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                  ActivityCompat.requestPermissions(Podcast37470.this, permArray, pendingRequestType);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingRequestType = -1;
                  pendingRequestItem = -1;
                  break;
                default:
                  pendingRequestType = -1;
                  pendingRequestItem = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              pendingRequestType = -1;
              pendingRequestItem = -1;
            }
          });
        // The pending fields stay set: the dialog listeners or onRequestPermissionsResult clear
        // them.
        return;
      }

      String[] permArray = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
      ActivityCompat.requestPermissions(this, permArray, requestType);
      return;
    }

    // Types other than the three sound groups do nothing here, but the record is still cleared
    // below.
    switch (requestType)
    {
      case CONTEXT_GROUP_RINGTONE:
        setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case CONTEXT_GROUP_NOTIFICATION_SOUND:
        setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case CONTEXT_GROUP_ALARM_SOUND:
        setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
    }

    pendingRequestType = -1;
    pendingRequestItem = -1;
  }

  /**
   * Sends LOAD for SAVE_FILENAME with the given age limit to the playlist manager service. The
   * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
   * onCreate passes 0 when a track info dialog was showing or being fetched and MAX_AGE_MILLIS
   * otherwise; onRestart passes MAX_AGE_MILLIS.
   */
  private void loadPlaylistIfStale(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.action.LOAD", null, this, Podcast37470_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
    loadIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Package-visible end of a track info fetch: it drops the task and pending item at once, then,
   * on the handler's thread, removes the progress dialog, stores the info, scrolls to the top and
   * shows the info dialog. Removing the progress dialog before showing the other keeps the two
   * from stacking.
   */
  void showTrackInfoDialog(final AudioItem item, final ListenerStats stats)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(DIALOG_GET_TRACK_INFO);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
          isNewBadHtml(item.url);
        }
      });
    }
  }

  /**
   * With real stats, the title gets two line breaks and the stream's song title appended when
   * there is one, and the stats text lists status, current and unique listeners, peak, maximum and
   * bitrate, one per line. With null or the ListenerStats.empty() object, compared by reference,
   * only the item title is kept and the stats text is empty, so onPrepareDialog hides that
   * section.
   */
  private void setTrackInfo(AudioItem item, ListenerStats stats)
  {
    String trackInfo;
    if ((stats != null) && (stats != ListenerStats.empty()))
    {
      String paragraphSeparator = System.getProperty("line.separator");
      if (stats.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + paragraphSeparator + paragraphSeparator + stats.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      // A serverStatus of 0 shows the offline text; any other value shows online.
      int onlineResId = (stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      String statusLine = getString(onlineResId);
      String currentListenersLine = getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
      String peakListenersLine = getString(R.string.metadata_peak_listeners, stats.peakListeners);
      String maxListenersLine = getString(R.string.metadata_max_listeners, stats.maxListeners);
      String bitrateLine = getString(R.string.metadata_bitrate, stats.bitrate);
      trackInfo = statusLine + paragraphSeparator + currentListenersLine + paragraphSeparator + peakListenersLine + paragraphSeparator + maxListenersLine + paragraphSeparator + bitrateLine;
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfo = "";
    }

    trackInfoShoutcast = trackInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Applies the mode to the service and the local playlist, stores its enum name under
   * PREF_REPEAT_MODE, and shows the message in one reused Toast, so quick repeated taps replace
   * the text instead of queueing toasts. A null or empty message shows nothing; the options menu
   * passes null.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) playlist.repeatMode = repeatMode;

    SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString(PREF_REPEAT_MODE, repeatMode.name());
        // commit writes synchronously on the calling thread and returns once the file is written.
        editor.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      if (toastMessage != null && toastMessage.length() > 0)
      {
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
          toast.setText(toastMessage);
          toast.show();
        }
      }
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the button code it receives;
   * back or an outside touch goes to cancelListener instead.
   */
  private void showPermissionDialog(String rationale, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  // Always false: the player bar is not shown on this screen.
  private static boolean isPlayerBarShown()
  {
    return false;
  }

  /**
   * Resolves a cache file name to a path through the cache service and checks the disk. Returns
   * false when the service is unbound or the name is null or empty. CacheSyncTask calls it on its
   * background thread, where it reads the audioCacheService field again.
   */
  private boolean fileExists(String path)
  {
    AudioCacheService service = audioCacheService;
    return (service != null) && (path != null) && (path.length() > 0) && new File(service.getFilePath(path)).exists();
  }

  /**
   * Returns true for any non-null string that differs from lastBadHtml and false for null or a
   * match. For example, with lastBadHtml null every URL gives true, so live streams always get a
   * remote fetch.
   */
  private boolean isNewBadHtml(String html)
  {
    boolean isNewHtml = false;
    if (html != null)
    {
      if (html.equals(lastBadHtml))
      {
      }
      else
      {
        isNewHtml = true;
      }
    }

    return isNewHtml;
  }

  private static String formatTime(int position)
  {
    return TimeFormatter.formatTime(position);
  }

  /**
   * Used when canWriteSettings is false: after a rationale dialog, the positive button opens the
   * system screen for modifying system settings for this package. onActivityResult then re-checks
   * and, if allowed, continues with requestRingtonePermission using the saved type and row.
   */
  private void requestWriteSettingsPermission(int requestType, int itemIndex)
  {
    pendingRequestType = requestType;
    pendingRequestItem = itemIndex;
    String rationale = getString(R.string.write_settings_permission_request);
    showPermissionDialog(rationale, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialogInterface, int i)
        {
          switch (i)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
              intent.setData(Uri.parse("package:com.mivorio.dev453956.app976468"));

              // The result comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestType = -1;
              pendingRequestItem = -1;
              break;
            default:
              pendingRequestType = -1;
              pendingRequestItem = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          pendingRequestType = -1;
          pendingRequestItem = -1;
        }
      });
  }

  // Brings the given playlist in line with what the audio service is playing.
  private void syncPlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist whatIsPlaying = audioService.getPlaylist();
      if (whatIsPlaying != null)
      {
        Playlist.prepare();
        // When the service's list differs from the field playlist, the index is remapped only if
        // the new list is the same playlist by isSamePlaylist; a different playlist returns here
        // and the service keeps its own list untouched.
        if (!whatIsPlaying.isEqual(playlist))
        {
          if (!whatIsPlaying.isSamePlaylist(newPlaylist)) return;

          // The service's current index is kept only if it points at the service's current item in
          // the new list. Otherwise the item is looked up in the new list, first as an item and
          // then by its URL, and -1 means not found.
          int currentIndex = whatIsPlaying.getCurrentIndex();
          if ((currentIndex == -1) || !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
          {
            AudioItem trackItem = audioService.getCurrentItem();
            if (trackItem != null)
            {
              currentIndex = newPlaylist.indexOf(trackItem);
              if (currentIndex == -1)
              {
                currentIndex = newPlaylist.indexOfUrl(trackItem.url);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentIndex))
          {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes the service's playback state, which the context menu's play, pause
        // and stop entries read.
        newPlaylist.state = audioService.getPlaybackState();
      }

      // Also reached when the service holds no list at all; the new list is then simply handed
      // over.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Keeps the text for onSaveInstanceState and shows it in the track_title view, which is looked
   * up lazily because the layout may lack it. The lookup is repeated after playTrackAt or onStop
   * clear the cached view.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(text);
  }

  // Always false: the now playing text is not shown on this screen.
  private static boolean isNowPlayingTextShown()
  {
    return false;
  }

  /**
   * Sets the current index, then acts only if the adapter yields an item and the service is bound.
   * The service gets the list, auto start and a play intent with the index; when the cache holds a
   * stored progress of 0 or more for the URL it is added as SEEK_TO so playback resumes there.
   * startService keeps the service running after unbinding; it is also bound when not yet bound.
   */
  private void playTrackAt(int trackIndex)
  {
    if (playlist != null) playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
    if ((audioItem != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoStart(true);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null)
      {
        int progress = audioCacheService.getProgress(audioItem.url);
        if (progress >= 0) intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", progress);
      }
      startService(intent);
      // Cleared so the next setStatusText looks the view up again.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
   * item is not a live stream, and, for the ringtone type only, that the device has a phone; each
   * failure shows its own toast. On success the item, folder and type go to SetRingtoneService,
   * whose RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
   */
  private void setAsRingtone(int itemNumber, int manager_type)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item = (playlist.isValidIndex(itemNumber) ? playlist.getItem(itemNumber) : null);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(manager_type));
            Toast.makeText(Podcast37470.this, message, Toast.LENGTH_LONG).show();
          }
          else
          {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE blocks the
            // ringtone type; notification and alarm sounds are allowed regardless.
            boolean isPhone = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
            if (isPhone || (manager_type != RingtoneManager.TYPE_RINGTONE))
            {
              Intent intent = new Intent(Podcast37470.this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_TYPE", manager_type);
              startService(intent);
            }
            else
            {
              Toast.makeText(Podcast37470.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        }
        else
        {
          Toast.makeText(Podcast37470.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(Podcast37470.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(manager_type));
      Toast.makeText(Podcast37470.this, message, Toast.LENGTH_LONG).show();
    }
  }

  // Always true: the download cache is used on this screen.
  private static boolean isCacheEnabled()
  {
    return true;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps the three RingtoneManager types to their labels and throws for any other value; callers
   * in this class pass only those three.
   */
  private String getRingtoneTypeLabel(int ringtoneType)
  {
    int labelResId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        labelResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelResId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(labelResId);
  }

  // Always false: the playlist header is not shown on this screen.
  private static boolean isPlaylistHeaderShown()
  {
    return false;
  }

  private static String getAnalyticsEvent()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Hands the manager a base playlist with this screen's folder, manual save, shuffle, repeat off
   * and episode detail screen through its static slot, then sends EXPAND with the resource ids of
   * the files, titles, descriptions and types, asking for a save afterwards. The result arrives as
   * PLAYLIST_EXPANDED, which hides the spinner shown here.
   */
  private void reloadPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37470_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = NO_MEDIA_FOLDER;
    builder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37470_Episode";
    Podcast37470_PlaylistManager.setLoadedPlaylist(builder.build());

    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37470_track_files);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37470_track_titles);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37470_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37470_track_types);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshSpinner();
  }

  /**
   * Creates the adapter on first use, otherwise pushes the current playlist and cache source into
   * it, then scrolls to the row saved under PREF_LIST_INDEX, default 0. Last it handles a
   * requested auto-play, which needs both the playlist and the service.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37470));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) adapter.setPlaylistSource(audioCacheService);
      }
    }

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null)
    {
      int listIndex = settings.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
    }

    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0)
      {
        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only while the service is stopped, or is paused on another list. The
        // requested track is consumed either way.
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
        {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        // With nothing to auto-play it returns before clearing the flag below.
        if (!autoPlayPending) return;

        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
        {
          playTrackAt(0);
        }
      }

      autoPlayPending = false;
    }
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null)
    {
      if (playlist != null) return playlist.shuffleMode;
      if (audioService != null) return audioService.getShuffleMode();
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Stores the first fully visible row, or 0 when none is, as for an empty list, and with a
   * playlist also its playback state name and current index, in the activity's preferences.
   * refreshAdapter reads the row back.
   */
  private void savePlaybackPrefs()
  {
    if (layoutManager == null) return;

    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings == null) return;

    SharedPreferences.Editor editor = settings.edit();
    if (editor == null) return;

    editor.putInt(PREF_LIST_INDEX, listIndex);

    if (playlist != null)
    {
      editor.putString(PREF_PLAYER_STATE, playlist.state.name());
      editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
    }

    editor.commit();
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  /**
   * True only when the service is bound and its list matches this screen's by isSamePlaylist. It
   * gates AudioServiceReceiver and decides whether prev and next go to the service or just move
   * the local index.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime check for this, so the result is true; from 23 on it asks
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) canWrite = Settings.System.canWrite(this);
    return canWrite;
  }

  /**
   * Swaps the refresh icon for the indeterminate progress layout, or defers that until
   * onCreateOptionsMenu finds the item.
   */
  private void showRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      // The request has been met, so nothing is left to replay.
      refreshSpinnerShown = false;
    }
    else
    {
      // Remember to show the spinner once the menu item exists.
      refreshSpinnerShown = true;
    }
  }

  /**
   * Restores the refresh icon and drops any deferred spinner request.
   */
  private void hideRefreshSpinner()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshSpinnerShown = false;
  }

  /**
   * Starts a new sync on each call. The previous task is cancelled and only the latest is kept in
   * cacheSyncTask, and onStop cancels that one.
   */
  private void startCacheSync()
  {
    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) cacheSyncTask.execute(new Void[0]);
  }

  /**
   * The playlist travels through the manager's static loaded-playlist slot, not the intent, so the
   * slot is set just before SAVE is sent.
   */
  private void savePlaylistFile()
  {
    Intent saveIntent = new Intent("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.action.SAVE", null, this, Podcast37470_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", SAVE_FILENAME);
    Podcast37470_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Opens the episode screen for the tapped row after the interstitial ad flow; the list is shared
   * through the manager's static slot, and CLEAR_TOP clears any activities above an existing
   * episode screen. Negative positions are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0) return;

    Intent intent = new Intent(this, Podcast37470_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    Podcast37470_PlaylistManager.setLoadedPlaylist(playlist);

    AdLoader.showInterstitial(this, new AdInterstitialAction(this, intent));
  }

  /**
   * Builds the row's menu by item kind. A downloadable remote item not yet cached gets download,
   * cancel, stream, pause, stop and rewind entries chosen by its cache status. Any other item gets
   * play, pause, stop and rewind chosen by the playlist state, plus delete when cached. Without a
   * cache service none of these appear; share, when enabled, and info are added for every valid
   * row.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (audioCacheService != null)
      {
        if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.url))
        {
          if (downloadMenuEnabled)
          {
            CacheItem.CacheState status;
            // Queueing is offered only when the item is not queued, downloading, downloaded or
            // playing; the assignment inside the condition reads the status once for all tests.
            boolean canQueue = ((audioCacheService != null)
              && ((status = audioCacheService.getStatus(item.url)) != CacheItem.CacheState.QUEUED)
              && (status != CacheItem.CacheState.DOWNLOADING)
              && (status != CacheItem.CacheState.DOWNLOADED)
              && (status != CacheItem.CacheState.PLAYING));
            if (canQueue)
            {
              // While the item is streaming, only the plain download entry is offered, not
              // download and play.
              if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING)
              {
                menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
              }
              menu.add(CONTEXT_GROUP_DOWNLOAD, position, ContextMenu.NONE, R.string.audio_context_menu_download);
            }
          }

          boolean isDownloading = ((audioCacheService != null)
            && (audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING));
          if (isDownloading)
          {
            menu.add(CONTEXT_GROUP_CANCEL, position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
          }

          CacheItem.CacheState streamStatus;
          boolean canStream = ((audioCacheService != null)
            && ((streamStatus = audioCacheService.getStatus(item.url)) != CacheItem.CacheState.STREAMING)
            && (streamStatus != CacheItem.CacheState.DOWNLOADING)
            && (streamStatus != CacheItem.CacheState.DOWNLOADED)
            && (streamStatus != CacheItem.CacheState.PLAYING));
          if (canStream)
          {
            menu.add(CONTEXT_GROUP_STREAM, position, ContextMenu.NONE, R.string.audio_context_menu_stream);
          }

          // Current means the service plays this list and this row is the list's current index.
          boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
          if (isCurrent && audioService.isPlaying())
          {
            menu.add(CONTEXT_GROUP_PAUSE, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
          }
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(CONTEXT_GROUP_STOP, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getPosition() > 0))
            {
              menu.add(CONTEXT_GROUP_REWIND, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
            }
          }
          else
          {
            // For a row that is not current, rewind is offered when the cache holds a saved
            // position above 0.
            if (audioCacheService.getProgress(item.url) > 0) menu.add(CONTEXT_GROUP_REWIND, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
          }
        }
        else
        {
          boolean isCurrent = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position));
          // This branch reads the playlist's own state field, which syncPlaylist copies from the
          // service.
          AudioService.PlaybackState state = playlist.state;
          if (!isCurrent || (state != AudioService.PlaybackState.Playing))
          {
            menu.add(CONTEXT_GROUP_PLAY, position, ContextMenu.NONE, R.string.audio_context_menu_play);
          }
          if (isCurrent)
          {
            if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
            {
              menu.add(CONTEXT_GROUP_PAUSE, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped)
            {
              menu.add(CONTEXT_GROUP_STOP, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getPosition() > 0))
            {
              menu.add(CONTEXT_GROUP_REWIND, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
            }
          }
          else
          {
            if (audioCacheService.getProgress(item.url) > 0) menu.add(CONTEXT_GROUP_REWIND, position, ContextMenu.NONE, R.string.audio_context_menu_rewind);
          }
          if ((item != null) && audioCacheService.isCached(item.url))
          {
            menu.add(CONTEXT_GROUP_DELETE, position, ContextMenu.NONE, R.string.audio_context_menu_delete);
          }
        }
      }

      if (shareEnabled)
      {
        menu.add(CONTEXT_GROUP_SHARE, position, ContextMenu.NONE, R.string.audio_context_menu_share);
      }
      menu.add(CONTEXT_GROUP_INFO, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast37470_activity_title);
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

  /**
   * After the settings screen, the ringtone request continues only if writing is now allowed and a
   * request is recorded; it then still needs the storage permission through
   * requestRingtonePermission. If writing is still refused, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == REQUEST_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestType != -1) && (pendingRequestItem != -1))
        {
          requestRingtonePermission(pendingRequestType, pendingRequestItem);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingRequestItem = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Player bar buttons: play, pause and stop go straight to the service when it is bound. Prev and
   * next go to the service only when it plays this list; otherwise they move the local current
   * index and redraw the list, or toast when there is no playlist.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) return;

    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        // Without a playlist track 0 is requested.
        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
        startService(intent);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        getString(R.string.audio_shuffle_is_on);
      }
      else
      {
        getString(R.string.audio_shuffle_is_off);
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a matching toast; with
      // no playlist the mode counts as OFF, so the first tap gives ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      int message = -1;
      Playlist.RepeatMode newRepeatMode = null;
      switch (repeatMode)
      {
        case OFF:
          newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
          message = R.string.repeating_current_song;
          break;
        case ONE_TRACK:
          newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
          message = R.string.repeating_all_songs;
          break;
        case ALL_TRACKS:
          newRepeatMode = Playlist.RepeatMode.OFF;
          message = R.string.repeat_is_off;
          break;
      }
      if (newRepeatMode != null)
      {
        setRepeatMode(newRepeatMode, getString(message));
      }
    }
  }

  /**
   * Handled groups return true, including those that fall through to the final return when their
   * conditions fail; only unknown groups go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the list row. -1 marks entries that were not built by onCreateItemContextMenu.
    int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId())
    {
      case CONTEXT_GROUP_INFO:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          if (selected != null)
          {
            selected.type.isLiveStream();
            pendingTrackItem = selected;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;

      // The three sound entries run only when their flag is set. The chain is write settings
      // permission first when canWriteSettings is false, then the storage permission, then
      // setAsRingtone.
      case CONTEXT_GROUP_RINGTONE:
        if (ringtoneEnabled)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(CONTEXT_GROUP_RINGTONE, position);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, position);
          }
          return true;
        }
        break;

      case CONTEXT_GROUP_NOTIFICATION_SOUND:
        if (notificationEnabled)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION_SOUND, position);
          }
          return true;
        }
        break;

      case CONTEXT_GROUP_ALARM_SOUND:
        if (alarmEnabled)
        {
          if (canWriteSettings())
          {
            requestRingtonePermission(CONTEXT_GROUP_ALARM_SOUND, position);
          }
          else
          {
            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM_SOUND, position);
          }
          return true;
        }
        break;

      // Sharing sends a plain text SEND intent with the row's description; an empty description
      // falls back to listening_to with the app label. A missing playlist or item gives a toast
      // instead.
      case CONTEXT_GROUP_SHARE:
        if (shareEnabled)
        {
          Intent intent = null;
          int messageResId = -1;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              String trackDescription = describeTrack(audioItem);
              if (trackDescription.length() == 0)
              {
                String listeningToText = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, toolbarColor));
                trackDescription = listeningToText;
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            }
            else
            {
              messageResId = R.string.error_could_not_get_selected_item;
            }
          }
          else
          {
            messageResId = R.string.error_no_playlist;
          }

          if (messageResId >= 0)
          {
            Toast.makeText(this, messageResId, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
            return true;
          }
        }
        break;

      // Only downloadable, non-live items qualify. The cache service gets the URL plus a playback
      // PendingIntent for after the download; when it is unbound, the same request goes to it as a
      // DOWNLOAD intent with the autoplay extras.
      case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
      {
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
          {
            int nextRequestCode = RequestCodes.next();
            PendingIntent intent = createPlaybackIntent(this, playlist, position, selected.title, nextRequestCode);
            if (intent != null)
            {
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(selected.url, false, true, intent);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", selected.url);
                downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", intent);
                startService(downloadIntent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      }
      // Queues the download without playback, directly or through a DOWNLOAD intent when the cache
      // service is unbound.
      case CONTEXT_GROUP_DOWNLOAD:
      {
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          if ((selected != null) && selected.isDownloadable() && !selected.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.queueDownload(selected.url, false);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", selected.url);
              downloadIntent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            return true;
          }
        }
        break;
      }
      case CONTEXT_GROUP_CANCEL:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem selected = playlist.getItem(position);
          if (selected != null)
          {
            audioCacheService.cancelDownload(selected.url);
            return true;
          }
        }
        break;

      // Both entries play the row through playTrackAt, which resumes from the cached position when
      // one is stored.
      case CONTEXT_GROUP_STREAM:
      case CONTEXT_GROUP_PLAY:
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        return true;

      case CONTEXT_GROUP_PAUSE:
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
        {
          audioService.playerType = 2;
          audioService.setAutoStart(true);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;

      case CONTEXT_GROUP_STOP:
        if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
        {
          audioService.playerType = 2;
          audioService.setAutoStart(true);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;

      // For the current track the player seeks to 0 and the stored progress is cleared; for other
      // rows only the stored progress is cleared, which needs the cache service. The list is then
      // redrawn so the row shows the reset.
      case CONTEXT_GROUP_REWIND:
      {
        if ((audioService != null) && (playlist != null))
        {
          boolean updated = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position))
          {
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            audioService.seekTo(0);
            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUrl(position), 0);
            updated = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUrl(position), 0);
            updated = true;
          }

          if (updated)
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
      }
      // Removes the cached download directly or through a DELETE intent; the resulting DELETED
      // broadcast shows a toast in AudioCacheServiceReceiver.
      case CONTEXT_GROUP_DELETE:
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(position);
          if (selected != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.deleteCache(selected.url);
            }
            else
            {
              Intent deleteIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", selected.url);
              startService(deleteIntent);
            }
            return true;
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Sets up the list view, restores dialog and spinner state from the bundle and reads the
   * auto-play extra. The playlist is then obtained in one of three ways: while the manager is
   * already loading, its broadcast is awaited; an expandable list is loaded through the manager
   * and arrives later; otherwise it is built from resources and shown at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast37470_activity_title);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (toolbarColor == -1)
    {
      toolbarColor = AnalyticsHelper.getLabelId(this);
    }

    boolean wasShowingInfo = false;
    if (savedInstanceState != null)
    {
      wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch in progress counts as showing info, which makes the playlist load below use an age
      // of 0.
      if (pendingTrackItem != null) wasShowingInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setStatusText(statusText);
      refreshSpinnerShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Podcast37470_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37470_track_types, R.array.Podcast37470_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAge = (!showingTrackInfo && !wasShowingInfo ? MAX_AGE_MILLIS : 0L);
        loadPlaylistIfStale(maxAge);
      }
      else
      {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = NO_MEDIA_FOLDER;
        Playlist.Builder trackBuilder = builder.fromResources(this, R.array.Podcast37470_track_files, R.array.Podcast37470_track_titles, R.array.Podcast37470_track_descriptions, R.array.Podcast37470_track_types);
        trackBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37470_Episode";
        playlist = trackBuilder.build();

        refreshAdapter();
      }
    }
    else
    {
      // On a fresh start while the manager is busy, the flags come from the resources; after
      // recreation the restored values stand.
      if (savedInstanceState == null)
      {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37470_track_types, R.array.Podcast37470_track_files);
      }

      if (Podcast37470_PlaylistManager.isExpanding(this))
      {
        showRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) initialRotationValue = display.getRotation();
  }

  /**
   * Builds each managed dialog once; onPrepareDialog fills it every time it is shown. Cancelling
   * the progress dialog cancels the fetch and removes the dialog, so the next showDialog builds it
   * again and onPrepareDialog starts a new fetch.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_SHOW_TRACK_INFO:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialogInterface, int i)
              {
                showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            })
          .create();
      }
      case DIALOG_GET_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              // Acts only while a fetch task exists; otherwise the dialog just closes.
              if (trackInfoTask != null)
              {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_GET_TRACK_INFO);
              }
            }
          });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Keeps the share item as an action button, or removes it when hidden. The refresh item is kept,
   * with any deferred spinner replayed, only when needRefreshAction is set; otherwise it is
   * removed and refreshMenuItem cleared so the spinner methods skip it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    if (shareMenuVisible)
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
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerShown)
      {
        showRefreshSpinner();
      }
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
    AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running fetch so its result is not delivered to a destroyed activity, and drops the
   * service reference.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Ids not handled here, or whose conditions fail, fall through to super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    Intent intent = null;
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;

    switch (item.getItemId())
    {
      // Opens the episode screen only when the service plays this list and there is a current
      // index; otherwise a toast. The item counts as handled either way.
      case R.id.goto_current_track:
        handled = true;
        if ((playlist != null) && (audioService != null))
        {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();
          if (isCurrentPlaylist && (currentIndex != -1))
          {
            intent = new Intent(this, Podcast37470_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);
            Podcast37470_PlaylistManager.setLoadedPlaylist(playlist);
            startActivity(intent);
            break;
          }
        }
        Toast.makeText(Podcast37470.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        handled = true;
        break;

      // The scroll position is saved first so refreshAdapter can restore it once the expanded list
      // arrives.
      case R.id.refresh:
        savePlaybackPrefs();
        reloadPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;

      // With an active service, the share text uses its now-playing text unless empty or equal to
      // no_track, plus the current item's URL. Otherwise the playlist's current item is described.
      // If that still gives nothing, listening_to with the app label is used.
      case R.id.share:
        String trackDescription = "";
        if ((audioService != null) && audioService.isActive())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
          {
            trackDescription = getString(R.string.listening_to, nowPlaying);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null)
          {
            if (trackDescription.length() > 0) trackDescription += " ";
            trackDescription += audioItem.url;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          trackDescription = describeTrack(playlist.getCurrentItem());
        }

        if (trackDescription.length() == 0)
        {
          String listeningToText = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, toolbarColor));
          trackDescription = listeningToText;
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

        startActivity(intent);
        handled = true;
        break;

      case R.id.shuffle_mode_off:
      case R.id.shuffle_mode_on:
        shuffleMode = ((item.getItemId() == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
        break;

      // Stop is sent to the service when bound; the item counts as handled either way.
      case R.id.stop:
        if (audioService != null)
        {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }

    if (!handled)
    {
      if (super.onOptionsItemSelected(item))
      {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Saves the list position and playback state every time the screen leaves the foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    savePlaybackPrefs();
    configRetained = false;
  }

  /**
   * For the info dialog, each optional section has a heading, divider and text shown only when its
   * string is non-empty, and set to GONE otherwise. For the progress dialog this is where the
   * fetch starts, chosen by item kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case DIALOG_SHOW_TRACK_INFO:
      {
        if (showingTrackInfo && (trackInfoView != null))
        {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null)
          {
            titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistDivider = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
          {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistDivider != null) artistDivider.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumDivider = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
          {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumDivider != null) albumDivider.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearDivider = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
          {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearDivider != null) yearDivider.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after layout with the new text; scrolling before
              // that would be limited by the old content height.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
              }
            }
          }
          else
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }

      case DIALOG_GET_TRACK_INFO:
      {
        // Live streams use RemoteInfoTask with a stats listener unless their URL equals
        // lastBadHtml, in which case empty stats are shown at once. Assets are read through an
        // AssetFileDescriptor by AssetInfoTask, and anything else by HttpInfoTask. Each listener
        // is given this activity and the item.
        AudioItem trackItem = pendingTrackItem;
        if (trackItem != null)
        {
          if (trackItem.type.isLiveStream())
          {
            if (isNewBadHtml(trackItem.url))
            {
              pendingTrackItem = trackItem;
              Podcast37470_StatsListener callback = new Podcast37470_StatsListener(this, trackItem);
              RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
              trackInfoTask = remoteInfoTask;
              remoteInfoTask.execute(new String[] { trackItem.url });
            }
            else
            {
              showTrackInfoDialog(trackItem, ListenerStats.empty());
            }
          }
          else
          {
            pendingTrackItem = trackItem;
            Podcast37470_TrackInfoListener callback = new Podcast37470_TrackInfoListener(this, trackItem);

            if (trackItem.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try
              {
                String asset = trackItem.url;
                String audioFolder = playlist.folder;
                // The asset path gets the playlist folder as prefix when it is non-empty: folder
                // "audio" and URL "ep1.mp3" give "audio/ep1.mp3".
                String assetPath = ((audioFolder != null) && !"".equals(audioFolder)) ? audioFolder + "/" + asset : asset;
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null)
                {
                  handler.post(new Podcast37470_BasicTrackInfo(this, trackItem));
                }
              }
            }
            else
            {
              HttpInfoTask httpTask = new HttpInfoTask(callback);
              trackInfoTask = httpTask;
              httpTask.execute(new String[] { trackItem.url });
            }
          }
        }
        else
        {
          // Without a pending item there is nothing to fetch, so an error runnable is posted.
          if (handler != null)
          {
            handler.post(new Podcast37470_TrackInfoError(this));
          }
        }
        break;
      }
    }
  }

  /**
   * "Go to current track" is visible only when the service plays this list with a current index,
   * the same test its handler applies.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    if (gotoCurrentItem != null)
    {
      boolean enabled = false;
      if ((playlist != null) && (audioService != null))
      {
        boolean isCurrentPlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));
        int currentIndex = playlist.getCurrentIndex();
        enabled = (isCurrentPlaylist && (currentIndex != -1));
      }

      gotoCurrentItem.setVisible(enabled);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes are the sound groups sent by requestRingtonePermission. On a grant the stored
   * row is set with the matching sound type; a denial, or the empty arrays of an interrupted
   * request, does nothing. In every case the pending record is cleared.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case CONTEXT_GROUP_RINGTONE:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case CONTEXT_GROUP_NOTIFICATION_SOUND:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case CONTEXT_GROUP_ALARM_SOUND:
      {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingRequestType = -1;
    pendingRequestItem = -1;
  }

  /**
   * For expandable lists the manager's stored status decides: EXPANDED starts a new expansion,
   * SAVED loads the file with the one-day age limit, and other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdLoader.onActivityRestart();

      final PlaylistStatus playlistStatus = Podcast37470_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
      {
        reloadPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylistIfStale(MAX_AGE_MILLIS);
      }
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
    configRetained = true;
    Object retained = super.onRetainCustomNonConfigurationInstance();
    return retained;
  }

  /**
   * Saves the dialog texts and flags read back in onCreate; the scroll offset is taken from the
   * live view only while the info dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerShown);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds each service once, with the flags preventing a second bind while one is pending. The
   * cache service is also started with startService so it keeps running after unbinding; if it is
   * still bound, its cache files are set and loaded again. The four receivers are registered only
   * when their fields are null, so repeated onStart calls do not register twice; onStop
   * unregisters them and nulls the fields.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // The player bar's seek bar; onStop lets it go.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && (audioCacheService != null))
    {
      audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
      audioCacheService.mergeAndLoad(CACHE_FILENAME);
    }

    if (audioCacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter playerFilter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the sync,
   * unbinds the audio service, detaches the adapter's source before the cache service goes, asks
   * for a cache save, then unbinds the cache service. Last it unregisters the receivers, drops
   * view references and hides the spinner.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Podcast37470_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylistFile();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) adapter.setPlaylistSource((PlaylistSource)null);

    // requestSave is given the service before the field is nulled below.
    AudioCacheService.requestSave(this, audioCacheService);

    if (cacheBound)
    {
      unbindService(audioCacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshSpinner();
  }

  /**
   * A swatch of -1 is ignored, keeping the previous colour.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    if (swatchColor != -1)
    {
      toolbarSwatchColor = swatchColor;
    }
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
      {
        "com.mivorio.dev453956.app976468.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * LOADED and EXPANDED replace the playlist with the manager's static loaded playlist, carry over
   * repeat and shuffle, sync it with the service and redraw. LOADED also saves the file, and
   * EXPANDED hides the spinner even when nothing was loaded. NOT_LOADED starts a full expansion,
   * and an ERROR status of ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean isCurrentPlaylist = false;
        // Decided before the playlist field is replaced, so it compares with the old list; a
        // service with no list counts as current.
        if ((audioService != null)
          && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          isCurrentPlaylist = true;
        }

        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast37470_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          // Repeat stays as set by setRepeatMode (OFF if none) and shuffle goes to SEQUENTIAL,
          // whatever the loaded file held.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshAdapter();
          savePlaylistFile();

          if (isCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          isPlaylistHeaderShown();
          isPlayerBarShown();
          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A missing or too old file leads to a full expansion from the resource arrays.
        reloadPlaylist();
      }
      else if ("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean isCurrentPlaylist = false;
        if ((audioService != null)
          && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          isCurrentPlaylist = true;
        }

        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Podcast37470_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshAdapter();

          if (isCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          isCacheEnabled();
          supportInvalidateOptionsMenu();
        }
        hideRefreshSpinner();
      }
      else if ("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev453956.app976468.Podcast37470.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusText = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS");
        if (statusText != null)
        {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status)
          {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * STATUS_CHANGE redraws the list; DELETED toasts when the URL belongs to this list; LOADED for
   * either cache file starts a sync and redraws; ERROR toasts the message when it is non-empty.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCacheEnabled();
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action)
        || "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null))
        {
          playlist.indexOfUrl(fromUri);
        }
      }
      else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if ((playlist != null) && (playlist.indexOfUrl(fromUri) != -1))
          {
            Toast.makeText(Podcast37470.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
        if ((filename != null) && (filename.equals(SHARED_CACHE_FILENAME) || filename.equals(CACHE_FILENAME)))
        {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED".equals(action))
      {
      }
      else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
        if ((errorMessage != null) && (errorMessage.length() > 0))
        {
          Toast.makeText(Podcast37470.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Ignores every broadcast unless the service plays this list. STATE_CHANGED redraws and restarts
   * the progress loop, POSITION_CHANGED moves the seek bar and time text, and ERROR shows its
   * message as the status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
        intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        // The bar takes the track's length, and the updater follows the position while it plays.
        if (seekBar != null)
        {
          seekBar.setMax(audioService.getDuration());
          // Removing pending callbacks first keeps repeated state changes from starting a second
          // updater loop that would also repost every second.
          seekBar.removeCallbacks(progressUpdater);
          seekBar.post(progressUpdater);
        }
      }
      else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(formatTime(position));
        }
        else
        {
          isPlayerBarShown();
        }
      }
      else if ("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTextShown();
      }
      else if ("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action))
      {
        String messageText = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
        if (messageText != null) setStatusText(messageText);
      }
    }
  }

  // Brings the cache state of each track in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    public CacheSyncTask() { }

    /**
     * For each item whose URL is in the cache: kept entries whose file is gone, or with external
     * storage unavailable, lose keepFile; DOWNLOADED entries become kept if the file exists or
     * reset to NONE. With a service, queued items are queued again when downloads are allowed,
     * PLAYING or STREAMING marks on other rows become STOPPED, and the current row gets STREAMING,
     * PLAYING or PAUSED from the service. Returns whether anything changed.
     */
    @Override
    protected Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = playlist;
      // Read once, so that onStop clearing the field cannot affect a pass already running.
      AudioCacheService audioCacheService = Podcast37470.this.audioCacheService;
      boolean changed = false;
      if ((currentPlaylist != null) && (audioCacheService != null))
      {
        boolean externalAvailable = StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.canDownload();

        if (audioService != null)
        {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // isCurrentItem is used only together with isSamePlaylist, so rows of another list are
          // never treated as current.
          AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
          int numberOfTracks = playlist.size();
          // The loop checks isCancelled on each row, so cancelling from startCacheSync or onStop
          // ends a pass early.
          for (int index = 0; (index < numberOfTracks) && !isCancelled(); index++)
          {
            AudioItem item = playlist.getItem(index);
            if (item == null) continue;

            String fromUri = item.url;
            boolean isCurrentItem = item.isSameAs(currentItem);
            if (audioCacheService.containsFile(fromUri))
            {
              CacheItem cacheItem = audioCacheService.getItem(fromUri);

              if (cacheItem.keepFile)
              {
                boolean fileExists = (externalAvailable && fileExists(cacheItem.fileName));
                if (!fileExists)
                {
                  audioCacheService.setKeepFile(fromUri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean fileExists = (externalAvailable && fileExists(cacheItem.fileName));
                if (fileExists)
                {
                  audioCacheService.setKeepFile(fromUri, true);
                }
                else
                {
                  audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
              {
                if (item.isDownloadable() && !item.type.isLiveStream())
                {
                  audioCacheService.queueDownload(item.url, false);
                }
              }
              else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                && (!isSamePlaylist || !isCurrentItem))
              {
                audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            if (isSamePlaylist && isCurrentItem)
            {
              if (audioService.isPlaying())
              {
                CacheItem.CacheState status = (audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                audioCacheService.setStatus(fromUri, status);
                changed = true;
              }
              else if (audioService.isPaused())
              {
                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run; kept entries whose file exists and entries
          // in other states are skipped by continue and do not count as changes.
          int numberOfTracks = playlist.size();
          for (int index = 0; (index < numberOfTracks) && !isCancelled(); index++)
          {
            AudioItem item = playlist.getItem(index);
            if (item == null) continue;

            String fromUri = item.url;
            if (audioCacheService.containsFile(fromUri))
            {
              CacheItem cacheItem = audioCacheService.getItem(fromUri);
              if (cacheItem.keepFile)
              {
                boolean fileExists = (externalAvailable && fileExists(cacheItem.fileName));
                if (fileExists) continue;
                audioCacheService.setKeepFile(fromUri, false);
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean fileExists = (externalAvailable && fileExists(cacheItem.fileName));
                if (fileExists)
                {
                  audioCacheService.setKeepFile(fromUri, true);
                }
                else
                {
                  audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                }
              }
              else
              {
                continue;
              }
              changed = true;
            }
          }
        }
      }
      else if (playlist != null)
      {
        AudioCacheService service = audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled()
    {
    }

    /**
     * Redraws only when the pass was not cancelled and changed something.
     */
    @Override
    protected void onPostExecute(Object result)
    {
      Boolean isChanged = (Boolean)result;
      if (!isCancelled() && isChanged && (recyclerView != null))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }
}
