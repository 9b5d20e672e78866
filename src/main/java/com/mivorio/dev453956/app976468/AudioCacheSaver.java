/*
 * Persists an AudioCacheMap that lives in memory in AudioCacheService; nothing is read from disk
 * here. Requests queue on one worker thread, and each shows a saving notification while the write
 * runs, is cancelled through the shared task when the service is destroyed, and reports once by
 * local broadcast.
 */
package com.mivorio.dev453956.app976468;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Worker-thread service that writes the map AudioCacheService registered under FILENAME to that
 * file. AudioCacheService starts it with startForegroundService, so on Android O and later it
 * goes foreground as each request arrives. The outcome is a local SAVED, CANCELLED or ERROR
 * broadcast carrying FILENAME; no registered map is an ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app976468.extra.FILENAME";

    /** onDestroy cancels it from the main thread while the worker saves. */
    private volatile CacheDownloadTask task;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        // Read once into a local, so the worker clearing the field between the null check and the
        // cancel cannot cause a null call.
        CacheDownloadTask task = this.task;

        if (task != null) {
            task.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "audio_cache" channel is created by AudioCacheService, the only caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Posted here, before the worker picks up the request, because a service started with
            // startForegroundService must call startForeground soon after starting.
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_cache_save_notification, notification);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(filename);
        // Stays ERROR when no map is registered or the write throws.
        String result = "ERROR";

        if (cacheMap != null) {
            CacheDownloadTask task = new CacheDownloadTask();
            this.task = task;

            try {
                cacheMap.save(this, filename, task);
                // A cancelled save returns before writing, so CANCELLED means the file was left
                // unchanged.
                result = task.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }

            this.task = null;
        }

        Intent broadcastIntent = new Intent("com.mivorio.dev453956.app976468.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, whereas the loader echoes all of the request's extras.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

        // true also removes the notification; this runs after every request, even when more are
        // queued.
        stopForeground(true);
    }
}
