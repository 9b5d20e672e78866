/*
 * Shows a podcast's episodes in a list and drives playback, downloads and track details through
 * two bound services (AudioService and AudioCacheService) and a playlist manager service. onCreate
 * either builds the playlist straight from array resources or, when the list is expandable, asks
 * the playlist manager to load a saved copy, and the manager's local broadcasts later swap in the
 * loaded or expanded list. onStart binds both services and registers four local receivers; onStop
 * saves, cancels background work, unbinds and unregisters, so the service and view fields are
 * meant to be used only between those two calls. CacheStatusTask reconciles each item's cache
 * state with the files on storage and with the player, and the list adapter is redrawn whenever a
 * service connects or a broadcast arrives. Row context menus, the options menu and the player
 * buttons are turned into intents or direct calls on the services.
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
 * Activity that handles selecting episodes to listen to.
 */
public class Podcast37451 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener {

  /**
   * Static, so one checker is shared by every instance; isParentReachable hands it this activity
   * and the fixed key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Assigned in onCreate; many methods below read recyclerView.getAdapter() without a null check
   * on recyclerView, so they must not run before onCreate has found the view.
   */
  protected RecyclerView recyclerView;
  /**
   * Kept so refreshList can scroll to a saved row and savePlaylistState can read the first fully
   * visible row.
   */
  protected LinearLayoutManager layoutManager;

  private LocalBroadcastManager localBroadcastManager;
  /**
   * The list on screen. It is replaced by the playlist manager's broadcasts, and
   * onServiceConnected may swap it for the service's own instance when both describe the same
   * playlist, so the two then share current index and state.
   */
  private Playlist playlist;
  /**
   * Row to start playing once both a playlist and the audio service exist, taken from the
   * launching intent's "AutoPlayTrack" extra; -1 means none, and both onServiceConnected and
   * refreshList reset it to -1 after acting on it.
   */
  private int autoPlayTrack = -1;
  private View trackInfoView;
  private int toolbarColor;
  private String statusText;
  /**
   * Volatile because the remote info task's error callback writes it; it holds the last
   * live-stream URL whose info fetch failed with code -3 or -1, and isNewBadHtml compares requests
   * against it so that URL is not fetched again.
   */
  volatile String lastBadHtml;
  private TextView currentTimeView;
  private int textColor = 0xDFFFFFFF;
  private int secondaryTextColor = 0xDFFFFFFF;
  private SeekBar seekBar;
  private TextView trackTitleView;
  /**
   * Track whose info dialog is being prepared; saved under "GettingTrackInfo" so a recreated
   * activity knows a fetch was under way.
   */
  AudioItem pendingTrackItem;
  /**
   * Running info task, kept so cancelling the progress dialog can cancel it; fetchTrackInfo clears
   * it as soon as a result arrives.
   */
  TrackInfoTask activeTask;
  /**
   * When true, the first bind or refreshList plays row 0 once the service is there; it is cleared
   * whenever one of those paths runs.
   */
  private boolean pendingRefresh;
  /**
   * True when the track resources describe an expandable list, which then comes from the playlist
   * manager (load or expand) rather than straight from resources; it is carried across recreation
   * in the saved state.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;
  /**
   * Set when a refresh spinner was asked for before the refresh menu item existed;
   * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
   */
  private boolean refreshProgressActive;
  /**
   * Whether the options menu keeps the refresh item; onCreate sets it from playlistExpandable.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  /**
   * True while the track info dialog is up; OK and cancel clear it, and onCreate uses it (with
   * pendingTrackItem) to ask for a fresh playlist load.
   */
  boolean showingTrackInfo;
  private boolean shareEnabled = true;
  /**
   * Track info dialog contents, filled by fetchTrackInfo or the asset error path and written into
   * the views by onPrepareDialog; all are saved and restored so the dialog can be rebuilt after
   * recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private PlaylistSource audioCache;

  /**
   * Set on connect and left set on disconnect; audioServiceBound tracks the binding, and
   * audioServiceStarted records that a bind has been requested so onStart and playTrack do not
   * bind twice while a connection is still pending.
   */
  private AudioService audioService;
  private boolean audioServiceBound = false;
  private boolean audioServiceStarted = false;

  /**
   * Hands the playlist to the service or adopts the service's copy, then starts any pending
   * autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The service is reached through the reference held in its ServiceBinder; the null test
      // below also covers a reference that yields nothing.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceReference.get();
      audioServiceBound = true;

      // Three cases: a service with no or an empty playlist takes this activity's list; a service
      // already on the same playlist (isSamePlaylist) keeps its instance and the activity adopts
      // it, pointing the adapter at it too; a service on a different non-empty playlist is left
      // alone, so whatever it plays keeps playing.
      if (playlist != null && audioService != null) {
        Playlist savedList = audioService.getPlaylist();
        if (savedList == null || savedList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoStart(true);
        } else {
          if (playlist.isSamePlaylist(savedList)) {
            playlist = savedList;
            audioService.playerType = 2;
            audioService.setAutoStart(true);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(savedList);
            }
          }
        }

        // Runs the cache reconciliation again now that the player's state is known, so play and
        // pause marks on the rows match the service.
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
          cacheStatusTask.execute();
        }

        // autoPlayTrack wins over pendingRefresh; both are cleared so a later rebind, for example
        // after onStop and onStart, does not restart playback.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }

      // The goto_current_track item's visibility depends on the service, so the menu is rebuilt
      // once it is bound.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last value, so playTrack can still reach
      // its bind branch after a disconnect.
      audioServiceBound = false;
    }
  };

  private boolean audioCacheBound;
  private boolean audioCacheStarted;
  private AudioCacheService audioCacheService;

  /**
   * Binds the cache service, selects its data files and gives the adapter a source of per-item
   * cache state.
   */
  private ServiceConnection audioCacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      audioCacheBound = true;
      // The shared "audio_cache.dat" becomes the current file and this activity's own "_cache.dat"
      // is merged in; the LOADED broadcast for either name reruns CacheStatusTask in
      // AudioCacheServiceReceiver.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndLoad("Podcast37451" + "_cache.dat");

      // When the cache service connects after the audio service and both are on this playlist,
      // autostart is enabled again.
      if (audioService != null && playlist != null) {
        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
          audioService.setAutoStart(true);
        }
      }

      // The adapter reads download and play states from the cache service through this source; it
      // is cleared again on disconnect and in onStop.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylistSource(audioCacheService);
      }

      cacheStatusTask = new CacheStatusTask();
      if (cacheStatusTask != null) {
        cacheStatusTask.execute();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      audioCacheBound = false;
      // The adapter loses its source here so rows stop reading a service that is gone.
      audioCache = null;

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylistSource(null);
      }
    }
  };

  /**
   * These three flags gate the ringtone, notification and alarm groups in onContextItemSelected;
   * they start false here.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareMenuVisible = true;
  private boolean blinkVisible = false;
  /**
   * Created with no looper argument, so it posts to the thread that constructs the activity, which
   * lets task callbacks hand work to the UI thread.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Each run flips currentTimeView between visible and invisible, so repeated runs make the
   * elapsed time blink.
   */
  private BlinkTimer refreshBlinker = new BlinkTimer(
      new Runnable() {
        @Override
        public void run() {
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
          }
        }
      }
  );
  private int displayRotation = -1;
  private PlayerType defaultPlayerType = PlayerType.STREAM;
  private Toast statusToast = null;
  /**
   * Copies the player position into the seek bar and elapsed time, then posts itself again after
   * 1000 ms while the service is playing; once playback stops the loop ends until STATE_CHANGED
   * posts it again.
   */
  private Runnable positionUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        // -1 means the player has no position; the text then falls back to "0:00".
        if (position != -1) {
          seekBar.setProgress(position);

          // The view is looked up lazily because it belongs to the player bar, which may not be
          // inflated when the field is first needed.
          if (currentTimeView == null) {
            currentTimeView = (TextView) Podcast37451.this.findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(position));
          }
        } else {
          seekBar.setProgress(position);

          if (currentTimeView == null) {
            currentTimeView = (TextView) Podcast37451.this.findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText("0:00");
          }
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(positionUpdater, 1000);
        }
      }
    }
  };
  /**
   * Static switch for the download entries in the row context menu; it starts true.
   */
  private static boolean cacheMenuEnabled = true;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheStatusTask cacheStatusTask;
  /**
   * Group constant and row that asked for a ringtone permission, kept across the rationale dialog,
   * the settings screen and the permission result; -1 in both means no request is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionPendingIndex = -1;
  /**
   * Label id from AnalyticsHelper, fetched once in onCreate and used for the fallback share text.
   */
  int gravityIconIndex = -1;

  /**
   * Builds the PendingIntent a finished download can fire to start playing it: a PLAY intent to
   * AudioService with the track index, player type 2, the playlist id when there is a playlist,
   * the playlist manager's preference prefix and the title when non-empty.
   */
  static PendingIntent createPlayIntent(Context context, Playlist playlist, int position,
      String title, int requestCode) {
    Intent playIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null,
        context, AudioService.class);
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", position);
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
    if (playlist != null) {
      playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", playlist.id);
    }
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast37451_PlaylistManager.getPreferenceKeyPrefix());
    if (title != null && !title.isEmpty()) {
      playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", title);
    }
    // A nested PendingIntent that asks the playlist manager to load this activity's
    // "_playlist.json", so the service can rebuild the list when it holds none.
    final Intent loadIntent = Podcast37451_PlaylistManager.createLoadIntent(context, "Podcast37451" + "_playlist.json");
    // With flags 0, getService returns an existing PendingIntent whenever request code and intent
    // match, and extras do not count in that match; a fresh code from RequestCodes.next() keeps
    // this load intent separate from earlier ones.
    playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
        context, RequestCodes.next(), loadIntent, 0));

    // For the same reason the caller passes a fresh requestCode: reusing one would hand back an
    // older PendingIntent still carrying its old track index.
    return PendingIntent.getService(context, requestCode, playIntent, 0);
  }

  /**
   * Builds share text for one track. With a title it is the title, an optional parenthesised list
   * of artist, album and formatted date (comma-separated, only the parts present), a space and the
   * URL; without a title it is the URL alone; a null track gives an empty part. Example: title "Ep
   * 5", artist "Ann", album "Live" and no date give "Ep 5 (Ann, Live) " followed by the URL. The
   * result is wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem track) {
    String nowPlayingText = "";

    if (track != null) {
      String trackTitle = track.title;
      if (trackTitle != null && trackTitle.length() > 0) {
        String trackArtist = track.artist;
        String trackAlbum = track.album;
        String trackYear = track.date;

        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          String details = trackTitle + " (";
          if (hasArtist) {
            details += trackArtist;
            if (hasAlbum) {
              details += ", " + trackAlbum;
            }
            if (hasYear) {
              // The date text is parsed by DateParser and formatted with the date and an
              // abbreviated month, following the device's locale.
              Date date = DateParser.parse(trackYear);
              details += ", " + DateUtils.formatDateTime(Podcast37451.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          } else {
            if (hasAlbum) {
              details += trackAlbum;
              if (hasYear) {
                Date date = DateParser.parse(trackYear);
                details += ", " + DateUtils.formatDateTime(Podcast37451.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
              }
            } else {
              if (hasYear) {
                Date date = DateParser.parse(trackYear);
                details += DateUtils.formatDateTime(Podcast37451.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
              }
            }
          }
          trackTitle = details + ")";
        }
        nowPlayingText = trackTitle;
        if (nowPlayingText.length() > 0) {
          nowPlayingText += " ";
        }
        nowPlayingText += track.url;
      } else {
        String trackUrl = track.url;
        if (trackUrl != null && trackUrl.length() > 0) {
          nowPlayingText = track.url;
        }
      }
    }

    // The built text goes into the listening_to format string, so even a null track yields that
    // string with an empty argument.
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  /**
   * Keeps the seek bar, elapsed time, row marks and status line in step with the player.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    // Handles the broadcasts sent by AudioService
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, and passing this check also means
      // audioService is non-null, which the setMax call below relies on.
      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
        intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
        // A state change can move play marks between rows, so the whole list is redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // The bar takes the track's length, and the updater follows the position while it plays.
        if (seekBar != null) {
          seekBar.setMax(audioService.getDuration());
          // Removing any queued updater before posting keeps a single update loop running even
          // when several state changes arrive in a row.
          seekBar.removeCallbacks(positionUpdater);
          seekBar.post(positionUpdater);
        }
      } else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position comes from the broadcast extra, defaulting to 0 when it is missing.
          int position = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          if (currentTimeView == null) {
            currentTimeView = (TextView) Podcast37451.this.findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.formatTime(position));
          }
        }
      } else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // setStatusText also stores the message, so it is restored after recreation.
          setStatusText(errorMessage);
        }
      }
    }
  }

  /**
   * Redraws rows on cache changes, reports deletions of this playlist's files and reruns the cache
   * reconciliation when one of this activity's cache files finishes loading.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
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
            // The toast is shown only when the deleted URL is an item of this playlist.
            int position = playlist.indexOfUrl(fromUri);
            if (position != -1) {
              Toast.makeText(Podcast37451.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
        // Only the two cache files this activity selects in the connection callback trigger a
        // rerun; any other filename is ignored.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37451" + "_cache.dat"))) {
          cacheStatusTask = new CacheStatusTask();
          if (cacheStatusTask != null) {
            cacheStatusTask.execute();
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
        // An empty or missing message shows nothing.
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast37451.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Runs off the UI thread, walks the playlist and corrects each item's cache entry: keep flags
   * are dropped or set to match files on storage, queued items are queued again, stale play marks
   * are stopped, and the current item takes the player's state. It returns whether anything was
   * written, and onPostExecute redraws the list only in that case. onStop cancels it, and the
   * loops check isCancelled before each item.
   */
  final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
    @Override
    protected Boolean doInBackground(Void... params) {
      boolean changed = false;
      // A local copy, because onStop sets the field to null while this may still be running; the
      // loop keeps using one stable reference.
      final AudioCacheService audioCacheService = Podcast37451.this.audioCacheService;
      if (playlist != null && audioCacheService != null) {
        // Without usable storage no cached file counts as present, so keep flags are dropped and
        // downloaded items are reset below.
        boolean canUseCache = StorageUtils.isExternalStorageAvailable();
        boolean downloadAllowed = StorageUtils.canDownload();

        // With the audio service bound the pass also fixes play states; without it (the else
        // branch) only the keep flags and downloaded states are reconciled.
        if (audioService != null) {
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the service plays another playlist, an empty AudioItem stands in for the current
          // item.
          AudioItem current = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          // Go through all items and update states from cache as needed
          final int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String fileUrl = item.url;
              boolean isCurrentItem = item.isSameAs(current);
              if (audioCacheService.containsFile(fileUrl)) {
                CacheItem cacheItem = audioCacheService.getItem(fileUrl);
                // Example: keepFile is set for "a.mp3" but external storage is not available, so
                // hasCacheFile is false, the flag is cleared and changed becomes true.
                if (cacheItem.keepFile) {
                  // Drop the 'keep' flag unless the cached file can still be used
                  boolean hasCacheFile = canUseCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                      && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                  if (!hasCacheFile) {
                    audioCacheService.setKeepFile(fileUrl, false);
                    changed = true;
                  }
                } else {
                  // A downloaded item without the keep flag is marked kept when its file exists
                  // and reset to NONE when it does not; either way the list must be redrawn.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean hasCacheFile = canUseCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                    if (hasCacheFile) {
                      audioCacheService.setKeepFile(fileUrl, true);
                    } else {
                      audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                CacheItem.CacheState itemState = cacheItem.state;
                // Items left QUEUED are queued again only when downloading is allowed, and never
                // for live streams or items that are not downloadable.
                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    audioCacheService.queueDownload(item.url, false);
                  }
                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    audioCacheService.setStatus(fileUrl, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // This runs whether or not the item has a cache entry: playing maps to STREAMING or
              // PLAYING depending on isStreaming, paused maps to PAUSED, and any other player
              // state writes nothing.
              if (isCurrentPlaylist && isCurrentItem) {
                // Set current item to correct state if it's actually playing
                CacheItem.CacheState currentStatus = CacheItem.CacheState.STOPPED;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    currentStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    currentStatus = CacheItem.CacheState.PLAYING;
                  }
                  audioCacheService.setStatus(fileUrl, currentStatus);
                  changed = true;
                } else if (audioService.isPaused()) {
                  currentStatus = CacheItem.CacheState.PAUSED;
                  audioCacheService.setStatus(fileUrl, currentStatus);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the player the same keep-flag rules apply: a kept item with its file present,
          // or an item that is not DOWNLOADED, is skipped with continue, so changed becomes true
          // only when something was written.
          final int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String fileUrl = item.url;
              if (audioCacheService.containsFile(fileUrl)) {
                CacheItem cacheItem = audioCacheService.getItem(fileUrl);
                if (cacheItem.keepFile) {
                  // Drop the 'keep' flag unless the cached file can still be used
                  boolean hasCacheFile = canUseCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                      && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (hasCacheFile) {
                    continue;
                  }
                  audioCacheService.setKeepFile(fileUrl, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  boolean hasCacheFile = canUseCache && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                      && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (hasCacheFile) {
                    audioCacheService.setKeepFile(fileUrl, true);
                  } else {
                    audioCacheService.setStatus(fileUrl, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // A cancelled run never touches the adapter, which onStop has detached by then.
      if (!isCancelled() && changed) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {

    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    // Handles the broadcasts sent by SetRingtoneService
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev453956.app976468.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies playlist manager results: a loaded or expanded list replaces the one on screen and is
   * handed to the player when it was playing the old one.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    // Handles the broadcasts sent by the playlist manager service
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Worked out before the field is replaced: true when the service holds no playlist or
        // holds the same playlist as the list shown so far, so the service then follows the new
        // list.
        boolean playlistPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast37451.this.playlist));
        // Every load keeps the repeat mode of the list shown until now (OFF at first) and takes
        // shuffle from getShuffleMode.
        Playlist.RepeatMode repeatMode = Podcast37451.this.playlist != null ? Podcast37451.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager hands over the result through its static current playlist rather than
        // through the broadcast.
        Playlist playlist = Podcast37451_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Podcast37451.this.playlist = playlist;
          Podcast37451.this.playlist.repeatMode = repeatMode;
          Podcast37451.this.playlist.shuffleMode = shuffleMode;
          // Order matters: the service's track and state are carried into the new list before the
          // adapter shows it and before it is saved, so the saved copy and the rows agree with the
          // player.
          setCurrentPlaylistFromReceiver(Podcast37451.this.playlist);
          refreshList();
          // Only a loaded list is saved here; an expanded list is not, because refreshPlaylist
          // already asked the manager to save after expanding.
          savePlaylist();
          if (playlistPlaying) {
            audioService.setPlaylist(Podcast37451.this.playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved list could be loaded, the list is rebuilt by expanding the resources
        // instead.
        refreshPlaylist();
      } else if ("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistPlaying = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast37451.this.playlist));
        Playlist.RepeatMode repeatMode = Podcast37451.this.playlist != null ? Podcast37451.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Podcast37451_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Podcast37451.this.playlist = playlist;
          Podcast37451.this.playlist.repeatMode = repeatMode;
          Podcast37451.this.playlist.shuffleMode = shuffleMode;
          setCurrentPlaylistFromReceiver(Podcast37451.this.playlist);
          refreshList();
          if (playlistPlaying) {
            audioService.setPlaylist(Podcast37451.this.playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // The spinner stops after any expand broadcast, even when the manager has no playlist to
        // hand over.
        stopRefreshProgress();
      } else if ("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing on a successful save
      } else if ("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              // Only expand errors end the refresh spinner; load and save errors leave the screen
              // as it is.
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
   * Gives the service a new copy of the playlist while keeping the track it is on. Both callers
   * have already stored newPlaylist in the field, so the isEqual test compares the service's list
   * with the new one. If they differ and are not the same playlist, the service keeps its own
   * list. Otherwise the service's index is kept, or looked up again, and the service's playback
   * state is copied over.
   */
  private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqual(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the track the service is on selected in the new playlist
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at its current item in the new list.
          // Otherwise the item is looked up in the new list, first as an item and then by URL; -1
          // if neither matches.
          if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(current.url);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the state lets the row menu, which reads playlist.state, show the right play,
        // pause and stop entries.
        newPlaylist.state = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * Called by the info tasks when a fetch ends, possibly off the UI thread, so the dialog work is
   * posted to uiHandler. activeTask and pendingTrackItem are cleared at once, so a later cancel or
   * a saved state no longer refers to the finished fetch. Example with stats: track title "Radio"
   * and song title "Live set" give "Radio", two line separators and "Live set", and the server
   * block lists online or offline (online when serverStatus is non-zero), current and unique
   * listeners, peak, maximum and bitrate on separate lines.
   */
  private void fetchTrackInfo(final AudioItem track, final ListenerStats result) {
    activeTask = null;
    pendingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          /* This method is called on the UI thread */
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String crlf = System.getProperty("line.separator");
          // ListenerStats.empty() is compared by identity and treated like null: only the track
          // title is shown, with no server section.
          if (result == null || result == ListenerStats.empty()) {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
          } else {
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = track.title + crlf + crlf + result.getSongTitle();
            } else {
              trackInfoTitle = track.title;
            }
            trackInfoShoutcast = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Artist, album and year are emptied, so onPrepareDialog hides those sections; the
          // scroll is reset to the top for the new description.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(track.url);
        }
      });
    }
  }

  /**
   * True for a non-null URL that differs from the last URL whose remote fetch failed; a null URL
   * gives false.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Rebuilds the list by expansion: an empty playlist with this activity's path, manual saving,
   * repeat off and the episode detail class is published as the manager's current playlist, then
   * the EXPAND intent names the four track arrays and the JSON file and asks for a save
   * afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the
   * spinner started here.
   */
  private void refreshPlaylist() {
    final Intent expandIntent = new Intent("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast37451_PlaylistManager.class);
    Playlist.Builder builder = new Playlist.Builder(this);
    builder.path = "Podcast37451" + "/podcast_playlist_" + "976468_" + "453956_" + 37451;
    builder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37451_Episode";
    Playlist playlist = builder.build();
    Podcast37451_PlaylistManager.setCurrentPlaylist(playlist);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37451_track_files);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37451_track_titles);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37451_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37451_track_types);
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37451" + "_playlist.json");
    expandIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    startRefreshProgress();
  }

  /**
   * Asks the manager to load the saved JSON list if it is no older than maxAgeMillis; the answer
   * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to refreshPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent loadIntent = new Intent("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.action.LOAD", null,
        Podcast37451.this, Podcast37451_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37451" + "_playlist.json");
    loadIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Shows the current playlist: the first call creates the adapter with the cache service (null if
   * not yet bound), later calls swap the list and source into the existing one. It then scrolls to
   * the row saved by savePlaylistState and starts any pending autoplay.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37451));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setPlaylistSource(audioCacheService);
        }
      }
    }
    // getPreferences is private to this activity, so "listIndex" here is the value
    // savePlaylistState wrote, 0 when nothing was saved.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int firstPosition = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstPosition);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Autoplay starts only when the player is stopped, or paused on another playlist, so it
        // does not interrupt playback or resume a paused track of this list; autoPlayTrack is
        // cleared either way.
        if (audioService.isStopped()
            || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingRefresh) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isCurrent)) {
          playTrack(0);
        }
      } else {
        // With nothing pending the method returns before pendingRefresh is touched.
        return;
      }
      pendingRefresh = false;
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a click on a row that is being removed, are ignored.
    if (position < 0) {
      return;
    }
    Intent intent = new Intent(this, Podcast37451_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    // The episode screen reads the list from the manager's static current playlist, so it is
    // published before the intent is sent.
    Podcast37451_PlaylistManager.setCurrentPlaylist(playlist);

    // The episode screen is opened through the interstitial helper, which receives the intent
    // wrapped in an AdInterstitialAction.
    AdLoader.showInterstitial(this, new AdInterstitialAction(this, intent));
  }

  /**
   * Starts playing one row: the playlist's current index moves there, the service gets the
   * playlist, and a play intent carries the index and, when the cache service knows a saved
   * position for the URL, a SEEK_TO value. Example: getProgress returns 42000, so SEEK_TO 42000 is
   * sent; -1 sends none. Nothing plays while audioService is null; onServiceConnected covers
   * autoplay in that case.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (adapter != null) {
      selectedItem = adapter.getItem(position);
    }
    if (selectedItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoStart(true);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", position);
      if (audioCacheService != null) {
        int progress = audioCacheService.getProgress(selectedItem.url);
        if (progress >= 0) {
          intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", progress);
        }
      }
      startService(intent);
      // Clearing the view makes the next setStatusText look the title view up again.
      trackTitleView = null;
      // Reached only with audioService set but not bound, which happens after a disconnect, so the
      // service is bound again here.
      if (!audioServiceBound) {
        audioServiceStarted = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Applies a repeat mode to the service and the playlist and stores its name under "REPEAT_MODE"
   * in a fixed shared preferences file; commit writes synchronously. One toast is kept and reused,
   * so quick taps replace its text instead of queueing several toasts.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (statusToast == null) {
          statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
          statusToast.setText(message);
          statusToast.show();
        }
      }
    }
  }

  /**
   * Builds the row context menu. Each item's id is the row position and its group id is the
   * action, which onContextItemSelected reads back. A remote, downloadable, not yet cached item
   * gets download and stream entries chosen by its cache status; any other item gets play, pause
   * and stop entries chosen by the playlist's state.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.url)) {
          // It's streamable and isn't a file in our cache yet
          String fileUrl = item.url;
          if (cacheMenuEnabled) {
            CacheItem.CacheState status = audioCacheService.getStatus(fileUrl);
            // Example: status NONE offers download-and-play, download and stream; DOWNLOADING
            // offers only cancel download; STREAMING offers download but not download-and-play,
            // and no stream entry.
            boolean canDownload = status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING;
            if (canDownload) {
              if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
                menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
          }
          boolean isDownloading = audioCacheService.getStatus(fileUrl) == CacheItem.CacheState.DOWNLOADING;
          if (isDownloading) {
            menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
          }
          CacheItem.CacheState streamStatus = audioCacheService.getStatus(item.url);
          boolean canStream = streamStatus != CacheItem.CacheState.STREAMING && streamStatus != CacheItem.CacheState.DOWNLOADING
              && streamStatus != CacheItem.CacheState.DOWNLOADED && streamStatus != CacheItem.CacheState.PLAYING;
          if (canStream) {
            menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
          }
          // A row counts as current only when the service is on this same playlist and the row is
          // the playlist's current index.
          boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrent(position);
          if (isCurrentTrack && audioService.isPlaying()) {
            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.url) > 0) {
            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
              && playlist.isCurrent(position);
          // playlist.state is the player state copied in by setCurrentPlaylistFromReceiver.
          AudioService.PlaybackState playerState = playlist.state;
          if (!isCurrentTrack || playerState != AudioService.PlaybackState.Playing) {
            menu.add(CONTEXT_MENU_GROUP_PLAYER, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack) {
            if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
              menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            }
            if (playerState != AudioService.PlaybackState.Stopped) {
              menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          } else {
            if (audioCacheService.getProgress(item.url) > 0) {
              menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          if (item != null && audioCacheService.isCached(item.url)) {
            menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share and track info are added for any valid row, with or without the cache service.
      if (shareEnabled) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
      menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }
  }

  /**
   * Second step of setting a ringtone after write-settings access. Without storage permission it
   * shows the rationale dialog when the platform asks for one, else requests directly; the request
   * code is the menu group, so onRequestPermissionsResult can tell which sound type to set. With
   * permission it sets the sound at once and clears the pending state.
   */
  private void ensureStoragePermission(int ringtoneType, int position) {
    permissionRequestCode = ringtoneType;
    permissionPendingIndex = position;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String permissionMessage = getString(R.string.file_save_permission_request);
        showPermissionRationale(permissionMessage, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Requests with permissionRequestCode, which holds the same group value passed to
                // this method.
                ActivityCompat.requestPermissions(Podcast37451.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionPendingIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            permissionPendingIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      switch (ringtoneType) {
        case CONTEXT_MENU_GROUP_RINGTONE:
          setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case CONTEXT_MENU_GROUP_NOTIFICATION:
          setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case CONTEXT_MENU_GROUP_ALARM:
          setAsRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      permissionRequestCode = -1;
      permissionPendingIndex = -1;
    }
  }

  /**
   * One listener serves both buttons, told apart by the which argument; the cancel listener covers
   * back presses and taps outside, which otherwise would leave the pending request set.
   */
  private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Below Android 6.0 (API 23) writing system settings needs no runtime grant, so this returns
   * true there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
      return false;
    }
    return true;
  }

  /**
   * First step when write-settings access is missing: after the rationale, the system screen for
   * this package is opened with request code 50, and onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int position) {
    permissionRequestCode = ringtoneType;
    permissionPendingIndex = position;
    String permissionMessage = getString(R.string.write_settings_permission_request);
    showPermissionRationale(permissionMessage, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:com.mivorio.dev453956.app976468"));
            startActivityForResult(settingsIntent, 50);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            permissionPendingIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        permissionRequestCode = -1;
        permissionPendingIndex = -1;
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // resultCode is not used; the permission is checked again instead, and the storage step
    // follows only if it is now granted and a request is still pending.
    if (requestCode == 50) {
      boolean canWriteSettings = canWriteSettings();
      if (canWriteSettings) {
        if (permissionRequestCode != -1 && permissionPendingIndex != -1) {
          ensureStoragePermission(permissionRequestCode, permissionPendingIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionPendingIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String ringtoneTypeName(int type) {
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resourceId);
  }

  /**
   * Checks, in order: storage mounted, playlist present, row valid, not a live stream, and a phone
   * radio for TYPE_RINGTONE (a missing TelephonyManager counts as a phone). Each failure shows its
   * own toast; otherwise SetRingtoneService receives the item, the playlist folder and the type.
   */
  private void setAsRingtone(int selectedPosition, int ringtoneType) {
    boolean isExternalStorageAvailable = false;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      isExternalStorageAvailable = true;
    }
    if (isExternalStorageAvailable) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(selectedPosition) ? playlist.getItem(selectedPosition) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(Podcast37451.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            boolean isMobileConnected = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            if (!isMobileConnected && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Podcast37451.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent ringtoneIntent = new Intent(Podcast37451.this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_ITEM", item);
              ringtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneIntent);
            }
          }
        } else {
          Toast.makeText(Podcast37451.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Podcast37451.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Podcast37451.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast37451_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The list's own size does not change with its content, which setHasFixedSize lets
    // RecyclerView rely on.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Fetched once per instance; -1 means not yet fetched.
    if (gravityIconIndex == -1) {
      gravityIconIndex = AnalyticsHelper.getLabelId(this);
    }

    boolean trackInfoPending = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A dialog that was showing, or a fetch that was in flight, counts as pending track info,
      // which makes onCreate ask for a fresh playlist load below.
      trackInfoPending = showingTrackInfo || pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      // A spinner that was still pending is carried over so onCreateOptionsMenu can start it
      // again.
      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // When the manager is already loading (for example after a rotation) no second load is
    // started; expandability is worked out here only on a fresh start, as the saved state already
    // holds it otherwise.
    pendingRefresh = false;
    boolean isListLoading = Podcast37451_PlaylistManager.isLoading(this);
    if (isListLoading) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37451_track_types, R.array.Podcast37451_track_files);
        needRefreshAction = playlistExpandable;
      }
      boolean isExpanding = Podcast37451_PlaylistManager.isExpanding(this);
      if (isExpanding) {
        startRefreshProgress();
      }
    } else {
      // Expandable lists come from the manager; the others are built synchronously from the four
      // track arrays and shown right away.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37451_track_types, R.array.Podcast37451_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        boolean isDetailActivityShowing = showingTrackInfo || trackInfoPending;
        // Max age 0 forces a fresh load while track info is open; otherwise a saved list up to
        // 86400000 ms (24 × 60 × 60 × 1000, one day) old is accepted.
        loadPlaylist(isDetailActivityShowing ? 0L : 86400000L);
      } else {
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Podcast37451" + "/podcast_playlist_" + "976468_" + "453956_" + 37451;
        Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Podcast37451_track_files, R.array.Podcast37451_track_titles,
            R.array.Podcast37451_track_descriptions, R.array.Podcast37451_track_types);
        resourceBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37451_Episode";
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // The rotation at creation time is kept in displayRotation.
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffle = audioService.getShuffleMode();
      } else {
        shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffle;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast37451_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  /**
   * Example: "Podcast" lowercased plus "_event" gives "podcast_event".
   */
  private static String analyticsEventName() {
    String activityType = "Podcast";
    return activityType.toLowerCase() + "_event";
  }

  /**
   * Binds the services and registers the receivers each time the activity becomes visible. The
   * audio service is only bound, with BIND_AUTO_CREATE, while the cache service is started as well
   * as bound, which keeps it running after onStop unbinds. Each receiver is registered only when
   * its field is null, matching onStop, which unregisters and nulls it.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // The player bar's seek bar; onStop lets it go.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    defaultPlayerType = PodcastPreferences.getDefaultPlayMode(this);
    // Both flags are checked because bound stays false until the connection callback, and started
    // stops a second bind request while the first is pending.
    if (!audioServiceBound && !audioServiceStarted) {
      audioServiceStarted = true;
      Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, Podcast37451.this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!audioCacheBound && !audioCacheStarted) {
      audioCacheStarted = true;
      Intent serviceIntent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null,
          this.getApplicationContext(), AudioCacheService.class);
      startService(serviceIntent);
      bindService(serviceIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndLoad("Podcast37451" + "_cache.dat");
    }
    if (audioCacheServiceReceiver == null) {
      IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioCacheServiceReceiver, downloadFilter);
      }
    }
    if (audioServiceReceiver == null) {
      IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
      downloadFilter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, downloadFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter listManagerFilter = new IntentFilter("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_LOADED");
      listManagerFilter.addAction("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      listManagerFilter.addAction("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_SAVED");
      listManagerFilter.addAction("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      listManagerFilter.addAction("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.broadcast.ERROR");
      listManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, listManagerFilter);
      }
    }
  }

  /**
   * Puts an indeterminate progress view on the refresh item. Without the item the flag stays set,
   * and onCreateOptionsMenu calls this again once the item exists.
   */
  private void startRefreshProgress() {
    refreshProgressActive = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      refreshProgressActive = false;
    }
  }

  private void stopRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshProgressActive = false;
  }

  /**
   * Order matters: the playlist is saved while the manager is idle, the cache task is cancelled
   * before the services it reads are unbound, the adapter drops its source before the cache
   * service goes away, and requestSave runs before audioCacheService is set to null.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // Saving is skipped while the manager is saving or expanding, leaving the list being written
    // alone.
    if (playlistExpandable && !Podcast37451_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheStatusTask != null) {
      cacheStatusTask.cancel(true);
      cacheStatusTask = null;
    }
    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarted = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setPlaylistSource(null);
    }
    AudioCacheService.requestSave(this, audioCacheService);
    if (audioCacheBound) {
      unbindService(audioCacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    // The seek bar is dropped here and looked up again in onStart.
    seekBar = null;

    stopRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * True only when both exist and the service is on the same playlist as this screen; receivers
   * and the prev and next buttons use it.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the dialog only while it shows; otherwise the last stored
    // value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    retainingConfig = false;
  }

  /**
   * Saves the first fully visible row (0 when none is) under "listIndex" for refreshList, plus the
   * playlist's state name and current index.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPosition == RecyclerView.NO_POSITION) {
        firstPosition = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The intent carries only the file name; the list is published through setCurrentPlaylist just
   * before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37451.PlaylistManager.action.SAVE", null,
        this, Podcast37451_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", "Podcast37451" + "_playlist.json");
    Podcast37451_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadBanner(this, adLayout);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int actionBarBackgroundColor, int statusbarBackgroundColor) {
    // -1 means no swatch colour, so the previous toolbar colour is kept.
    if (actionBarBackgroundColor != -1) {
      toolbarColor = actionBarBackgroundColor;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Stores the text for onSaveInstanceState and shows it in the track title view, looking the view
   * up if it was cleared.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) Podcast37451.this.findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Pins share to the toolbar when shareMenuVisible; the refresh item is kept only when
   * needRefreshAction is set and then becomes the item the spinner replaces, replaying a spinner
   * requested earlier.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive) {
        startRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * The request code is the menu group that ensureStoragePermission used, so a grant sets that
   * sound type for the pending row; any other code goes to the superclass. The pending state is
   * cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_MENU_GROUP_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionPendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_MENU_GROUP_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionPendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_MENU_GROUP_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(permissionPendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionPendingIndex = -1;
  }

  /**
   * Managed dialogs are created once and reused by showDialog until removeDialog; onPrepareDialog
   * fills them on each showing.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this)
            .inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Clearing the flag stops the dialog from being restored after recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(Podcast37451.this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                // Cancelling the progress dialog cancels the fetch and clears the pending item, so
                // nothing is restored for it.
                if (activeTask != null) {
                  activeTask.cancel(true);
                  activeTask = null;
                  pendingTrackItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            }
        );
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Fills the track info dialog from the trackInfo fields. The artist, album, year, server and
   * description sections are each shown with their heading and divider only when their text is
   * non-empty, and an empty title falls back to track_has_no_title.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        // A dialog re-shown by the system after the flag was cleared, or before the view exists,
        // is left as it is.
        if (!showingTrackInfo || trackInfoView == null) {
          return;
        }
        TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (title != null) {
          title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artist = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artist != null) {
            artist.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (artist != null) {
            artist.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        View album = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (album != null) {
            album.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (album != null) {
            album.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        View year = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (year != null) {
            year.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (year != null) {
            year.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcast != null) {
            shoutcast.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcast != null) {
            shoutcast.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        View description = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (description != null) {
            description.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              // The scroll is posted so it runs after the new text is laid out; scrolling at once
              // would be limited by the old content height.
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (description != null) {
            description.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        return;

      case DIALOG_GETTING_TRACK_INFO:
        // The info fetch starts here, each time the progress dialog is shown. Live streams use
        // RemoteInfoTask unless the URL matches lastBadHtml; assets use AssetInfoTask; everything
        // else uses HttpInfoTask. All of them report to fetchTrackInfo.
        final AudioItem track = pendingTrackItem;
        if (track != null) {
          if (track.type.isLiveStream()) {
            // For a URL whose remote fetch failed earlier the dialog is shown at once with empty
            // stats, which gives the title only.
            if (isNewBadHtml(track.url)) {
              pendingTrackItem = track;
              RemoteInfoTask artworkTask = new RemoteInfoTask(new RemoteInfoTask.DownloadListener() {
                @Override
                public void onResult(ListenerStats result) {
                  fetchTrackInfo(track, result);
                }

                @Override
                public void onError(String url, int code) {
                  // Only codes -3 and -1 record the URL as bad; later requests for it then skip
                  // the remote fetch.
                  if (code == -3 || code == -1) {
                    lastBadHtml = url;
                  }
                }
              });
              activeTask = artworkTask;
              artworkTask.execute(new String[]{track.url});
            } else {
              fetchTrackInfo(track, ListenerStats.empty());
            }
            return;
          }
          pendingTrackItem = track;
          TrackInfoCallback callback = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              // The callback passes null, so only the track's title and description are shown,
              // without server details.
              fetchTrackInfo(track, null);
            }
          };
          if (track.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            activeTask = assetTask;
            try {
              String assetUrl = track.url;
              String folder = playlist.folder;
              // Example: folder "ep" and URL "a.mp3" open "ep/a.mp3"; an empty or null folder
              // opens the URL as given.
              String encodedFilename = folder != null && !"".equals(folder) ? folder + "/" + assetUrl : assetUrl;
              AssetFileDescriptor[] assets = new AssetFileDescriptor[1];
              assets[0] = getAssets().openFd(encodedFilename);
              assetTask.execute(assets);
            } catch (IOException e) {
              e.printStackTrace();
              activeTask = null;
              pendingTrackItem = null;
              if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = track.title;
                    trackInfoDescription = track.description;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = "";
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }
            return;
          }
          HttpInfoTask httpTask = new HttpInfoTask(callback);
          activeTask = httpTask;
          httpTask.execute(new String[]{track.url});
        } else {
          // With no pending item, for example after a restored state that had none, the progress
          // dialog is just removed.
          if (uiHandler != null) {
            uiHandler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        return;

      default:
        break;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Items not handled here, and repeat items when there is no playlist, go to the superclass.
    boolean isHandled = true;
    Intent intent;

    Playlist playlist = this.playlist;
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;

      case R.id.goto_current_track:
        Playlist list = this.playlist;
        if (list != null && audioService != null) {
          boolean isCurrent = list.isSamePlaylist(audioService.getPlaylist());
          int pos = list.getCurrentIndex();
          // The episode screen opens only when the service is on this playlist and a track is
          // current; otherwise the no_current_track toast is shown, since the break inside the if
          // skips it.
          if (isCurrent && pos != -1) {
            intent = new Intent(this, Podcast37451_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", pos);
            Podcast37451_PlaylistManager.setCurrentPlaylist(this.playlist);

            startActivity(intent);
            break;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        // The scroll position is saved first so refreshList can restore it after the expanded list
        // arrives.
        savePlaylistState();
        refreshPlaylist();
        // Report the event to analytics
        Podcast37451.analyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.share:
        String nowPlayingText = "";
        // Example: with an active service whose now-playing text is "Song", the share text is
        // listening_to with "Song", a space and the current URL; when the text is empty or equals
        // no_track, only the URL is used.
        if (audioService != null && audioService.isActive()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = trackTitle;
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += track.url;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        // With neither a playing track nor a current row, the share text falls back to
        // listening_to with the analytics label.
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, gravityIconIndex));
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(emailIntent);
        break;

      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        isHandled = false;
        break;

      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        isHandled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          // Turn repeat off
          setRepeatMode(repeatMode, null);
        } else {
          isHandled = false;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          // Repeat the current song
          setRepeatMode(repeatMode, null);
        } else {
          isHandled = false;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          // Repeat all songs
          setRepeatMode(repeatMode, null);
        } else {
          isHandled = false;
        }
        break;

      default:
        isHandled = false;
        break;
    }

    if (!isHandled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Uses the same rule as goto_current_track in onOptionsItemSelected: visible only while the
    // service is on this playlist and a track is current.
    MenuItem cwhItem = menu.findItem(R.id.goto_current_track);
    if (cwhItem != null) {
      boolean visible = false;
      Playlist list = this.playlist;
      if (list != null && audioService != null) {
        boolean isCurrent = this.playlist.isSamePlaylist(audioService.getPlaylist());
        int pos = this.playlist.getCurrentIndex();
        visible = (isCurrent && pos != -1) ? true : false;
      }
      cwhItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play hands the playlist to the service and starts the current row, or row 0 when there
          // is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast37451.this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
          startService(playIntent);

          // report this event to analytics
          Podcast37451.analyticsEventName();
          String eventData = getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast37451.this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast37451.this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        // Prev and next are sent to the service only when it is on this playlist; otherwise only
        // the local list's cursor moves and the rows are redrawn, without playing anything.
        if (isPlaylistPlaying()) {
          Intent backIntent = new Intent(audioService.getPreviousAction(), null, Podcast37451.this, audioService.getClass());
          startService(backIntent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Podcast37451.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast37451.this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(Podcast37451.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          String message = getString(R.string.audio_shuffle_is_on);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          String message = getString(R.string.audio_shuffle_is_off);
        }
      } else if (viewId == R.id.indicator_repeat) {
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
        // new mode.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        String message;
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            message = getString(R.string.repeating_current_song);
            setRepeatMode(repeatMode, message);
            break;

          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            message = getString(R.string.repeating_all_songs);
            setRepeatMode(repeatMode, message);
            break;

          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            message = getString(R.string.repeat_is_off);
            setRepeatMode(repeatMode, message);
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position and the group id the action, as set in
   * onCreateItemContextMenu; an id of -1 is passed to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    int group = item.getGroupId();
    Intent intent;
    switch (group) {
      case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each tap gets a fresh request code so its play PendingIntent keeps its own track
            // index.
            int requestCode = RequestCodes.next();
            PendingIntent autoPlayIntent = createPlayIntent(this, playlist, position, audioItem.title, requestCode);
            if (autoPlayIntent != null) {
              // With the cache service bound the download starts directly; otherwise a DOWNLOAD
              // intent carries the URL, the autoplay flag and the play PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.url, false, true, autoPlayIntent);
              } else {
                intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
                intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }
              // Report the event to analytics
              Podcast37451.analyticsEventName();
              String eventData = getActivityTitleForAnalytics();
            } else {
              Toast.makeText(Podcast37451.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // Only the pending item is set here; onPrepareDialog for the progress dialog starts
            // the actual fetch.
            pendingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_SHARE:
        if (shareEnabled) {
          intent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String nowPlayingText = buildNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, gravityIconIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(Podcast37451.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(Podcast37451.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_RINGTONE:
        // Each sound type first needs write-settings access, then storage permission; both steps
        // keep the group and row in permissionRequestCode and permissionPendingIndex.
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            ensureStoragePermission(CONTEXT_MENU_GROUP_ALARM, position);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              // The same download as above, but without an autoplay intent.
              audioCacheService.queueDownload(audioItem.url, false);
            } else {
              intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
              intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.url);
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_DELETE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(audioItem.url);
            } else {
              intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
              startService(intent);
            }
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_STREAM:
      case CONTEXT_MENU_GROUP_PLAYER:
        // Stream and play both go through playTrack, which resumes from any saved position.
        playTrack(position);
        // Report the event to analytics
        Podcast37451.analyticsEventName();
        getActivityTitleForAnalytics();
        return true;

      case CONTEXT_MENU_GROUP_PAUSE:
        if (audioService != null && playlist != null) {
          // Pause and stop act only on the row the service is playing in this playlist; other rows
          // are ignored.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_STOP:
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;

      case CONTEXT_MENU_GROUP_REWIND:
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          // The playing row is sought to 0 and its saved position cleared; any other row only has
          // its saved position cleared, then the rows are redrawn.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(position), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(position), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // When coming back to an expandable list, an EXPANDED status triggers a new expansion and a
    // SAVED status loads the saved list with a one-day max age; other statuses do nothing.
    if (playlistExpandable) {
      AdLoader.onActivityRestart();
      PlaylistStatus status = Podcast37451_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        refreshPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  // Group ids of the items in the track context menu
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  /**
   * The ringtone, notification and alarm values also serve as permission request codes in
   * ensureStoragePermission and onRequestPermissionsResult, so changing them changes which
   * permission results this activity handles itself.
   */
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  /**
   * Download, stream and playback groups are matched in onContextItemSelected, so each value must
   * stay distinct from the other groups.
   */
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_STREAM = 14;
  private static final int CONTEXT_MENU_GROUP_PLAYER = 15;
  private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
  private static final int CONTEXT_MENU_GROUP_STOP = 17;
  private static final int CONTEXT_MENU_GROUP_REWIND = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE = 19;

  /**
   * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the info fetch starts when
   * DIALOG_GETTING_TRACK_INFO is prepared.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;
}
