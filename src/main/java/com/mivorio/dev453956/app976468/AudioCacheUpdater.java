/*
 * Marks one audio cache entry as downloaded in the background and reports the outcome through
 * app-local broadcasts. For a SET_DOWNLOADED intent, onHandleIntent runs on the IntentService
 * worker thread. It loads the cache map from a file, updates the entry for the key, saves the map
 * back to the file, and broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 * onStartCommand runs on the main thread before each intent is queued. On Android O and later it
 * puts the service in the foreground, and for a CANCEL intent it cancels the running load or save
 * and stops the service. The task and isForeground fields carry that shared state between the two
 * threads.
 */
package com.mivorio.dev453956.app976468;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Id of the channel that onCreate creates on Android O and later and that the foreground
     * notification in onStartCommand is posted on.
     */
    private static String channelId = "audio_cache";

    private static int notificationId = R.id.audio_cache_save_notification;

    /**
     * Set when onStartCommand calls startForeground, and cleared when the service leaves the
     * foreground, so stopForeground is only called after a promotion.
     */
    private boolean isForeground;

    /**
     * The load or save currently running, or null. It is written on the worker thread in
     * onHandleIntent and read on the main thread by onStartCommand and onDestroy so they can
     * cancel it.
     */
    private CacheDownloadTask task;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the original request's extras into the broadcast so receivers can tell which file and
     * key the outcome belongs to; broadcastError below does the same for ERROR.
     */
    private void broadcastCancelled(Intent fromIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            broadcastIntent.putExtras(fromIntent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(Intent fromIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) {
            broadcastIntent.putExtras(fromIntent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here, before any intent is handled, because every broadcast this service sends
        // is local to the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before onStartCommand posts the foreground notification on it,
        // and channels only exist from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            manager.createNotificationChannel(mChannel);
        }

    }

    @Override
    public void onDestroy() {
        // Cancelling only flags the task; onHandleIntent notices it when load or save returns and
        // checks isCancelled.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The labelled block lets each outcome leave early with break handling and still reach the
        // foreground teardown after it.
        handling:
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev453956.app976468.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String fileSrc = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.AUDIO_CACHE_FILENAME");
                // The cache file name, key and path must all be present and non-empty; if any is
                // missing, control falls through to broadcastError below.
                if (fileSrc != null && fileSrc.length() > 0) {
                    String key = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String path = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.PATH");

                        if (path != null && path.length() > 0) {
                            AudioCacheMap cacheMap = new AudioCacheMap();
                            CacheDownloadTask loadTask = new CacheDownloadTask();
                            // Publishing the task before loading lets a CANCEL arriving on the
                            // main thread cancel this load.
                            task = loadTask;
                            try {
                                cacheMap.load(this, fileSrc, loadTask);
                                // A cancelled load broadcasts CANCELLED and returns without
                                // changing or saving the map.
                                if (loadTask.isCancelled()) {
                                    // The task was cancelled
                                    broadcastCancelled(intent);
                                    task = null;
                                    break handling;
                                }
                                task = null;
                            } catch (FileNotFoundException e) {
                                // A missing cache file is not an error
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Any read failure other than a missing file aborts with ERROR and
                                // leaves the file untouched.
                                broadcastError(intent);
                                task = null;
                                break handling;
                            }

                            // Reached after a successful load or when the cache file does not
                            // exist yet; the key is recorded at the given path, flagged to keep
                            // its file, and marked downloaded.
                            cacheMap.setPath(key, path);
                            cacheMap.setKeepFile(key, true);
                            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (fileSrc != null && fileSrc.length() > 0) {
                                CacheDownloadTask saveTask = new CacheDownloadTask();
                                task = saveTask;
                                try {
                                    // The updated map is written back to the same file it was read
                                    // from, with the new task published so it too can be
                                    // cancelled.
                                    cacheMap.save(this, fileSrc, saveTask);
                                    if (saveTask.isCancelled()) {
                                        // The task was cancelled
                                        broadcastCancelled(intent);
                                        break handling;
                                    }
                                    task = null;
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("com.mivorio.dev453956.app976468.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }
                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    // We successfully updated the cache
                                    break handling;
                                } catch (IOException e) {
                                    // A failed save leaves the nested blocks and reaches
                                    // broadcastError.
                                    e.printStackTrace();
                                    // Continue into the error handling
                                }
                            }


                        }
                    }
                }
                // Reached only for missing or empty extras or a failed save, because success,
                // cancellation and load errors all break out before this line.
                broadcastError(intent);
            } else if ("com.mivorio.dev453956.app976468.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand()
            }
        }
        // Leave the foreground after every handled intent; IntentService stops itself once its
        // queue is empty.
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // On Android O and later, every non-null intent, CANCEL included, promotes the service
            // to the foreground with a silent notification on the channel from onCreate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                isForeground = true;
                startForeground(notificationId, notification);
            }
            final String action = intent.getAction();
            if (action != null) {
                // CANCEL must be handled here on the main thread, because the worker thread may be
                // blocked in the running load or save. The CANCEL intent is still queued by
                // super.onStartCommand, where onHandleIntent does nothing with it.
                if (action.equals("com.mivorio.dev453956.app976468.AudioCacheUpdater.action.CANCEL")) {
                    if (task != null) {
                        task.cancel(); // Cancels the running save
                    }
                    // make sure we stop the service.
                    stopForeground(true);
                    isForeground = false;
                    stopSelf();
                }
            }

        }

        // The superclass queues the intent for onHandleIntent and returns the service's restart
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
