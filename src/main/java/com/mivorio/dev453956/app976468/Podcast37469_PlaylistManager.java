/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in an
 * instance field and in private shared preferences, so other components can poll it through the
 * static readers without holding the service. The most recent loaded or expanded playlist lives in
 * a static field, and EXPAND and SAVE act on whatever a prior LOAD or EXPAND left there.
 * Cancellation arrives through onStartCommand, which flags the current loader and expander before
 * the queued intent is handled.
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

public class Podcast37469_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives any one service instance; null until a LOAD or EXPAND succeeds or
   * setLoadedPlaylist is called.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Mirrors the last persisted value; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
   * it, and onDestroy checks it so that a save is not cancelled.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read them on the main thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true here, so after a CANCEL every later LOAD or EXPAND handled by this same
   * instance takes its cancelled branch.
   */
  private volatile boolean cancelled;
  
  public Podcast37469_PlaylistManager()
  {
    super("Podcast37469_PlaylistManager");
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status rather than the field, so it works from any ContextWrapper without
   * a reference to the running service.
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    boolean res = false;
    PlaylistStatus status = readStatus(context);
    if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
      res = true;
    }
    return res;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    boolean res = false;
    PlaylistStatus status = readStatus(context);
    if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
      res = true;
    }
    return res;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    boolean res = false;
    PlaylistStatus status = readStatus(context);
    if(status == PlaylistStatus.EXPANDING) {
      res = true;
    }
    return res;
  }
  
  /**
   * A max age of 0 turns off the age check in loadPlaylist; an intent without this extra would
   * fall back to the one-day default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String sdCardFilename)
  {
    Intent res = new Intent("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.LOAD", null, context, Podcast37469_PlaylistManager.class);
    res.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", sdCardFilename);
    res.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return res;
  }
  
  /**
   * Mode 0 is MODE_PRIVATE. Returns UNKNOWN when the key was never written; valueOf throws
   * IllegalArgumentException if the stored string names no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus res = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager", 0);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      res = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return res;
  }
  
  /**
   * Matches the start of the action and broadcast names; the extra keys use a different prefix
   * without the Podcast37469 segment.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.";
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left to finish; only a pending or running load is flagged cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if(loader != null)
      {
      if (loader.isPending() || loader.isRunning()) {
         loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      }
    }
    
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.LOAD".equals(action))
      {
        persistStatus(PlaylistStatus.LOADING);
        String sdCardFilename = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME");
        // 86400000 ms is one day and applies only when the extra is absent.
        long maxAge = intent.getLongExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((sdCardFilename != null) && (!"".equals(sdCardFilename)))
        {
          Playlist playlist = loadPlaylist(sdCardFilename, maxAge);
          // Cancellation is checked after loading, so even a playlist that was read is dropped,
          // and CANCELLED_LOADING replaces whatever status loadPlaylist stored.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent notifyIntent = new Intent();
              notifyIntent.setAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_LOADED");
              notifyIntent.addCategory("android.intent.category.DEFAULT");
              // Stored before the broadcast goes out so receivers can fetch the playlist with
              // getLoadedPlaylist.
              setLoadedPlaylist(playlist);
              notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", sdCardFilename);
              notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              localBroadcastManager.sendBroadcast(notifyIntent);
            }
            else
            {
              Intent notifyIntent = new Intent();
              notifyIntent.setAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notifyIntent.addCategory("android.intent.category.DEFAULT");
              // Carries whatever loadPlaylist last persisted, such as STALE, NOT_FOUND or
              // ERROR_LOADING, or still LOADING when the loader reported failure without throwing.
              notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS", status.name());
              notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", sdCardFilename);
              localBroadcastManager.sendBroadcast(notifyIntent);
            }
          }
          else
          {
            persistStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(sdCardFilename, null);
          }
        }
        else
        {
          persistStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(sdCardFilename, null);
        }
      }
      else if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.EXPAND".equals(action))
      {
        persistStatus(PlaylistStatus.EXPANDING);
        Playlist currentPlaylist = getLoadedPlaylist();
        if (currentPlaylist != null)
        {
          String playlistId = currentPlaylist.id;
          Playlist expandedPlaylist = null;
          // A missing extra yields 0, which is not a valid resource id, so callers must supply all
          // four array ids.
          int filesResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String sdCardFilename = intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a null filename passes this test; savePlaylist then
          // rejects it and reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(sdCardFilename)) && (intent.getBooleanExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          if (cancelled)
          {
            persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
          }
          else
          {
            if (currentPlaylist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // Replaces any earlier expander, so a CANCEL arriving now reaches the one building
                // this request.
                this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                if (this.expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  
                  this.expander.folder = currentPlaylist.folder;
                  this.expander.ownerClassName = currentPlaylist.ownerClassName;
                  this.expander.ownerName = currentPlaylist.ownerName;
                  
                  expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Tested before expandedPlaylist, so a cancel during the build wins even if build still
          // returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            // When saving follows, this status is soon overwritten by SAVING and then SAVED or
            // ERROR_SAVING.
            persistStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null)
            {
              Intent notifyIntent = new Intent();
              notifyIntent.setAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              notifyIntent.addCategory("android.intent.category.DEFAULT");
              setLoadedPlaylist(expandedPlaylist);
              notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              localBroadcastManager.sendBroadcast(notifyIntent);
            }
            if ((saveAfterExpanding) && (expandedPlaylist != null))
            {
              savePlaylist(expandedPlaylist, sdCardFilename);
            }
          }
          else
          {
            persistStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          persistStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.SAVE".equals(action))
      {
        persistStatus(PlaylistStatus.SAVING);
        // A null loaded playlist or a null or empty filename ends in ERROR_SAVING inside
        // savePlaylist.
        savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int i, int j)
  {
    // Cancellation is handled here because onHandleIntent runs queued intents one at a time
    if ((intent != null) && ("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Set here on the main thread so a LOAD or EXPAND already running sees it at its next check;
      // the CANCEL intent itself is still queued by super, and its onHandleIntent branch does
      // nothing.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, i, j);
  }
  
  private Playlist loadPlaylist(String sdCardFilename, long maxAge)
  {
    Playlist res = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
        try
        {
          long now = System.currentTimeMillis();
          loader.open(this, sdCardFilename);
        
          if ((!this.loader.isCancelled()) && (!loader.hasFailed()))
          {
        
            // Example: now 10000, timestamp 4000 gives an age of 6000; with maxAge 5000 the file
            // is expired and STALE is stored. A timestamp later than now gives a negative age and
            // also counts as expired.
            long fileAge = now - loader.timestamp;
            boolean expired = false;
            if (maxAge > 0L) {
              expired = (fileAge < 0L) || (fileAge > maxAge);
            }
            if (!expired)
            {
              res = this.loader.readPlaylist(this);
              persistStatus(PlaylistStatus.FRESH);
              AudioService.onPlaylistLoaded(res);
            }
            else
            {
              persistStatus(PlaylistStatus.STALE);
            }
          }
        }
        catch (FileNotFoundException e)
        {
          // This catch must stay before the IOException one, since FileNotFoundException is a
          // subclass of IOException.
          persistStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          persistStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
    return res;
  }
  
  /**
   * commit writes synchronously, so a readStatus call made right after this returns already sees
   * the new value.
   */
  private void persistStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager", 0);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
  
  private void savePlaylist(Playlist playlist, String sdCardFilename)
  {
    boolean saved = false;
    if ((playlist != null) && (sdCardFilename != null) && (!"".equals(sdCardFilename)))
    {
      persistStatus(PlaylistStatus.SAVING);
      // Replacing the loader means onDestroy and onStartCommand now act on this save loader
      // instead of an earlier load loader.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader != null) {
        try
        {
          loader.save(this, sdCardFilename);
          saved = true;
          persistStatus(PlaylistStatus.SAVED);
          Intent notifyIntent = new Intent();
          notifyIntent.setAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.PLAYLIST_SAVED");
          notifyIntent.addCategory("android.intent.category.DEFAULT");
          notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", sdCardFilename);
          localBroadcastManager.sendBroadcast(notifyIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
    // Covers both rejected input (null playlist, null or empty filename) and an IOException from
    // save.
    if (!saved)
    {
      persistStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(sdCardFilename, null);
    }
  }
  
  /**
   * The STATUS extra is the current field value, so every caller persists its failure status
   * before calling this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent notifyIntent = new Intent();
    notifyIntent.setAction("com.mivorio.dev453956.app976468.Podcast37469.PlaylistManager.broadcast.ERROR");
    notifyIntent.addCategory("android.intent.category.DEFAULT");
    notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      notifyIntent.putExtra("com.mivorio.dev453956.app976468.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcastManager.sendBroadcast(notifyIntent);
  }
}
