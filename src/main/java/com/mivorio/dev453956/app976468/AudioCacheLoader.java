/*
 * Loads a saved cache index on the IntentService worker, one request at a time, and tells local
 * listeners the outcome. The current CacheDownloadTask is shared between the worker and onDestroy,
 * so stopping the service mid-load cuts the read short and gives CANCELLED instead of registering
 * a partial map.
 */
package com.mivorio.dev453956.app976468;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Worker-thread service that reads the cache file named by FILENAME into a new AudioCacheMap. A
 * loaded map is registered with AudioCacheService.putCache before LOADED is broadcast, because
 * the service takes it from there. The outcome is a local LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR broadcast carrying the request's extras, FILENAME and MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app976468.extra.FILENAME";

    /** onDestroy cancels it from the main thread while the worker loads. */
    private volatile CacheDownloadTask task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CacheDownloadTask task = this.task;

        if (task != null) {
            task.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = new AudioCacheMap();
        CacheDownloadTask task = new CacheDownloadTask();
        String result;
        // Published before load starts, so onDestroy cancels this very task.
        this.task = task;

        try {
            cacheMap.load(this, filename, task);

            // A cancelled load may have read only some entries, so such a map is dropped rather
            // than registered.
            if (task.isCancelled()) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, cacheMap);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, its superclass, so a missing file is told apart from
            // other read errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // Cleared so that a later onDestroy finds no task to cancel.
        this.task = null;

        Intent broadcastIntent = new Intent("com.mivorio.dev453956.app976468.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers can match the reply to their request, for
        // example by FILENAME.
        broadcastIntent.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
