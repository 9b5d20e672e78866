/*
 * Keeps the in-memory audio cache map for the current playlist file and coordinates the separate
 * saver, loader, downloader and updater services that work on it, acting as both a started and a
 * bound service. Commands arrive as onStartCommand intents or as direct calls through the binder.
 * Results come back as local broadcasts to four receivers, and outcomes go out again as local
 * broadcasts and to an optional listener. State is shared through a static filename-to-map
 * registry and through per-instance fields for the file being saved, loaded or queued and the
 * downloads in flight. onCreate must run before any command, and activeDownloads counts foreground
 * holds that releaseDownloadSlot gives back.
 */
package com.mivorio.dev453956.app976468;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PlaylistSource getters and setters delegate to whichever map is current in cacheMap and
 * return neutral defaults once it has been set to null in onDestroy.
 */
public class AudioCacheService extends Service implements PlaylistSource {
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev453956.app976468.AudioCache.action.SAVE_CACHE";

    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app976468.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev453956.app976468.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev453956.app976468.extra.ONLY_IF_CHANGED";

    /**
     * Static registry from cache filename to map, shared by every instance and created lazily by
     * putCache; startSaver registers a map here before starting the saver with only the filename
     * in the intent, and mergeCache reads and removes entries from it.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * A live instance saves directly through saveIfChanged; otherwise a SAVE_CACHE intent with
     * ONLY_IF_CHANGED set starts the service, so a running or newly created instance saves only
     * when hasChanges is true. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * A null or empty filename is ignored, a null map removes the entry for that name, and a
     * second put under the same name replaces the earlier map.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Name of the cache file that cacheMap belongs to; it is empty until setCurrentFile or
     * selectCache picks a file, and startSaver ignores an empty name.
     */
    private String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as an in-flight save ends with any outcome; it
     * is cleared once its load starts or completes.
     */
    private String queuedFilename = "";
    /**
     * Millisecond stamp of the latest change to the current map, set by statusListener and by
     * successful loads and merges; hasChanges compares it with lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * URIs of downloads this instance started or saw start, used to decide which finishing
     * downloads release a foreground slot; it is set back to null whenever it empties, so null and
     * empty mean the same.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of outstanding foreground holds: startDownload adds one per new request and
     * releaseDownloadSlot takes one away, clamping at zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional extra receiver of status changes, called by statusListener after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private PlaylistSource.Listener listener;

    /**
     * Handles the saver's SAVED, CANCELLED and ERROR broadcasts but only for the file in
     * savingFilename, so a late result for an earlier save changes nothing. Every handled outcome
     * clears savingFilename, which startSaver checks to refuse a second save of the same file, and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(Extras.FILENAME);

                if ((filename != null) && (filename.equals(savingFilename))) {
                    // After this, hasChanges stays false until a change stamped after the save started.
                    lastSavedTime = savingStartTime;
                    // Passes the result on as this service's own SAVED broadcast carrying the same
                    // filename.
                    sendSaved(filename);

                    // Clearing this is what allows the next startSaver call for the same file to
                    // go ahead.
                    savingFilename = "";

                    // The queued load is started only after the save has finished, so it never
                    // runs while that save is in flight.
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Extras.FILENAME);

                if ((filename != null) && (filename.equals(savingFilename))) {
                    // A cancelled save leaves lastSavedTime unchanged, so hasChanges still reports
                    // the unsaved changes and the next saveIfChanged retries.
                    sendCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Extras.FILENAME);

                if ((filename != null) && (filename.equals(savingFilename))) {
                    // The generic error broadcast carries an empty FROM_URI, so receivers cannot
                    // tell from it which file failed; lastSavedTime is not advanced.
                    sendError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Non-null exactly while registered with the broadcast manager, from onCreate to onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * File currently being written by the saver, or empty when no save is in flight; it is set in
     * startSaver and cleared by every handled saver result.
     */
    private String savingFilename;
    /**
     * Copied into lastSavedTime when SAVED arrives, so changes made during the save still count.
     * Example: a save starts at 5000, a status changes at 5200 and SAVED arrives at 5400;
     * lastSavedTime becomes 5000, and 5200 > 5000 keeps hasChanges true.
     */
    private long savingStartTime;

    /**
     * Saves the current map under currentFilename only when there are unsaved changes; startSaver
     * still drops the request if the name is empty or that file is already being saved.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            final long saveTime = System.currentTimeMillis();

            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Compares millisecond timestamps. A change stamped at 1000 with a save recorded at 1000
     * reports no changes. lastSavedTime is the time the save started, recorded when the SAVED
     * broadcast arrives.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Handles loader broadcasts of two kinds. Loads flagged MERGE_AND_DELETE come from
     * mergeAndLoad, which does not set loadingFilename, so they are matched on the flag and folded
     * into the current map by mergeCache. Plain loads are applied only to currentFilename, and
     * their failures are reported only for the file in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(Extras.FILENAME);

                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
                        // mergeCache returns false when no map was registered under this name or
                        // the name is the current file, and in that case no change stamp or
                        // broadcast follows.
                        if (mergeCache(filename)) {
                            // Stamping the change makes the next saveIfChanged write the merged
                            // entries back under the current file.
                            lastChangeTime = System.currentTimeMillis();

                            sendLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // findCacheMap now finds the map registered under this name, and with
                        // saveExisting true the entries of the map in use are merged into it
                        // before it becomes cacheMap.
                        selectCache(filename, true);

                        // The file just loaded no longer needs to wait in the queue.
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // The merged result differs from the file on disk, so it is stamped as
                        // changed and will be saved.
                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(Extras.FILENAME);

                if ((filename != null) && (filename.equals(loadingFilename))) {
                    sendCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(Extras.FILENAME);

                // For merge loads, a missing file is only remembered, so mergeAndLoad skips it
                // later and no error is broadcast; for a plain load of the file being loaded, it
                // is reported as a generic error.
                if (intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFilename))) {
                    sendError();

                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(Extras.FILENAME);

                // Errors during merge loads are dropped without any broadcast; only a failed plain
                // load of the file in loadingFilename is reported.
                if (!intent.getBooleanExtra(Extras.MERGE_AND_DELETE, false)) {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        sendError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File currently being read by the loader, or empty; set in startLoader so a second request
     * for the same file is refused, and reset in onCreate and onDestroy.
     */
    private String loadingFilename;

    /**
     * Stores true under the key "notfound_" followed by the filename in a private preferences file
     * named after this class's simple name; apply writes it in the background. This class only
     * ever sets the flag, so once set, mergeAndLoad skips that file.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean(Prefs.NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound and returns false for a null or empty filename or
     * when no flag was stored.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;

        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);

            if (prefs != null) {
                notFound = prefs.getBoolean(Prefs.NOTFOUND + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Handles FileDownloader broadcasts for downloads of any cache file. isCurrentFilename is true
     * when the download was requested for the current file; otherwise the current map still reacts
     * when it holds an entry for the URI. The action checks are separate ifs, but an intent has
     * one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(Extras.AUDIO_CACHE_FILENAME);
            // A missing AUDIO_CACHE_FILENAME extra makes this false, leaving only the containsFile
            // test to decide whether the current map is updated.
            boolean isCurrentFilename = (audioCacheFilename != null) && (audioCacheFilename.equals(currentFilename));

            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || cacheMap.containsFile(fromUri)) {
                        String toPath = intent.getStringExtra(Extras.TO_PATH);

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Tracking the URI lets the later DOWNLOADED, CANCELLED or ERROR broadcast
                        // for it release a foreground slot; this broadcast itself does not change
                        // activeDownloads.
                        trackDownload(fromUri);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || cacheMap.containsFile(fromUri)) {
                        String toPath = intent.getStringExtra(Extras.TO_PATH);

                        cacheMap.setKeepFile(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // The PendingIntent travels with the download request; if it has been
                        // cancelled, the exception is ignored and the rest of the completion
                        // handling still runs.
                        if (intent.getBooleanExtra(Extras.AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // This must be read before the URI is removed from pendingDownloads below,
                        // because isDownloading would return false afterwards and the slot would
                        // never be released.
                        boolean wasService = isCurrentFilename || AudioCacheService.this.isDownloading(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);

                        // Only downloads counted by this instance give back a slot, which keeps
                        // activeDownloads in step with the increments made in startDownload.
                        if (wasService) {
                            releaseDownloadSlot();
                        }
                    }

                    // the download belongs to another cache file: let the updater record it there
                    if (!isCurrentFilename) {
                        // When the download belongs to another file but the current map also holds
                        // the URI, both blocks run: the current map is marked downloaded and the
                        // updater is also asked to record it in its own file.
                        String toPath = intent.getStringExtra(Extras.TO_PATH);

                        if ((audioCacheFilename != null) && (audioCacheFilename.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            // The updater receives all of the original extras plus KEY and PATH
                            // and is started as a foreground service; its SAVED, CANCELLED or
                            // ERROR reply arrives in AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.mivorio.dev453956.app976468.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra(Extras.AUDIO_CACHE_FILENAME, audioCacheFilename);
                            updateIntent.putExtra(Extras.KEY, fromUri);
                            updateIntent.putExtra(Extras.PATH, toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || cacheMap.containsFile(fromUri)) {
                        // Byte counts arrive as longs and default to 0 when missing; they are
                        // narrowed to int for the notification progress bar.
                        long completed = intent.getLongExtra(Extras.PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(Extras.TOTAL_BYTES, 0);
                        String toPath = intent.getStringExtra(Extras.TO_PATH);
                        String fileText = "";

                        // Reduces the destination path to its last segment: "a/b/song.mp3" becomes
                        // "song.mp3". The backslash is tried only when the path has no forward
                        // slash, and a path with neither is shown whole.
                        if (toPath != null) {
                            fileText = toPath;

                            int lastSlash = fileText.lastIndexOf('/');

                            if (lastSlash < 0) {
                                lastSlash = fileText.lastIndexOf('\\');
                            }

                            if (lastSlash >= 0) {
                                fileText = fileText.substring(lastSlash + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileText)
                                .setProgress((int)total, (int)completed, false)
                                .build();
                        // Uses the same notification id as startForeground, so each update
                        // replaces the content of the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || cacheMap.containsFile(fromUri)) {
                        // Cancelled downloads are marked in the map but send no broadcast of their
                        // own; only the status-change broadcast from statusListener reports them.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrentFilename || AudioCacheService.this.isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            releaseDownloadSlot();
                        }
                    }
                }
            }

            if ("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(Extras.FROM_URI);

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFilename || cacheMap.containsFile(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorText = intent.getStringExtra(Extras.ERROR_MESSAGE);

                        // With a message, the error broadcast names both the URI and the text;
                        // without one, only the generic error without a URI is sent.
                        if ((errorText != null) && (errorText.length() > 0)) {
                            // the error text is passed on in the ERROR_MESSAGE extra, the url in FROM_URI
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(Action.ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(Extras.ERROR_MESSAGE, errorText);
                            errorIntent.putExtra(Extras.FROM_URI, fromUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            sendError();
                        }

                        // As for completed downloads, a slot is released only for downloads this
                        // instance counted, after the URI leaves pendingDownloads.
                        if (isCurrentFilename || AudioCacheService.this.isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            releaseDownloadSlot();
                        }
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles AudioCacheUpdater replies for downloads that were recorded in another cache file.
     * Whatever the outcome, a slot is released only when the key is still in pendingDownloads, so
     * replies for downloads this instance never counted leave activeDownloads alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(Extras.KEY);

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra(Extras.PATH);

                    if (intent.getBooleanExtra(Extras.AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(Extras.AUTOPLAY_INTENT);

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED with the key and path; tracked keys
                    // additionally leave pendingDownloads and give back their foreground slot, in
                    // that order.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);
                        releaseDownloadSlot();
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            }

            if ("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(Extras.KEY);

                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseDownloadSlot();
                    }
                }
            }

            if ("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(Extras.KEY);

                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseDownloadSlot();
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Reports deletions carried out by the map itself: success becomes a DELETED broadcast, and
     * failure becomes an error broadcast for the key whose message includes the path.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            } else {
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to every map this service makes current. Each status change stamps lastChangeTime
     * so the next saveIfChanged writes the map, then it is broadcast as STATUS_CHANGE and passed
     * to the optional listener.
     */
    private PlaylistSource.Listener statusListener = new PlaylistSource.Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            sendStatusChanged(key, status);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Always saves the current map, whichever filename is given.
     */
    private void startSaverFor(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Refuses a null or empty name, a null map, or a file that is already being saved. The map is
     * registered in the static registry under the name because the intent carries only the
     * filename. The start time is kept for the SAVED handler, and the saver is started as a
     * foreground service.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) &&
                !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Refuses a null or empty name or a file already being loaded, and removes that file from the
     * queue once its load is started. Unlike the saver, the loader is started as an ordinary
     * service.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * With no map registered under the name, a new empty map with this service's callbacks is
     * registered and a load of the file is started, and the entries of the previous map are not
     * carried over. With a registered map, the callbacks are attached and, if saveExisting is
     * true, the entries of the map in use are merged in. Either way, the file becomes current.
     */
    private void selectCache(String filename, boolean saveExisting)  {
        AudioCacheMap cache = findCacheMap(filename);

        if (cache == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.listener = statusListener;
            putCache(filename, cacheMap);

            startLoader(filename);
        } else {
            cache.deleteListener = mapCallback;
            cache.listener = statusListener;

            if (saveExisting && (cacheMap != null) && (cache != cacheMap)) {
                cache.mergeFrom(cacheMap);
            }

            cacheMap = cache;
        }

        currentFilename = filename;
    }

    /**
     * Works only for a name other than the current file that has a registered map, which the
     * loader's MERGE_AND_DELETE path provides. The current entries are merged into that map, which
     * then becomes current under currentFilename; putCache ignores the registration when
     * currentFilename is empty. The merged file is then deleted, flagged as not found and dropped
     * from the registry. Returns true only when a map was found.
     */
    private boolean mergeCache(String filename) {
        boolean changed = false;

        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
            AudioCacheMap cache = findCacheMap(filename);

            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = mapCallback;
                    cache.listener = statusListener;

                    if ((cache != cacheMap) && (cacheMap != null)) {
                        cache.mergeFrom(cacheMap);
                    }

                    cacheMap = cache;
                    putCache(currentFilename, cacheMap);
                }

                // the merged cache file is no longer needed
                File cacheFile = getFileStreamPath(filename);
                String path = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onDone(boolean success) {
                        }
                    });
                    // The delete runs asynchronously and its result is ignored; the not-found flag
                    // below is written whether or not the file is removed.
                    deleter.execute(path);
                }

                // Flagging the file keeps mergeAndLoad from asking for it again after it has been
                // merged.
                markNotFound(this, filename);

                if ((filename != null) && (filename.length() > 0) && (caches != null)) {
                    caches.remove(filename);
                }

                changed = true;
            }
        }

        return changed;
    }

    /**
     * Assigned in onCreate; every send method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Map for currentFilename; onDestroy sets it to null, after which the public accessors fall
     * back to their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Built once and reused, so startForeground and the progress updates share one notification;
     * the channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public AudioCacheService() {
    }

    /**
     * The first group lists the actions onStartCommand accepts; the second lists the local
     * broadcasts this service sends to its clients.
     */
    private static final class Action {
        private Action() {
        }

        static final String START = "com.mivorio.dev453956.app976468.AudioCache.action.START";
        static final String SAVE_CACHE = "com.mivorio.dev453956.app976468.AudioCache.action.SAVE_CACHE";
        static final String LOAD_CACHE = "com.mivorio.dev453956.app976468.AudioCache.action.LOAD_CACHE";
        static final String SET_ITEM = "com.mivorio.dev453956.app976468.AudioCache.action.SET_ITEM";
        static final String DOWNLOAD = "com.mivorio.dev453956.app976468.AudioCache.action.DOWNLOAD";
        static final String DELETE = "com.mivorio.dev453956.app976468.AudioCache.action.DELETE";

        static final String DOWNLOADED = "com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADED";
        static final String DOWNLOADING = "com.mivorio.dev453956.app976468.AudioCache.broadcast.DOWNLOADING";
        static final String DELETED = "com.mivorio.dev453956.app976468.AudioCache.broadcast.DELETED";
        static final String LOADED = "com.mivorio.dev453956.app976468.AudioCache.broadcast.LOADED";
        static final String SAVED = "com.mivorio.dev453956.app976468.AudioCache.broadcast.SAVED";
        static final String ALREADY_IN_CACHE = "com.mivorio.dev453956.app976468.AudioCache.broadcast.ALREADY_IN_CACHE";
        static final String STATUS_CHANGE = "com.mivorio.dev453956.app976468.AudioCache.broadcast.STATUS_CHANGE";
        static final String CANCELLED = "com.mivorio.dev453956.app976468.AudioCache.broadcast.CANCELLED";
        static final String ERROR = "com.mivorio.dev453956.app976468.AudioCache.broadcast.ERROR";
    }

    /**
     * Extra keys shared with the saver, loader, downloader and updater intents as well as with
     * this service's own broadcasts.
     */
    private static final class Extras {
        private Extras() {
        }

        static final String KEY = "com.mivorio.dev453956.app976468.extra.KEY";
        static final String PATH = "com.mivorio.dev453956.app976468.extra.PATH";
        static final String FILE = "com.mivorio.dev453956.app976468.extra.FILE";
        static final String FILENAME = "com.mivorio.dev453956.app976468.extra.FILENAME";
        static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev453956.app976468.extra.AUDIO_CACHE_FILENAME";
        static final String FROM_URI = "com.mivorio.dev453956.app976468.extra.FROM_URI";
        static final String TO_PATH = "com.mivorio.dev453956.app976468.extra.TO_PATH";
        static final String STATUS = "com.mivorio.dev453956.app976468.extra.STATUS";
        static final String ERROR_MESSAGE = "com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE";
        static final String AUTOPLAY = "com.mivorio.dev453956.app976468.extra.AUTOPLAY";
        static final String AUTOPLAY_INTENT = "com.mivorio.dev453956.app976468.extra.AUTOPLAY_INTENT";
        static final String OVERWRITE = "com.mivorio.dev453956.app976468.extra.OVERWRITE";
        static final String MERGE_AND_DELETE = "com.mivorio.dev453956.app976468.extra.MERGE_AND_DELETE";
        static final String ONLY_IF_CHANGED = "com.mivorio.dev453956.app976468.extra.ONLY_IF_CHANGED";
        static final String TIMESTAMP = "com.mivorio.dev453956.app976468.extra.TIMESTAMP";
        static final String ACCEPT_HEADER = "com.mivorio.dev453956.app976468.extra.ACCEPT_HEADER";
        static final String UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev453956.app976468.extra.UNACCEPTABLE_MIME_TYPES";
        static final String PROGRESS_BYTES = "com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES";
        static final String TOTAL_BYTES = "com.mivorio.dev453956.app976468.extra.TOTAL_BYTES";
    }

    /**
     * Preference key prefix for the not-found flags; the filename is appended to it.
     */
    private static final class Prefs {
        private Prefs() {
        }

        static final String NOTFOUND = "notfound_";
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap cache = null;

        if ((filename != null) && (filename.length()> 0)) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }

        return cache;
    }

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void trackDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and whenever the set is null, which is also how an empty set is
     * represented.
     */
    final boolean isDownloading(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Every send method adds CATEGORY_DEFAULT, because the receivers that this service registers
     * filter on that category.
     */
    final void sendDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(Action.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, fromUri);
        intent.putExtra(Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(Action.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, fromUri);
        intent.putExtra(Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void sendDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(Action.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, fromUri);
        intent.putExtra(Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Action.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void sendSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Action.SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(Action.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FROM_URI empty rather than naming an item and carries no message, for failures that
     * have no single URI.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(Action.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(Action.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.ERROR_MESSAGE, errorMessage);
        intent.putExtra(Extras.FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name under STATUS, and the item key under FILE rather than
     * FROM_URI.
     */
    void sendStatusChanged(String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(Action.STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.STATUS, status.name());
        intent.putExtra(Extras.FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new binder wrapping this instance, giving clients direct access to the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the service before any command is handled. The notification channel must exist on
     * Android O and later before startForeground uses it. A null map or the shared
     * AudioCacheMap.EMPTY is replaced before the status listener is attached. Each receiver is
     * registered once, and savingFilename and loadingFilename are reset to empty so the equals
     * checks in the receivers and starters work.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapCallback);
        }

        cacheMap.listener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no broadcast arrives during teardown. saveIfChanged must
     * run while cacheMap is still set, and only afterwards are the callbacks detached and the map
     * released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START and SET_ITEM only make sure the service is running. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFilename when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves
     * only when hasChanges is true. START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(Action.START)) {
        } else if (action.equals(Action.SAVE_CACHE)) {
            String filename = intent.getStringExtra(Extras.FILENAME);

            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // Without the flag, the map is saved even with no changes; startSaver can still refuse
            // if the name is empty or that file is already being saved.
            if (!intent.getBooleanExtra(Extras.ONLY_IF_CHANGED, false) || hasChanges()) {
                startSaverFor(filename);
            }
        } else if (action.equals(Action.LOAD_CACHE)) {
            String filename = intent.getStringExtra(Extras.FILENAME);

            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (action.equals(Action.SET_ITEM)) {
        } else if (action.equals(Action.DOWNLOAD)) {
            startDownload(intent.getStringExtra(Extras.FROM_URI),
                    intent.getBooleanExtra(Extras.OVERWRITE, false),
                    intent.getBooleanExtra(Extras.AUTOPLAY, false),
                    (PendingIntent)intent.getParcelableExtra(Extras.AUTOPLAY_INTENT));
        } else if (action.equals(Action.DELETE)) {
            deleteCache(intent.getStringExtra(Extras.FROM_URI));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * For the first file, the entries gathered while no file was chosen are merged into it. When
     * switching, the old map is first registered and saved under its own name, and the new file is
     * then selected without merging. When cacheMap has been released, the file is selected
     * directly. The same name again, or an empty name, changes nothing.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFilename)) {
                    if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                        selectCache(filename, true);
                    } else {
                        putCache(currentFilename, cacheMap);
                        startSaverFor(currentFilename);

                        selectCache(filename, false);
                    }
                }
            } else {
                selectCache(filename, false);
            }
        }
    }

    /**
     * Asks the loader for the file with MERGE_AND_DELETE set; loadingFilename is not set, so
     * several merges can run at once. The result is handled in AudioCacheLoaderReceiver through
     * mergeCache, and files already flagged as not found, as well as the current file, are
     * skipped.
     */
    public final void mergeAndLoad(String filename) {
        if (filename.length() > 0) {
            if (!isMarkedNotFound(this, filename)) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Falls back to CacheItem.empty() once the map has been released.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Reports -1 when no map is available.
     */
    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        } else {
            return -1;
        }
    }

    /**
     * Same as startDownload without overwriting and without an autoplay intent.
     */
    public final boolean queueDownload(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * A URI already tracked returns true without touching the count. Otherwise a slot is taken and
     * the service goes into the foreground before any check, and every exit that does not start a
     * download gives the slot back. Example: with the count at 0, a cached file that exists raises
     * it to 1, then releaseDownloadSlot lowers it to 0, saves if needed and leaves the foreground.
     * Returns false when there is no map, the key is empty or storage is unavailable.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(key)) {
            return true;
        }

        Notification notification = getNotificationBuilder().setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                // A cached entry whose file no longer exists falls through to a fresh download.
                if (!overwrite && cacheMap.isCached(key)) {
                    String path = cacheMap.getFilePath(key);

                    if (new File(path).exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);

                        sendPlayback(key, path);

                        releaseDownloadSlot();
                        return true;
                    }
                }

                // not cached, overwriting, or the cached file is gone
                if (StorageUtils.isExternalStorageAvailable()) {
                    // The entry is set to QUEUED and given a new file path in the cache directory,
                    // which is created if needed, before the downloader is started.
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

                    new File(cacheMap.getCacheDir()).mkdirs();
                    String path = cacheMap.createFilePath(key);
                    cacheMap.setPath(key, path);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra(Extras.FROM_URI, key);
                    intent.putExtra(Extras.TO_PATH, cacheMap.getFilePath(key));
                    intent.putExtra(Extras.ACCEPT_HEADER, "audio/*");
                    intent.putExtra(Extras.AUTOPLAY, autoplay);
                    // The current filename travels with the request and comes back in the
                    // downloader's broadcasts, where it sets isCurrentFilename.
                    intent.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFilename);
                    intent.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        intent.putExtra(Extras.AUTOPLAY_INTENT, autoplayIntent);
                    }

                    intent.putExtra(Extras.OVERWRITE, false);

                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    // The downloader is told to reject text/html, and OVERWRITE is sent as false
                    // whatever the caller passed.
                    intent.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES, mimeTypes);
                    startService(intent);

                    // The URI is tracked after the start, so the broadcasts for it release this
                    // request's slot.
                    trackDownload(key);

                    return true;
                }
            }
        }

        releaseDownloadSlot();
        return false;
    }

    /**
     * Lowers the count and clamps it at zero. At zero, the map is saved if it changed and the
     * service leaves the foreground, removing the notification. Example: with two downloads, the
     * first finish leaves 1 and the service stays in the foreground; the second reaches 0.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Tells clients that the file is already on disk and can be played from the given path without
     * downloading.
     */
    private void sendPlayback(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(Action.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extras.FROM_URI, key);
        intent.putExtra(Extras.TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For a cached key, an existing file is deleted asynchronously; on success the entry loses its
     * keep flag, goes to READY and DELETED is broadcast, and on failure an error names the path.
     * If the file is already gone, the entry is updated at once without a broadcast. Returns true
     * for any cached key, even before the delete finishes or when the path is empty.
     */
    public final boolean deleteCache(final String key) {
        boolean changed = false;

        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    if (cacheMap.isCached(key)) {
                        final String path = cacheMap.getFilePath(key);

                        if ((path != null) && (path.length() > 0)) {
                            if (new File(path).exists()) {
                                FileDeleter.Callback callback = new FileDeleter.Callback() {
                                    @Override
                                    public void onDone(boolean success) {
                                        if (success) {
                                            cacheMap.setKeepFile(key, false);
                                            cacheMap.setStatus(key, CacheItem.CacheState.READY);

                                            sendDeleted(key, path);
                                        } else {
                                            sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                };

                                FileDeleter deleter = new FileDeleter(callback);
                                deleter.execute(path);
                            } else {
                                cacheMap.setKeepFile(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                            }
                        }

                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Sends the cancel only for entries that are QUEUED or DOWNLOADING. The status and slot
     * bookkeeping happen in FileDownloaderReceiver if a CANCELLED broadcast arrives for the URI.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null) {
            if (key != null) {
                if (key.length() > 0) {
                    CacheItem.CacheState status = cacheMap.getStatus(key);

                    if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                        Intent intent = new Intent("com.mivorio.dev453956.app976468.FileDownloader.action.CANCEL",
                                null,
                                getApplicationContext(),
                                FileDownloader.class);
                        intent.putExtra(Extras.FROM_URI, key);
                        intent.putExtra(Extras.TIMESTAMP, System.currentTimeMillis());
                        intent.putExtra(Extras.AUDIO_CACHE_FILENAME, currentFilename);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Each setter and query below delegates to the current map, doing nothing or returning an
     * empty or false default once the map has been released.
     */
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final boolean containsFile(String path) {
        if (cacheMap != null) {
            return cacheMap.containsFile(path);
        } else {
            return false;
        }
    }

    public final void setKeepFile(String filename, boolean keepFile) {
        if (cacheMap != null) {
            cacheMap.setKeepFile(filename, keepFile);
        }
    }
}
