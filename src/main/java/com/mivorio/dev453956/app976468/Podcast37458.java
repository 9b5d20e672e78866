/*
 * Shows a podcast's episode list in a RecyclerView and controls playback and downloads through two
 * bound services: AudioService plays tracks and AudioCacheService tracks download and cache state
 * per url. The playlist is either built directly from resource arrays or loaded and expanded by
 * the Podcast37458_PlaylistManager service, whose broadcasts replace the playlist field and hand
 * it to the audio service while keeping its current track. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * every callback that touches a service first checks it for null. Context-menu groups map each row
 * to play, pause, stop, rewind, download, delete, share, ringtone and track-info actions. Track
 * info is fetched by a background task and shown through two managed dialogs whose text survives
 * recreation in the saved instance state.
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
import android.content.res.AssetManager;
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
 * Besides its own button clicks, it receives row clicks and context-menu creation from
 * PlaylistAdapter, which refreshList builds with this activity passed as both listeners.
 */
public class Podcast37458 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener {

	/**
	 * Intent extra holding a track index to start once both the playlist and the audio service are
	 * ready; -1 when the extra is absent.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Key in the named preferences file written by setRepeatMode; the value stored is the
	 * RepeatMode enum name, so renaming an enum constant changes what is stored.
	 */
	private static final String PREF_LAST_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys live in this activity's own preferences file (getPreferences) and are
	 * written together by savePreferences; in this class only the list index is read back, by
	 * refreshList to restore the scroll position.
	 */
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_LIST_INDEX = "listIndex";

	/**
	 * Static, so one value is shared by every instance; it gates the download and
	 * download-and-play items in the row context menu.
	 */
	private static boolean showDownloadOptions = true;

	/**
	 * One checker shared by every instance and consulted by isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * decides whether onCreate asks the manager to load or builds the list from resources, whether
	 * onStop saves the list, and whether onRestart reloads it; it is kept across recreation in the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once a playlist and the audio service are both present;
	 * refreshList and the service connection clear it when they act on it, and onCreate resets it
	 * to false.
	 */
	private boolean autoPlayPending;

	/**
	 * A ringtone request parked while a permission dialog or the system write-settings screen is
	 * open; -1 in both fields means nothing is pending. The fields are cleared on cancel, denial,
	 * or once the ringtone request has been handed on.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Each flag gates one ringtone context-menu group in onContextItemSelected (notification is
	 * group 2, alarm 3, ringtone 1); while a flag is false its group does nothing.
	 */
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;
	private boolean ringtonePermissionPending = false;

	/**
	 * One toast reused for repeat-mode messages, so a new message replaces the text of the one on
	 * screen instead of queueing another toast behind it.
	 */
	private Toast toast = null;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Taken from the binder in playerConnection and cleared in onDestroy; it is null until the
	 * first connection, so every caller checks it first.
	 */
	private AudioService audioService;
	/**
	 * Bound is set only by the connection callback; binding marks a bindService call that has been
	 * made but not yet answered, so onStart does not bind a second time. onStop clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when cacheConnection connects and cleared in onStop; the adapter reads download states
	 * from it as its playlist source.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * The most recently started cache-reconciling task; a new one starts on each service
	 * connection and on each cache load, and onStop cancels whichever is current.
	 */
	private UpdateCacheTask updateCacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while the track-info dialog is open; saved across recreation, where it also makes
	 * onCreate load the playlist with a maximum age of 0.
	 */
	boolean showingTrackInfo;
	private int toolbarColor;
	private Playlist playlist;
	private String statusText;
	/**
	 * Label resource used for the fallback share text; resolved once in onCreate while it still
	 * holds -1.
	 */
	int appIconRes = -1;
	private PlaylistSource playlistSource;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it once the item is created; saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; set only for playlists the manager expands.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	/**
	 * Text for the track-info dialog, filled by setTrackInfo and saved in onSaveInstanceState so
	 * the dialog can be filled again after recreation; an empty or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; the context menu sets it before showing the progress
	 * dialog, and onPrepareDialog reads it to choose the fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a stream url by isNewHtml; declared volatile, so a write from one thread is
	 * seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Vertical scroll offset of the track-info text, captured on save and applied after the dialog
	 * is laid out.
	 */
	int trackInfoScrollY;
	private PlayerType playerType = PlayerType.STREAM;
	private int autoPlayTrack = -1;
	private int savedPosition = -536870913;
	private int savedDuration = -536870913;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;
	/**
	 * Which visibility the current-time label takes on the next blink tick.
	 */
	private boolean redrawBlink = false;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label between visible and invisible, alternating because
	 * redrawBlink is inverted after every use; nothing happens before the label has been looked
	 * up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(redrawBlink ? View.VISIBLE : View.INVISIBLE);
				redrawBlink = !redrawBlink;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label, then reposts itself one
	 * second later only while the service reports playing, so the loop ends by itself when
	 * playback pauses or stops and the audio-service receiver restarts it on the next state
	 * change.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			// A position of -1 comes back when the service has none; that case shows 0:00 instead
			// of formatting the number.
			int pos = audioService.getPosition();
			if (pos != -1) {
				seekBar.setProgress(pos);

				// The label is looked up lazily and kept, so the view search runs once until the
				// field is dropped.
				if (timeCurrentView == null) {
					timeCurrentView = (TextView) findViewById(R.id.time_current);
				}
				if (timeCurrentView != null) {
					timeCurrentView.setText(TimeFormatter.formatTime(pos));
				}
			} else {
				seekBar.setProgress(pos);

				if (timeCurrentView == null) {
					timeCurrentView = (TextView) findViewById(R.id.time_current);
				}
				if (timeCurrentView != null) {
					timeCurrentView.setText("0:00");
				}
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable according to the shared checker, queried with this
		// activity and the key material.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string array resource, so changing the
		// navigation parent means editing that array rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static String analyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37458_activity_title);
	}

	/**
	 * Builds a PendingIntent that later starts AudioService with a PLAY action for one track of
	 * this podcast. The play intent carries a second PendingIntent asking the playlist manager to
	 * load this activity's saved playlist file, so the service is given a way to obtain the
	 * playlist by itself. The inner pending intent gets a fresh code from RequestCodes.next() so
	 * it is not matched with another pending intent; the outer one uses the caller's code, which
	 * onContextItemSelected also takes from RequestCodes.next().
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
		Intent playIntent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX", Podcast37458_PlaylistManager.getActionPrefix());
		// A null or empty title is left out of the intent entirely rather than sent as an empty
		// extra.
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", title);
		}
		Intent i = Podcast37458_PlaylistManager.buildLoadIntent(context, Podcast37458_PLAYLIST_FILENAME);
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), i, 0);
		playIntent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the listening-to text for sharing. With a title, any of artist, album and date that
	 * are non-empty follow in parentheses, comma-separated in that order, then a space and the
	 * url. Example: title Ep 1, artist Host, album Show, no date, url U gives Ep 1 (Host, Show) U.
	 * Without a title only the url is used, and a null item gives an empty name; all cases pass
	 * through the listening_to format string.
	 */
	private String describeItem(AudioItem audioItem) {
		String itemName = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String subtitle = audioItem.artist;
				String summary = audioItem.album;
				String date = audioItem.date;
				boolean hasDate = date != null && date.length() > 0;
				boolean hasSubtitle = subtitle != null && subtitle.length() > 0;
				boolean hasSummary = summary != null && summary.length() > 0;

				// Parentheses are added only when at least one of artist, album or date is
				// present, so a bare title is followed directly by the url.
				if (hasSubtitle || hasSummary || hasDate) {
					title += " (";
					if (hasSubtitle) {
						title += subtitle;
						if (hasSummary) {
							title += ", " + summary;
						}
						if (hasDate) {
							// Date strings are parsed by DateParser and printed as an abbreviated
							// date in the device's locale.
							Date dt = DateParser.parse(date);
							title += ", "
									+ DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasSummary) {
						title += summary;
						if (hasDate) {
							Date dt = DateParser.parse(date);
							title += ", "
									+ DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date dt = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				if (title.length() > 0) {
					itemName = title + " ";
				}
				itemName += audioItem.url;
			} else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					itemName = audioItem.url;
				} else {
					itemName = "";
				}
			}
		}

		return getString(R.string.listening_to, itemName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the one used when requestWriteSettingsPermission opens the system
		// write-settings screen. Before Android M there is no such setting, so it counts as
		// granted. When granted and a ringtone request is parked, the request continues to the
		// storage-permission step; when not granted, the parked request is dropped.
		if (requestCode == 50) {
			boolean permissionIsSet = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				permissionIsSet = Settings.System.canWrite(this);
			}

			if (permissionIsSet) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Ids for the two managed dialogs: the info dialog itself and the progress dialog shown while
	 * the info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the player bar buttons. Play hands the current playlist to the service and starts
	 * it at the playlist's current index, or 0 without a playlist. Previous and next go through
	 * the service only when it holds this playlist; otherwise they move this playlist's own index
	 * and redraw the rows, changing the selection without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
				startService(i);

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast37458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Podcast37458.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			String message;
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the
			// playlist's mode or, without a playlist, the default mode.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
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
			}
		}
	}

	/**
	 * On connect, the service is taken from the binder. A service with no playlist, or an empty
	 * one, receives this playlist; a service already holding the same playlist is kept, and the
	 * activity adopts the service's instance so both share one index and state, with the adapter
	 * repointed at it. A service holding another playlist is left alone. Then cache state is
	 * reconciled and any pending autoplay runs, a requested track index taking priority over
	 * starting from track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				updateCacheTask = new UpdateCacheTask();
				if (updateCacheTask != null) {
					updateCacheTask.execute();
				}

				// Autoplay runs here as well as in refreshList, because either the playlist or the
				// service connection may arrive last; whichever comes second finds both present
				// and clears the request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The menu is rebuilt so the go-to-current-track item reflects whether the service now
			// holds this playlist.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy, so a
			// later playTrack can still reach it and rebind.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect, the cache service is pointed at audio_cache.dat and this podcast's own
	 * persistence file is merged in, then the adapter reads row states from it and a reconcile
	 * task runs.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndLoad(Podcast37458_CACHE_PERSISTENCE_FILENAME);

			if (audioService != null && playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (playlist.isSamePlaylist(serviceList)) {
					audioService.setAutoStart(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylistSource(audioCacheService);
			}

			updateCacheTask = new UpdateCacheTask();
			if (updateCacheTask != null) {
				updateCacheTask.execute();
			}
		}

		// The adapter loses its source so rows stop reading download states from a service that is
		// gone.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;

			playlistSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylistSource(null);
			}
		}
	};

	private static final String Podcast37458_CACHE_PERSISTENCE_FILENAME = "Podcast37458_cache.dat";
	private static final String Podcast37458_PLAYLIST_FILENAME = "Podcast37458_playlist.json";

	/**
	 * Applies the mode to the service and to the playlist, stores its name in a named preferences
	 * file, and shows the message in the shared toast. Menu selections pass null, which skips the
	 * toast; button presses pass a message describing the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_LAST_REPEAT_MODE, repeatMode.name());
				// commit writes synchronously and returns only after the file is updated.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(Podcast37458.this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives; the
	 * cancel listener covers dismissal by back or by touching outside.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml. A null uri never counts as new.
	 */
	private boolean isNewHtml(String url) {
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ends a track-info request: the task and pending item are cleared at once, then the dialog
	 * swap is posted to the handler created with the activity, so the dialog calls run on that
	 * handler's thread wherever this is called from. The progress dialog is removed, the info
	 * fields filled, and the scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem trackItem, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(trackItem, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(trackItem.url);
				}
			});
		}
	}

	/**
	 * With non-empty listener stats, the stream's current song title is appended to the item title
	 * after a blank line, and the shoutcast text lists server status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Without stats that text is empty, which
	 * hides its section. Artist, album and year are cleared every time, so those sections stay
	 * hidden; the description comes from the item.
	 */
	private void setTrackInfo(AudioItem trackItem, ListenerStats stats) {
		String shoutcastInfo;
		if (stats != null && stats != ListenerStats.empty()) {
			String crlf = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0
					? trackItem.title + crlf + crlf + stats.getSongTitle()
					: trackItem.title;
			shoutcastInfo = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + crlf
					+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + crlf
					+ getString(R.string.metadata_max_listeners, stats.maxListeners) + crlf
					+ getString(R.string.metadata_bitrate, stats.bitrate);
		} else {
			trackInfoTitle = trackItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * The text is stored so onSaveInstanceState can keep it; the title view is looked up lazily
	 * because playTrack and onStop drop the reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * First step of a ringtone request when the app may not change system settings. The request is
	 * parked, and the positive button opens the system write-settings screen for this package with
	 * result code 50, handled in onActivityResult. The negative button and cancellation both drop
	 * the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pendingTrackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					i.setData(Uri.parse("package:com.mivorio.dev453956.app976468"));
					Podcast37458.this.startActivityForResult(i, 50);
					break;

				default:
					Podcast37458.this.pendingRequestCode = -1;
					Podcast37458.this.pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Podcast37458.this.pendingRequestCode = -1;
				Podcast37458.this.pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	/**
	 * Second step of a ringtone request, which needs WRITE_EXTERNAL_STORAGE. Without it, a
	 * rationale dialog is shown first when the system asks for one, otherwise the permission is
	 * requested directly; the answer returns to onRequestPermissionsResult with the same code.
	 * With it, the code selects the type (1 ringtone, 2 notification, 3 alarm), the ringtone is
	 * set at once, and the parked request is cleared.
	 */
	private void requestRingtonePermission(int requestCode, int pendingTrackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast37458.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Podcast37458.this.pendingRequestCode);
							break;

						default:
							Podcast37458.this.pendingRequestCode = -1;
							Podcast37458.this.pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Podcast37458.this.pendingRequestCode = -1;
						Podcast37458.this.pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1: {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2: {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3: {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			}

			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void setCurrentPlaylistForService(Playlist newPlaylist) {
		// Without a service or a new playlist nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this activity's current playlist, index matching
				// is skipped and only the playback state is copied over.
				if (!servicePlaylist.isEqual(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service busy with a different playlist keeps it; the new list is not
						// handed over in that case.
						return;
					}
					// The service's index is trusted only while it points at the item the service
					// is playing in the new list. If not, the playing item is looked up in the new
					// list, first by item and then by uri.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service plays the item that sat at index 4, and the
							// reloaded list gained two episodes at the top. Index 4 in the new
							// list is now a different item, so indexOf finds the playing item at 6
							// and the new list's current index becomes 6.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new list's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copying the service's state lets the rows and context menu show the playing
				// track correctly right after a reload.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets the playlist index, then, if the adapter has an item at that index, hands the playlist
	 * to the service and sends PLAY with the index. A stored progress of 0 or more for the item's
	 * url goes along as a seek position, so playback resumes where it stopped. When the service
	 * reference exists but is no longer bound, the same intent binds it again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (trackItem == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setAutoStart(true);
		Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		i.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(trackItem.url);
			if (position >= 0) {
				i.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", position);
			}
		}
		startService(i);
		// Dropping the view reference makes the next status update look the title view up again.
		trackTitleView = null;

		if (!audioServiceBound) {
			audioServiceBinding = true;
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Runs checks in order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and, for the ringtone type only, a device with a phone radio. Each failure
	 * shows a toast and stops; otherwise the item, the playlist folder and the type are handed to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		String externalStorage = Environment.getExternalStorageState();
		boolean storageIsValid = Environment.MEDIA_MOUNTED.equals(externalStorage);
		if (!storageIsValid) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist != null && playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Treated as a phone when no telephony manager is available; PHONE_TYPE_NONE marks a
		// device without a phone radio, where only the notification and alarm types are allowed.
		boolean isGsmPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			isGsmPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		if (!isGsmPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent i = new Intent(this, SetRingtoneService.class);
		i.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_ITEM", audioItem);
		i.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants used in this class, so
	 * callers must not pass other values.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int strId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			strId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			strId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			strId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(strId);
	}

	/**
	 * Publishes a playlist built from the path and modes alone as the manager's current one, then
	 * asks the manager service to expand it from the four resource arrays and save the result to
	 * the playlist file. Refresh progress shows until the PLAYLIST_EXPANDED or ERROR broadcast
	 * stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37458_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Podcast37458/podcast_playlist_976468_453956_37458";
		builder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37458_Episode";

		Playlist playlistParent = builder.build();
		Podcast37458_PlaylistManager.setCurrentPlaylist(playlistParent);

		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37458_track_files);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37458_track_titles);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37458_track_descriptions);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37458_track_types);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", Podcast37458_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards pushes the current playlist and cache
	 * source into it. The saved scroll row is restored, 0 by default. Autoplay then starts only
	 * when the service is stopped, or paused on another playlist, so a track of this playlist that
	 * is paused or playing is not restarted. With neither autoplay request it returns early.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			int playItemLayoutType = R.layout.podcast_list_row_podcast37458;
			adapter = new PlaylistAdapter(this, this, this, playlist, audioCacheService, playItemLayoutType);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				playlistAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					playlistAdapter.setPlaylistSource(audioCacheService);
				}
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int itemIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(autoPlayTrack);
				}
				// The requested index is cleared even when playback was not started, so it is
				// acted on at most once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Saves the first fully visible row, falling back to 0 for NO_POSITION (an empty list or no
	 * row fully shown), together with the playlist's state and current index. Runs in onPause and
	 * before a manual refresh.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == RecyclerView.NO_POSITION) {
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, itemIndex);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE, playlist.state.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSamePlaylist matches with this one, whether or
	 * not audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M writing system settings needs no separate grant, so the check returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	// Without a refresh item yet, the flag makes the menu start the progress once it is created.
	private void startRefreshProgress() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
	}

	/**
	 * The flag is cleared too, so a menu recreated later does not show the progress again.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshInProgress = false;
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot; the intent names
	 * only the file to save to.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.action.SAVE", null, this, Podcast37458_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", Podcast37458_PLAYLIST_FILENAME);
		Podcast37458_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Opens the episode screen for the tapped row after an interstitial ad, publishing the
	 * playlist through the manager's slot and the index as TRACK_INDEX. CLEAR_TOP drops screens
	 * above an existing episode screen. Negative indexes are ignored.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast37458_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", itemIndex);
		Podcast37458_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new AdInterstitialAction(this, intent));
	}

	/**
	 * Builds the row menu for a valid index only. Each item's id is the row index, which
	 * onContextItemSelected reads back, and its group selects the action: 11 download and play, 12
	 * download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share, 6
	 * info. Playback and download items need the cache service; share and info are added for every
	 * valid row.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {
				boolean isPlaylistTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
				AudioService.PlaybackState playbackState = playlist.state;

				// This branch covers remote downloadable items not yet cached; local files, cached
				// items and items that cannot be downloaded take the other branch.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !audioCacheService.isCached(audioItem.url)) {

					if (Podcast37458.showDownloadOptions) {
						boolean canShowDownloadOption = true;
						String downloadUri = audioItem.url;
						if  (audioCacheService != null) {
							CacheItem.CacheState downloadState = audioCacheService.getStatus(downloadUri);
							// Download is offered only when nothing is queued, downloading,
							// downloaded or playing for the url; download-and-play also requires
							// that the url is not streaming.
							if (downloadState == CacheItem.CacheState.QUEUED
									|| downloadState == CacheItem.CacheState.DOWNLOADING
									|| downloadState == CacheItem.CacheState.DOWNLOADED
									|| downloadState == CacheItem.CacheState.PLAYING) {
								canShowDownloadOption = false;
							}
						}

						if (canShowDownloadOption) {
							if (audioCacheService.getStatus(audioItem.url) != CacheItem.CacheState.STREAMING) {
								menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					boolean canShowCancelDownloadOption = false;
					String downloadUri = audioItem.url;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(downloadUri);
						canShowCancelDownloadOption = state == CacheItem.CacheState.DOWNLOADING;
					}

					if (canShowCancelDownloadOption) {
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canShowStreamOption = false;

					downloadUri = audioItem.url;
					if (audioCacheService != null) {
						CacheItem.CacheState state = audioCacheService.getStatus(downloadUri);
						// Streaming is offered when the url is not already streaming, downloading,
						// downloaded or playing.
						canShowStreamOption = state != CacheItem.CacheState.STREAMING
								&& state != CacheItem.CacheState.DOWNLOADING
								&& state != CacheItem.CacheState.DOWNLOADED
								&& state != CacheItem.CacheState.PLAYING;
					}

					if (canShowStreamOption) {
						menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);
					}

					// This branch reads pause and stop availability from the service's live state,
					// while the other branch uses the state copied onto the playlist.
					if (isPlaylistTrack && audioService.isPlaying()) {
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					}

					// Rewind needs a playback position above 0 for the current track, or a stored
					// progress above 0 for any other track.
					if (isPlaylistTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && (audioService.getPosition() > 0)) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}

					} else if (audioCacheService.getProgress(audioItem.url) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					// Play is hidden only for the current track of this playlist while it is
					// Playing.
					if (!isPlaylistTrack || playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					}

					if (isPlaylistTrack) {
						if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
						}

						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && (audioService.getPosition() > 0)) {
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.url) > 0) {
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}

					if (audioItem != null && audioCacheService.isCached(audioItem.url)) {
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}


			if (shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * The item id carries the row index set when the menu was built; -1 goes to the superclass.
	 * Ringtone groups first need the write-settings permission and then the storage permission,
	 * entering whichever step is still missing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			switch (item.getGroupId()) {
			case 1: {
				if (ringtonePermissionPending) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			}


			case 3: {
				if (alarmPermissionPending) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			}

			case 2: {
				if (notificationPermissionPending) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}

				break;
			}

			case 4: {
				if (shareEnabled) {
					String subject;
					String text = "";
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							subject = describeItem(audioItem);
							if (subject.length() == 0) {
								text = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, appIconRes));
							} else {
								text = subject;
							}

							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);

							startActivity(shareIntent);
						}
					}
				}
				break;
			}

			// Only the item is stored and the progress dialog shown; onPrepareDialog starts the
			// actual fetch.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						boolean isStream = audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Builds a play pending intent for this track and gives it to the cache service to
			// fire once the download completes. When the cache service is not bound, the same
			// request goes as a DOWNLOAD intent with autoplay extras, which starts the service.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = createPlayIntent(this, playlist, itemIndex, audioItem.title, requestCode);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			}

			// Queues the download without autoplay, through the bound service or, when unbound, a
			// DOWNLOAD intent with autoplay set to false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.url, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			}

			// Stream and play both go through playTrack.
			case 14:
			case 15: {
				playTrack(itemIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				// Pause and stop act only when the row is the current track of the playlist the
				// service holds; for any other row the selection is consumed without effect.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
					audioService.playerType = 2;
					audioService.setAutoStart(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}

			// For the current track of this playlist the service seeks to 0 and the stored
			// progress is reset; for other tracks only the stored progress is reset, which needs
			// the cache service. Rows are redrawn only when one of these succeeded.
			case 18: {
				boolean success = false;
				if (audioService != null && playlist != null) {
					boolean isPlaylistTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
					if (isPlaylistTrack) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						success = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(itemIndex), 0);
							success = true;
						}
					}

					if (success) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached copy through the bound service, or with a DELETE intent when it
			// is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the views and layout manager exist before saved fields are restored and
	 * before refreshList can scroll. If the manager is already loading or expanding, no new
	 * request is made; the receivers registered in onStart pick up its result. Otherwise an
	 * expandable playlist is loaded by the manager, and any other playlist is built from the
	 * resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37458_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconRes == -1) {
			appIconRes = AnalyticsHelper.getLabelId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		if (!Podcast37458_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast37458_track_types,
					R.array.Podcast37458_track_files);

			if (playlistExpandable) {
				// An expandable playlist needs a "Refresh" action item.
				needRefreshAction = true;

				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; lowered to 0 when a track-info
				// dialog was open or being fetched before recreation.
				long maxPlaylistAge = 24 * 60 * 60 * 1000L;
				if (showingTrackInfo || pendingTrackItem != null) {
					maxPlaylistAge = 0;
				}
				startPlaylistLoad(maxPlaylistAge);

			} else {
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Podcast37458/podcast_playlist_976468_453956_37458";
				playlistBuilder = playlistBuilder.fromResources(this,
						R.array.Podcast37458_track_files,
						R.array.Podcast37458_track_titles,
						R.array.Podcast37458_track_descriptions,
						R.array.Podcast37458_track_types);

				playlistBuilder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37458_Episode";

				playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh launch the flags come from the resources; after recreation the restored
			// values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast37458_track_types,
						R.array.Podcast37458_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows refresh progress again, held by the flag until the menu
			// item exists.
			if (Podcast37458_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	private void startPlaylistLoad(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.action.LOAD", null, this, Podcast37458_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", Podcast37458_PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	private int displayRotation = -1;

	/**
	 * Both dialogs are managed: they are created once, and onPrepareDialog fills them each time
	 * they are shown. The info view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach it; closing by button or cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)

					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		}

		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling stops the fetch task and removes the dialog so the next request builds a
			// fresh one; if no task was started, cancellation changes nothing here.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Share is pinned as an action when visible. The refresh item is kept only when
	 * needRefreshAction is set, and any progress that was requested before the item existed is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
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
	 * Cancels a running info fetch and drops the service reference; unbinding itself happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist, else the superclass handles them. Go-to-current-track opens
	 * the episode screen only when the service holds this playlist and it has a current index.
	 * Refresh saves the scroll position before expanding again.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			int currentTrackIndex;
			if (playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& (currentTrackIndex = playlist.getCurrentIndex()) != -1) {
				Intent intent = new Intent(this, Podcast37458_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", currentTrackIndex);
				Podcast37458_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			} else {
				Toast.makeText(Podcast37458.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		case R.id.refresh:
			savePreferences();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_off:
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;

		case R.id.preferences: {
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}

		// Share text comes from the service's now-playing text plus the current url when the
		// service is active, else from the playlist's current item, else the app label. Example:
		// now-playing Ep 1 with url U gives listening_to(Ep 1) followed by a space and U; the
		// no_track placeholder text is not used.
		case R.id.share: {
			String subject;
			String text = "";

			if (audioService != null && audioService.isActive()) {
				subject = audioService.getNowPlayingText();
				if (subject != null && subject.length() > 0 && !subject.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, subject);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				text = describeItem(audioItem);
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to, AnalyticsHelper.getLabel(this, appIconRes));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(shareIntent);
			break;
		}
		default:
			handled = false;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll row, player state and index even if the process
		// is later killed.
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each optional section (artist, album, year, shoutcast, description) has
	 * its heading, rule and text shown together when its text is non-empty and hidden together
	 * otherwise; nothing is filled while showingTrackInfo is false. For the progress dialog, the
	 * fetch for pendingTrackItem is chosen and started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO: {
			if (!showingTrackInfo) {
				break;
			}

			if (trackInfoView != null) {

				TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (view != null) {
					view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle: getString(R.string.track_has_no_title));
				}

				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

						// restore the saved scroll position of the track info
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog is laid out; an
							// immediate scrollTo would apply to content that has not been measured
							// yet.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

			}

			break;
		}

		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem trackItem = pendingTrackItem;
			// With no pending item, as after a restore without one, an error runnable is posted
			// instead of a fetch.
			if (trackItem == null) {
				if (handler != null) {
					handler.post(new Podcast37458_TrackInfoError(this));
				}
				break;
			}

			// Live streams get listener stats from RemoteInfoTask unless the url equals
			// lastBadHtml, in which case the info shows at once with empty stats.
			if (trackItem.type.isLiveStream()) {
				if (isNewHtml(trackItem.url)) {
					pendingTrackItem = trackItem;
					Podcast37458_StatsListener callback = new Podcast37458_StatsListener(this, trackItem);

					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(trackItem.url);
					break;
				} else {
					showTrackInfo(trackItem, ListenerStats.empty());
				}
				break;
			} else {
				pendingTrackItem = trackItem;
				Podcast37458_TrackInfoListener callback = new Podcast37458_TrackInfoListener(this, trackItem);

				// Assets are read through a file descriptor by AssetInfoTask; other urls are
				// fetched by HttpInfoTask. If the asset cannot be opened, the request is cleared
				// and a basic-info runnable is posted instead.
				if (trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;

					AssetManager assetManager = getAssets();
					try {
						String assetUri = trackItem.url;
						String foldername = playlist.folder;

						if (foldername != null && !"".equals(foldername)) {
							String slash = "/";
							// Example: folder audio and url ep1.mp3 give the asset path
							// audio/ep1.mp3; an empty folder leaves the url unchanged.
							String fullFilename = foldername + slash + assetUri;
							assetUri = fullFilename;
						}
						AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetUri);
						assetInfoTask.execute(assetFileDescriptor);
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							Podcast37458_BasicTrackInfo errorRunnable = new Podcast37458_BasicTrackInfo(this, trackItem);

							handler.post(errorRunnable);
						}
					}
				} else {
					HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
					trackInfoTask = httpInfoTask;
					httpInfoTask.execute(trackItem.url);
				}
				break;
			}
		}
		}
	}

	/**
	 * Go-to-current-track is visible only when the service holds this playlist and the playlist
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean menuVisible = false;
			if (playlist != null && audioService != null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (isSame && currentTrackIndex != -1) {
					menuVisible = true;
				}
			}
			menuItem.setVisible(menuVisible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Uses the same codes as requestRingtonePermission with the parked track index; a grant sets
	 * the matching ringtone type. The parked request is cleared after every result, including
	 * codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, the manager's stored status decides: EXPANDED expands again and
	 * SAVED reloads with a one-day maximum age; other statuses start nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.onActivityRestart();

			PlaylistStatus playlistStatus = Podcast37458_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxPlaylistAge = 24 * 60 * 60 * 1000L;
				startPlaylistLoad(maxPlaylistAge);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is stored only while the info dialog is open; without the key onCreate
	 * restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START action only when no binding exists or is pending. The
	 * cache service is both started and bound with BIND_IMPORTANT; if it is still bound, its files
	 * are reloaded instead. Each receiver is registered only while its field is null, and onStop
	 * unregisters and nulls them so the next onStart registers them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player bar's seek bar; onStop lets it go.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent i = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);

			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;

			Intent i = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(i);
			int bindFlags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
			bindService(i, cacheConnection, bindFlags);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndLoad(Podcast37458_CACHE_PERSISTENCE_FILENAME);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding. The
	 * adapter loses its source before the cache is asked to save and the cache service is unbound,
	 * and the receivers are unregistered so no broadcast reaches a stopped activity. View
	 * references and refresh progress are dropped last.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast37458_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (updateCacheTask != null) {
			updateCacheTask.cancel(true);
			updateCacheTask = null;
		}

		if (audioServiceBound) {
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylistSource(null);
		}

		AudioCacheService.requestSave(this, audioCacheService);

		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int rippleColor, int textColor) {
		// -1 is treated as no color and leaves the previous toolbar color in place.
		if (rippleColor != -1) {
			toolbarColor = rippleColor;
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
	 * Status changes redraw the rows. Deleted shows a toast only for a url in this playlist.
	 * Loaded reacts only to the two cache files this activity uses, rerunning the reconcile task
	 * and redrawing. Errors with a non-empty message are shown as a toast.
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
				String uri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUrl(uri);
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
				String cacheUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
				if (cacheUri != null && cacheUri.length() > 0) {
					if (playlist != null && playlist.indexOfUrl(cacheUri) != -1) {
						Toast.makeText(Podcast37458.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
				if (filename != null
						&& (filename.equals("audio_cache.dat")
						|| filename.equals(Podcast37458_CACHE_PERSISTENCE_FILENAME))) {
					updateCacheTask = new UpdateCacheTask();
					if (updateCacheTask != null) {
						updateCacheTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast37458.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist. A state change redraws the
	 * rows, sets the seek bar's range to the track duration and restarts the progress updater; a
	 * position change moves the bar and the time label; an error becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.STATE");
				int playerTypeId = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The bar takes the track's length, and the updater follows the position while it plays.
				if (seekBar != null) {
					seekBar.setMax(audioService.getDuration());
					// Removing before posting keeps a single updater chain running; otherwise each
					// state change would add another one-second loop.
					seekBar.removeCallbacks(progressUpdater);
					seekBar.post(progressUpdater);
				}

			} else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						String timecode = TimeFormatter.formatTime(position);
						timeCurrentView.setText(timecode);
					}
				}
			} else if ("com.mivorio.dev453956.app976468.broadcast.ERROR".equals(action)) {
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
			boolean isSet = false;
			if ("com.mivorio.dev453956.app976468.SetRingtoneService.RINGTONE_SET".equals(action)) {
				isSet = true;
			} else if ("com.mivorio.dev453956.app976468.SetRingtoneService.ERROR".equals(action)) {
				isSet = false;
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with the player, in the background. For each
	 * playlist url the cache knows: a kept file that is gone loses its keep flag; a downloaded
	 * record gets the keep flag if its file exists, else resets to NONE; queued items are queued
	 * again when downloading is allowed; playing or streaming marks on anything but the current
	 * item become STOPPED. The current item is then marked STREAMING, PLAYING or PAUSED from the
	 * service.
	 */
	final class UpdateCacheTask extends AsyncTask<Void, Void, Boolean> {
		public UpdateCacheTask() {
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean hasChanges = false;
			// The field is read once into a local, so the loop keeps one reference even if onStop
			// clears the field meanwhile.
			AudioCacheService audioCacheService = Podcast37458.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// When external storage is unavailable, no file counts as existing, so every kept
				// record loses its keep flag and every downloaded record resets to NONE.
				boolean saveCache = StorageUtils.isExternalStorageAvailable();
				boolean clearQueue = StorageUtils.canDownload();

				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// For a playlist the service does not hold, a placeholder item stands in for
					// the current one.
					AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					// Checking isCancelled on each pass lets onStop end the loop early; the
					// remaining items are left as they were.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (audioCacheService.containsFile(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.keepFile) {
									boolean fileExists = false;
									if (saveCache) {
										fileExists = false;
										if (audioCacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String fullPath = audioCacheService.getFilePath(filename);
												File file = new File(fullPath);
												if (file.exists()) {
													fileExists = true;
												}
											}
										}
									}

									if (!fileExists) {
										audioCacheService.setKeepFile(uri, false);
										hasChanges = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (saveCache) {
											fileExists = false;
											if (audioCacheService != null) {
												String filename = cacheItem.fileName;
												if (filename != null && filename.length() > 0) {
													String fullPath = audioCacheService.getFilePath(filename);
													File file = new File(fullPath);
													if (file.exists()) {
														fileExists = true;
													}
												}
											}
										}

										if (fileExists) {
											audioCacheService.setKeepFile(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										hasChanges = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (clearQueue && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audioCacheService.queueDownload(audioItem.url, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										hasChanges = true;
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									}
								}
							}

							if (isCurrentPlaylist && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									hasChanges = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
					}
				} else {
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.url;

							if (audioCacheService.containsFile(uri)) {
								CacheItem cacheItem = audioCacheService.getItem(uri);

								if (cacheItem.keepFile) {
									boolean fileExists = false;
									if (saveCache) {
										fileExists = false;
										if (audioCacheService != null) {
											String filename = cacheItem.fileName;
											if (filename != null && filename.length() > 0) {
												String fullPath = audioCacheService.getFilePath(filename);
												File file = new File(fullPath);
												if (file.exists()) {
													fileExists = true;
												}
											}
										}
									}

									if (!fileExists) {
										audioCacheService.setKeepFile(uri, false);
										hasChanges = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = false;
										if (saveCache) {
											fileExists = false;
											if (audioCacheService != null) {
												String filename = cacheItem.fileName;
												if (filename != null && filename.length() > 0) {
													String fullPath = audioCacheService.getFilePath(filename);
													File file = new File(fullPath);
													if (file.exists()) {
														fileExists = true;
													}
												}
											}
										}

										if (fileExists) {
											audioCacheService.setKeepFile(uri, true);
										} else {
											audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										hasChanges = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(hasChanges);
		}

		@Override
		protected void onPostExecute(Boolean hasChangesResult) {
			// Runs on the main thread and redraws the rows only when something changed and the
			// task was not cancelled.
			if (!isCancelled() && hasChangesResult) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				}
			}
		}
	}

	/**
	 * Loaded or expanded lists replace the playlist field, keeping the old repeat and shuffle
	 * modes, are handed to the service with its current track kept, and are redrawn with any
	 * pending autoplay. A loaded list is also saved. Not loaded falls back to expanding from the
	 * resource arrays. An expanding error stops the refresh progress; save and load errors change
	 * nothing here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, so the comparison is against
				// the old list; true when the service has no playlist or holds the same one.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast37458_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistForService(playlist);

					refreshList();

					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				return;

			} else if ("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;

			} else if ("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast37458_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistForService(playlist);

					refreshList();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				stopRefreshProgress();
				return;

			} else if ("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;

			} else if ("com.mivorio.dev453956.app976468.Podcast37458.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant, so the status extra must carry an exact enum name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					}
				}
				return;
			}
		}
	}

}
