/*
 * Activity for one podcast section that keeps a Playlist, a bound AudioService and a bound
 * AudioCacheService in step and shows them through PlaylistAdapter. onStart binds both services
 * and registers three local receivers; onStop saves, cancels the cache sync, unbinds and
 * unregisters, so those fields are live only in between. The list comes either from resource
 * arrays or, when expandable, from Podcast37468_PlaylistManager. That manager is driven by
 * startService intents and answers by broadcast, and the list itself passes through its static
 * setLastPlaylist and getLastPlaylist slot. Track info is fetched when dialog 3 is prepared; the
 * result fills package-visible fields that the helper classes write and dialog 2 displays.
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
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * List screen of section 37468: shows its episodes and plays, downloads, deletes and shares them,
 * sets repeat, shows track info, refreshes an expandable list and opens the settings. Its player
 * bar plays, pauses, stops and steps through the list, and follows the playing position.
 */
public class Podcast37468 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.AdapterItemClickListener, PlaylistAdapter.AdapterContextListener {

    /** The group id selects the action; the item id carries the list position. */
    private static final int CONTEXT_MENU_GROUP_SHARE = 4, CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected switches on these, so each must be distinct.
     */
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11, CONTEXT_MENU_GROUP_DOWNLOAD = 12, CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14, CONTEXT_MENU_GROUP_PLAY = 15, CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17, CONTEXT_MENU_GROUP_REWIND = 18, CONTEXT_MENU_GROUP_DELETE = 19;

    /** The track info listener and runnables show and remove these dialogs. */
    static final int DIALOG_TRACK_INFO = 2, DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Manager actions and broadcasts are this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.PLAYLIST_LOADED"; the receiver filter in onStart uses the same prefix.
     */
    private static final String PLAYLIST_MANAGER = "com.mivorio.dev453956.app976468.Podcast37468.PlaylistManager.";
    /**
     * Extra keys are this prefix plus a name such as FILENAME, MAX_AGE_MILLISECS or STATUS.
     */
    private static final String PLAYLIST_EXTRA = "com.mivorio.dev453956.app976468.PlaylistManager.extra.";
    /**
     * The one saved file for this section, used by load, expand and save and by the reload
     * PendingIntent.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37468_playlist.json";
    /** A saved playlist older than one day is expanded again. */
    private static final long PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;

    /**
     * Static, so every instance of the screen shares one checker for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private AudioService audioService;
    /**
     * audioService stays null until the connection arrives and is nulled again only in onDestroy.
     * The Bound and Binding flags keep onStart and playTrack from binding a second time.
     */
    private boolean audioServiceBound, audioServiceBinding;
    private AudioCacheService audioCacheService;
    /**
     * Same pair for the cache service. audioCacheService is also nulled in onStop, and the
     * adapter's source is set to null at the same time.
     */
    private boolean audioCacheBound, audioCacheBinding;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The latest sync task, the one onStop cancels.
     */
    private CacheSyncTask cacheSyncTask;

    private Playlist playlist;
    /**
     * Decides whether the list is loaded through the manager, whether the refresh item stays, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    /** The player bar's seek bar, from onStart to onStop. */
    private SeekBar seekBar;
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; saved across recreation along with
     * refreshPending.
     */
    private boolean needRefreshAction;
    /** A spinner asked for before the menu exists starts in onCreateOptionsMenu. */
    private boolean refreshPending;
    /**
     * Created with the activity, so it posts to the main thread; track-info results go through it.
     */
    private final Handler handler = new Handler();
    /** -1 until onCreate looks it up. It names the app in the share text when nothing is shown. */
    private int labelId = -1;

    // Track info; the Podcast37468 track info listeners and runnables read and write these.
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * True while dialog 2 should show its fields. It is saved and restored, and when set onCreate
     * accepts a saved list of any age.
     */
    boolean showingTrackInfo;
    /**
     * Saved in onSaveInstanceState and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a fetch is pending; it is saved as GettingTrackInfo so onPrepareDialog can
     * fetch again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; it is cancelled when dialog 3 is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /** A stream URL whose stats page was not usable; it is not asked again. */
    String lastBadHtml;
    /**
     * Inflated with dialog 2 in onCreateDialog; onPrepareDialog and onSaveInstanceState look up
     * its children.
     */
    private View trackInfoView;

    /**
     * A non-empty service playlist that is this section's list replaces ours, so both share one
     * current index and state. Otherwise ours is handed to the service when it holds none.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The null check below also covers a reference that yields no service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list: the service takes ours, with player type 2 and
                // autostart on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    // Guarded, since the rows may not be set up yet.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Sync runs once the service is known, so the current item can be marked PLAYING,
                // PAUSED or STREAMING.
                startCacheSync();
            }
            // "Go to current track" depends on the service that is now known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService itself is kept; only onDestroy nulls it, so playTrack can still reach
            // it and rebind.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is set before this section's own file is merged into it, as
            // onStart does when the cache is already bound.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast37468_cache.dat");
            // A service already holding this list keeps autostart on.
            if (isPlayingThisPlaylist()) {
                audioService.setAutoStart(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // From here on, the rows show cache state and saved progress.
                adapter.setPlaylistSource(audioCacheService);
            }
            // Synced again now that the cache exists; a run started from the audio connection
            // before this point found no cache and returned false.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The rows drop their cache state while the service is gone.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylistSource(null);
            }
        }
    };

    /**
     * The autoplay action of a download: PLAY of one track with player type 2, the playlist's id,
     * the manager's prefix, the title when not empty, and a PendingIntent that reloads the saved
     * playlist, so the service can rebuild the list when this screen is gone. PendingIntents that
     * differ only in extras match, and flags 0 keep the earlier extras, so each call needs a new
     * requestCode.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.PLAY", null, context, AudioService.class);
        // The index refers to the playlist passed in, which may be null; then no PLAYLIST_ID is
        // sent.
        intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_MANAGER_PREFIX", Podcast37468_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev453956.app976468.extra.TITLE", title);
        }
        Intent loadIntent = Podcast37468_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The reload intent also takes a fresh code from RequestCodes.next(), so intents from
        // earlier calls keep their own extras.
        intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * "Intro" with artist "Ann", album "Live" and a date gives "Intro (Ann, Live, <date>) <url>",
     * wrapped in R.string.listening_to. Missing details are left out; without a title only the url
     * is used.
     */
    private String describeItem(AudioItem item) {
        String text = item.url;
        if (item.title != null && item.title.length() > 0) {
            String details = "";
            if (item.artist != null && item.artist.length() > 0) {
                details = item.artist;
            }
            if (item.album != null && item.album.length() > 0) {
                details += (details.length() > 0 ? ", " : "") + item.album;
            }
            Date date = DateParser.parse(item.date);
            if (date != null) {
                details += (details.length() > 0 ? ", " : "") + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
            text = item.title + (details.length() > 0 ? " (" + details + ") " : " ") + item.url;
        }
        // The whole text goes into listening_to, so the url is always part of it.
        return getString(R.string.listening_to, text);
    }

    /** The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. 0 accepts any age. */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PLAYLIST_MANAGER + "action.LOAD", null, this, Podcast37468_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // Max age is in milliseconds; PLAYLIST_MAX_AGE is 86,400,000.
        intent.putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /** A new section playlist, repeat off; the caller adds the tracks or has them expanded. */
    private Playlist.Builder newPlaylistBuilder() {
        Playlist.Builder builder = new Playlist.Builder(this);
        // The path and the detail class tie the list to this section. SEQUENTIAL matches what
        // PlaylistManagerReceiver forces on every list it installs.
        builder.path = "Podcast37468/podcast_playlist_976468_453956_37468";
        builder.saveMode = Playlist.PlaylistSaveMode.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev453956.app976468.Podcast37468_Episode";
        return builder;
    }

    /**
     * An empty playlist with the section's id is published before EXPAND starts. The spinner stops
     * on PLAYLIST_EXPANDED or an expand error.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, getApplicationContext(), Podcast37468_PlaylistManager.class);
        // A fresh builder means repeat mode OFF here. When EXPANDED arrives,
        // PlaylistManagerReceiver copies the previous repeat mode back.
        Podcast37468_PlaylistManager.setLastPlaylist(newPlaylistBuilder().build());
        // The same four arrays onCreate uses to build a fixed list.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.Podcast37468_track_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.Podcast37468_track_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast37468_track_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast37468_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        // Saving after the expand writes PLAYLIST_FILENAME, the file loadPlaylist reads next time.
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after startService. If the menu is not built yet, the request waits in
        // refreshPending.
        startRefreshSpinner();
    }

    /** The playlist goes to the manager through setLastPlaylist, set before the service starts. */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER + "action.SAVE", null, this, Podcast37468_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        Podcast37468_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service. A service on an unrelated list keeps it. For
     * this section's list, the service's current track stays current in the new playlist: by its
     * index while that still holds the service's item, else found again by item or url.
     */
    private void setPlaylistState(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service already holding our current list object needs no index work; only its
                // state is copied.
                if (!servicePlaylist.isEqual(playlist)) {
                    // Another section's list: newPlaylist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service was at index 3: if newPlaylist's item 3 is the same track, 3 is
                    // kept. Otherwise the item is searched for by identity, then by url, for
                    // instance at 5 after items shifted.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(item.url);
                        }
                    }
                    // When nothing matched, index stays -1 and newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The rows and the context menu read playlist.state, so it mirrors the service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Also reached when the service held no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /** The text is kept so it can be restored after recreation. */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        // Looked up lazily, because onCreate may restore the text and onStop clears the cached
        // view.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Plays the row at position from its saved progress, if any. The service is started before it
     * is bound, so it keeps playing after onStop unbinds it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // Set on our list before it is handed to the service, so both agree on the tapped row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Read through the adapter, so a missing adapter plays nothing.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        // Without an AudioService instance the request is dropped.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev453956.app976468.extra.TRACK_INDEX", position);
            if (audioCacheService != null) {
                int progress = audioCacheService.getProgress(item.url);
                // Only a negative progress leaves SEEK_TO out; a progress of 0 seeks to the start.
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // After a disconnect, audioService is still set but unbound, so it is bound again with
            // this same play intent.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** The adapter is made once; later calls swap in the playlist. The saved scroll row is restored. */
    private void updateAdapter() {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter takes the cache service current at creation, null if not yet bound; the
            // cache connection supplies it later.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast37468));
        } else {
            adapter.setPlaylist(playlist);
            if (audioCacheService != null) {
                adapter.setPlaylistSource(audioCacheService);
            }
        }
        // Returns to the row saved by saveListPosition, or 0 if none was saved.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    /** The first fully visible row, or 0, is what updateAdapter scrolls back to. */
    private void saveListPosition() {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // commit, not apply, so the value is written before onPause returns.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", position == -1 ? 0 : position).commit();
    }

    /**
     * Applied to the service and the playlist, and stored under REPEAT_MODE in the preferences
     * file the sections share.
     */
    private void setRepeatMode(Playlist.RepeatMode mode) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // playlist must not be null here; both callers check it.
        playlist.repeatMode = mode;
        // Stored by enum name, for example "ONE_TRACK".
        getSharedPreferences("com.mivorio.dev453956.app976468.SoundBoardActivity", Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
    }

    /** True when the service holds this section's playlist, playing or not. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshSpinner() {
        // With no menu item yet, the request is only recorded; onCreateOptionsMenu calls back in
        // once the item exists.
        refreshPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the plain refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    /** Only the newest task is kept, so onStop cancels that one. */
    private void startCacheSync() {
        // A new AsyncTask every time, since one instance can execute only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * Track info of a live stream: the stream title follows the track title after a blank line, and
     * the server text lists status, listeners, peak, maximum and bitrate. Empty stats show only the
     * title. Clearing the task and item first means a fetch is no longer pending.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // The dialog work is posted to the main-thread handler, so callers on any thread can use
        // this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                if (stats != ListenerStats.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (stats.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + stats.getSongTitle();
                    }
                    // A serverStatus of 0 reads as offline, any other value as online. Each of the
                    // five lines is a string resource formatted with the stat values and joined by
                    // the platform line separator.
                    trackInfoShoutcast = getString(stats.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                            + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                            + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                            + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                            + getString(R.string.metadata_bitrate, stats.bitrate);
                }
                // Stream info has no tags, so artist, album and year are blanked.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /** Heading, divider and text of one track-info section show only when the text is not empty. */
    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // An empty year hides the year heading, its divider and its text; null counts as empty.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Moves the bar and the time to the player's position, again every second while it plays. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // seekBar is null after onStop, which ends the loop.
            if (audioService != null && seekBar != null) {
                showPosition(audioService.getPosition());
                if (audioService.isPlaying()) {
                    // Reposts only while playing, so a pause ends the loop; the STATE_CHANGED
                    // handler starts it again.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /** A position of -1, none, shows as the start and "0:00". */
    private void showPosition(int position) {
        seekBar.setProgress(position);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.formatTime(Math.max(position, 0)));
    }

    /**
     * The player bar. Play plays the list's current row; pause and stop go to the service. While
     * the service holds this list, previous and next step it; otherwise only the list's current
     * index moves and the rows redraw. As in the sibling sections, the shuffle indicator changes
     * nothing and the repeat indicator sets "repeat one".
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // With no playlist, row 0 is asked for; adapter.getItem gives null for a missing list,
            // so nothing plays.
            playTrack(playlist != null ? playlist.getCurrentIndex() : 0);
        } else if ((id == R.id.pause || id == R.id.stop) && audioService != null) {
            // Pause and stop need a service instance; without one the tap is ignored.
            startService(new Intent(id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass()));
        } else if ((id == R.id.prev || id == R.id.next) && isPlayingThisPlaylist()) {
            startService(new Intent(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev || id == R.id.next) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_repeat && playlist != null) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS; any other mode returns to OFF.
            switch (playlist.repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
                    Toast.makeText(this, R.string.repeating_current_song, Toast.LENGTH_SHORT).show();
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
                    Toast.makeText(this, R.string.repeating_all_songs, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF);
                    Toast.makeText(this, R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Negative positions are ignored. The episode screen gets the list through setLastPlaylist. */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast37468_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task and drops the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast37468_PlaylistManager.setLastPlaylist(playlist);
        // The intent is handed to AdInterstitialAction rather than started here.
        AdLoader.showInterstitial(this, new AdInterstitialAction(this, intent));
    }

    /**
     * Without a bound cache service only Share is offered. A downloadable remote item not in the
     * cache gets download and stream entries by its cache state; other items get play controls by
     * the playlist's state, and Delete when cached.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A stale position such as -1 adds nothing, not even a header.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        menu.setHeaderTitle(item.title);
        if (audioCacheService != null) {
            // Only the current track of the service's playlist gets pause, stop and live rewind.
            boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrent(position);
            CacheItem.CacheState status = audioCacheService.getStatus(item.url);
            // A remote, downloadable item not yet cached gets the download branch.
            if (item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.url)) {
                // With state NONE this offers Download and play, Download and Stream; with
                // STREAMING, only Download; with QUEUED, only Stream; with DOWNLOADING, only
                // Cancel download.
                if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                    if (status != CacheItem.CacheState.STREAMING) {
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    }
                    menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING) {
                    menu.add(CONTEXT_MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                }
                // isCurrentTrack implies a non-null audioService, so these calls are reached only
                // with one.
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    if (audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // The state setPlaylistState copied, or the service's own when both share one
                // playlist object.
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this row is the current one and playing; a paused current
                // row gets Play too.
                if (!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService.getPosition() > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                }
                if (audioCacheService.isCached(item.url)) {
                    menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share and Track info are always offered, even without the cache service.
        menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37468_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** No view of the list screen takes the swatch colour. */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Each action acts on the row at the item id. Pause, stop and rewind of the playing track act
     * only when it is the service's current track of this playlist. Without a bound cache service,
     * downloads and deletes go to it as intents.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set in onCreateItemContextMenu; the group id picks the
        // action.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            // A missing list or a null item leaves the selection to the superclass.
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_GROUP_SHARE:
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, describeItem(item));
                startActivity(intent);
                return true;
            // pendingTrackItem is set first: onPrepareDialog starts the fetch for it.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                pendingTrackItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
                return true;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                // Downloads skip live streams and items that cannot be downloaded.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    // A fresh request code for each download, so earlier pending play intents keep
                    // their own extras.
                    PendingIntent playIntent = createPlayIntent(this, playlist, position, item.title, RequestCodes.next());
                    if (audioCacheService != null) {
                        // A direct call when bound; otherwise the same request goes out as a
                        // DOWNLOAD intent with AUTOPLAY true.
                        audioCacheService.startDownload(item.url, false, true, playIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(item.url, false);
                    } else {
                        intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev453956.app976468.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                return true;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(item.url);
                }
                return true;
            // Stream and Play both go through playTrack, which resumes from the saved progress.
            case CONTEXT_MENU_GROUP_STREAM:
            case CONTEXT_MENU_GROUP_PLAY:
                playTrack(position);
                return true;
            case CONTEXT_MENU_GROUP_PAUSE:
                if (isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                    // Player type and autostart are set before pausing, as in stop and rewind.
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXT_MENU_GROUP_STOP:
                if (isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // The current track seeks to 0. The saved progress is reset in both cases, or
            // playTrack would resume from it.
            case CONTEXT_MENU_GROUP_REWIND:
                if (isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, 0);
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                return true;
            case CONTEXT_MENU_GROUP_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(item.url);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", item.url);
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * A fixed list is built from the section's arrays and shown at once. An expandable one is
     * loaded from its saved file; the receivers show it. While the manager is still loading or
     * expanding, its broadcast brings the list. A restored GettingTrackInfo means a fetch was
     * running, which onPrepareDialog starts again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37468_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance.
        if (labelId == -1) {
            labelId = AnalyticsHelper.getLabelId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState, "LastBad7Html" included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring through setStatusText puts the text back into the title view.
                setStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is neither loading nor expanding, this screen decides how to get the
        // list.
        if (!Podcast37468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37468_track_types, R.array.Podcast37468_track_files);
            if (playlistExpandable) {
                // A NOT_LOADED reply makes PlaylistManagerReceiver expand the list anew.
                needRefreshAction = true;
                // Restoring track info accepts a saved list of any age.
                loadPlaylist(showingTrackInfo || pendingTrackItem != null ? 0 : PLAYLIST_MAX_AGE);
            } else {
                // A fixed list is never saved or expanded, because playlistExpandable stays false.
                playlist = newPlaylistBuilder().fromResources(this, R.array.Podcast37468_track_files, R.array.Podcast37468_track_titles,
                        R.array.Podcast37468_track_descriptions, R.array.Podcast37468_track_types).build();
                updateAdapter();
            }
        } else {
            // A recreated screen keeps its saved flags while a job runs; a new one works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37468_track_types, R.array.Podcast37468_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand shows the spinner; a running load answers through the playlist
            // receiver.
            if (Podcast37468_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Any dismissal of the info dialog clears showingTrackInfo, so recreation does not show it again. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView so onPrepareDialog can fill its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the running fetch and forgets its item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and its item dropped.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /** The refresh action exists only for an expandable playlist; a spinner asked for earlier starts here. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        // Share is forced into the toolbar with this icon, whatever the menu resource says.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            // A fixed list loses the refresh item, and a null refreshMenuItem makes both spinner
            // methods skip it.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            // cancel(true) interrupts the worker, and a cancelled AsyncTask does not run
            // onPostExecute.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The same test as in onPrepareOptionsMenu: the service holds this list and has a
            // current track.
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    Intent intent = new Intent(this, Podcast37468_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
                    Podcast37468_PlaylistManager.setLastPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The scroll row is saved first, because updateAdapter scrolls back to it after
                // the expand.
                saveListPosition();
                refreshPlaylist();
                return true;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    return super.onOptionsItemSelected(item);
                }
                // repeat_mode_off gives OFF, repeat_mode_single gives ONE_TRACK, and the remaining
                // id gives ALL_TRACKS.
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
                        : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS);
                return true;
            // While the service is active its now-playing text is shared, unless it is the no_track
            // text, followed by the current url. Otherwise the list's current item is described,
            // and with neither the app is named.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying) + " ";
                    }
                    // The url is added even when the now-playing text was skipped.
                    text += audioService.getCurrentItem().url;
                } else if (playlist != null && playlist.getCurrentItem() != null) {
                    text = describeItem(playlist.getCurrentItem());
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // With no service and no current item, the text is listening_to filled with the
                // label from AnalyticsHelper.
                intent.putExtra(Intent.EXTRA_TEXT, text.length() > 0 ? text : getString(R.string.listening_to, AnalyticsHelper.getLabel(this, labelId)));
                startActivity(intent);
                return true;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so both a return and a refresh come back to the last fully visible
        // row.
        saveListPosition();
    }

    /**
     * Dialog 2 shows the track-info fields. Dialog 3 starts the fetch for pendingTrackItem, so
     * showing it again after recreation restarts the fetch: stream stats for a live stream (not
     * asked again for lastBadHtml), file tags from an asset or over HTTP for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO && showingTrackInfo) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // Posted, so the scroll happens after layout.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            // A dialog 3 restored without a saved item ends in the error toast.
            if (item == null) {
                handler.post(new Podcast37468_TrackInfoError(this));
            } else if (item.type.isLiveStream()) {
                // A url that failed before skips the request and shows only the title and
                // description.
                if (item.url.equals(lastBadHtml)) {
                    showTrackInfo(item, ListenerStats.empty());
                } else {
                    RemoteInfoTask.DownloadListener listener = new Podcast37468_StatsListener(this, item);
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    // Stored before execute, so cancelling dialog 3 can reach the running task.
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(item.url);
                }
            } else {
                TrackInfoCallback callback = new Podcast37468_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String folder = playlist.folder;
                        // Folder "a" with url "b.mp3" opens "a/b.mp3"; with no folder, the url
                        // alone is opened.
                        assetInfoTask.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url));
                    } catch (IOException e) {
                        // An asset that cannot be opened falls back to the basic info runnable,
                        // posted to the handler.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        handler.post(new Podcast37468_BasicTrackInfo(this, item));
                    }
                } else {
                    HttpInfoTask httpInfoTask = new HttpInfoTask(callback);
                    trackInfoTask = httpInfoTask;
                    httpInfoTask.execute(item.url);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onServiceConnected invalidates the menu, so this runs again once the service is known.
        menu.findItem(R.id.goto_current_track).setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        return super.onPrepareOptionsMenu(menu);
    }

    /** An expandable list the manager last expanded is expanded again; a saved one is reloaded. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.onActivityRestart();
            PlaylistStatus status = Podcast37468_PlaylistManager.readStatus(this);
            // After an expand the list is expanded again, and after a save it is reloaded within
            // PLAYLIST_MAX_AGE; any other status, such as ERROR_LOADING, changes nothing.
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    /** GettingTrackInfo is written only while a fetch is pending; onCreate resumes it. */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Read from the live view, since trackInfoScrollY holds only the offset set when the
            // dialog was filled.
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The binding flags are set before bindService, so a second onStart before the connection
     * does not bind twice. The cache service is started as well as bound, so it outlives the unbind
     * in onStop. Receivers are registered while their fields are null; onStop clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on each start; onStop nulls it, which ends the position updater.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The audio service is only bound here, not started, so binding does not deliver this
            // intent to onStartCommand; playTrack starts it.
            Intent intent = new Intent("com.mivorio.dev453956.app976468.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app976468.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            // The application context carries the cache service intents.
            Intent intent = new Intent("com.mivorio.dev453956.app976468.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // BIND_IMPORTANT asks the system to treat the service as important as this client.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound && audioCacheService != null) {
            // Already bound across a restart: the shared file and this section's file are
            // reloaded, as the connection does.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndLoad("Podcast37468_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR");
            // Broadcasts sent with no category still match a filter that has CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app976468.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
            filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(PLAYLIST_MANAGER + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * An expandable list is saved unless a save or expand already runs. The cache is asked to save
     * before the unbind clears audioCacheService.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager saves or expands; an expand here already saves after
        // expanding.
        if (playlistExpandable && !Podcast37468_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // Cancelled before the cache service reference is nulled below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(serviceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The rows stop reading the cache before it is unbound.
            adapter.setPlaylistSource(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
            audioCacheService = null;
        }
        // Unregistered every time, because onStart always registers all three.
        localBroadcastManager.unregisterReceiver(audioCacheReceiver);
        audioCacheReceiver = null;
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
        trackTitleView = null;
        seekBar = null;
        // Clears both the spinner and refreshPending, so a rebuilt menu shows no stale spinner.
        stopRefreshSpinner();
    }

    /**
     * LOADED and EXPANDED install the manager's playlist with the repeat mode kept, sync it with the service
     * and redraw; a loaded list is saved again. NOT_LOADED expands the list from the arrays. Of the
     * errors only an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load is saved again and leaves the spinner alone; an expand is not saved and stops
            // the spinner.
            boolean loaded = (PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED").equals(action);
            if (loaded || (PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Compared before playlist is replaced: a service holding no list or the old one
                // is given the new one.
                boolean handOver = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The repeat mode carries over from the old list, OFF when there was none.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist newPlaylist = Podcast37468_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    // setPlaylistState may already hand the list over; handOver also covers a
                    // service that held our old list.
                    setPlaylistState(playlist);
                    updateAdapter();
                    if (loaded) {
                        savePlaylist();
                    }
                    if (handOver) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                if (!loaded) {
                    stopRefreshSpinner();
                }
            } else if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Expands from the arrays and starts the spinner.
                refreshPlaylist();
            } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(PLAYLIST_EXTRA + "STATUS"))) {
                stopRefreshSpinner();
            }
        }
    }

    /**
     * Cache state changes redraw the rows, and loading a cache file of this screen syncs them again.
     * Deleting one of this list's files and cache errors are told in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Any status change redraws every row, even for urls not in this list.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                // Only deletions of urls in this list are announced.
                if (url != null && url.length() > 0 && playlist != null && playlist.indexOfUrl(url) != -1) {
                    Toast.makeText(Podcast37468.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FILENAME");
                // Only the shared file and this section's file trigger a resync.
                if ("audio_cache.dat".equals(filename) || "Podcast37468_cache.dat".equals(filename)) {
                    startCacheSync();
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                // Anything else is the ERROR broadcast; an empty or missing message shows no
                // toast.
                String message = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast37468.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Only broadcasts of a service holding this list count: state changes redraw and restart the
     * bar's updater, position changes move the bar, errors show as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from a service holding another list, or from no service, are dropped.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev453956.app976468.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                recyclerView.getAdapter().notifyDataSetChanged();
                if (seekBar != null) {
                    // The maximum is the duration. The updater is removed before it is posted, so
                    // at most one loop runs.
                    seekBar.setMax(audioService.getDuration());
                    seekBar.removeCallbacks(positionUpdater);
                    seekBar.post(positionUpdater);
                }
            } else if ("com.mivorio.dev453956.app976468.broadcast.POSITION_CHANGED".equals(intent.getAction())) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION counts as 0.
                    showPosition(intent.getIntExtra("com.mivorio.dev453956.app976468.extra.SEEK_POSITION", 0));
                }
            } else {
                String message = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE");
                // The error replaces the title text and survives recreation through statusText.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the list's items in line with the files and the player: a kept
     * file that is gone, or any file while storage is unavailable, loses its keep flag; a
     * DOWNLOADED entry becomes kept when its file exists and NONE otherwise. With the service bound,
     * QUEUED items are queued again while downloads are allowed, a stale PLAYING or STREAMING
     * becomes STOPPED, and the service's current item gets STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Both fields are copied once, and the loop works on these copies even if the screen
            // swaps its own.
            Playlist list = playlist;
            AudioCacheService cache = audioCacheService;
            boolean updated = false;
            if (list == null || cache == null) {
                return updated;
            }
            boolean storage = StorageUtils.isExternalStorageAvailable();
            boolean downloads = StorageUtils.canDownload();
            // Without a match no item counts as current, so none is marked PLAYING, PAUSED or
            // STREAMING.
            boolean matches = audioService != null && list.isSamePlaylist(audioService.getPlaylist());
            // The placeholder matches no item when the service plays another list.
            AudioItem current = matches ? audioService.getCurrentItem() : AudioItem.empty();
            for (int i = 0; i < list.size() && !isCancelled(); i++) {
                AudioItem item = list.getItem(i);
                boolean sameTrack = matches && item.isSameAs(current);
                if (cache.containsFile(item.url)) {
                    CacheItem cacheItem = cache.getItem(item.url);
                    boolean fileExists = storage && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                            && new File(cache.getFilePath(cacheItem.fileName)).exists();
                    if (cacheItem.keepFile) {
                        if (!fileExists) {
                            cache.setKeepFile(item.url, false);
                            updated = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (fileExists) {
                            cache.setKeepFile(item.url, true);
                        } else {
                            cache.setStatus(item.url, CacheItem.CacheState.NONE);
                        }
                        updated = true;
                    }
                    if (audioService != null) {
                        if (downloads && cacheItem.state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                // Live streams and items that cannot be downloaded stay QUEUED.
                                cache.queueDownload(item.url, false);
                            }
                        } else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) && !sameTrack) {
                            cache.setStatus(item.url, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }
                }
                // Runs for the current item whether or not the cache holds it; playing is checked
                // before paused.
                if (sameTrack && audioService.isPlaying()) {
                    cache.setStatus(item.url, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    updated = true;
                } else if (sameTrack && audioService.isPaused()) {
                    cache.setStatus(item.url, CacheItem.CacheState.PAUSED);
                    updated = true;
                }
            }
            // True when any state or flag was written; re-queueing alone does not count.
            return updated;
        }

        /** The rows are redrawn only when an entry changed. */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (updated) {
                // onPostExecute runs on the main thread, so the adapter can be touched here.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
