/*
 * Holds a one-way cancel flag that one thread sets and another polls; once set it never resets.
 */
package com.mivorio.dev453956.app976468;

/**
 * Cancel flag for a load or save of the audio cache index. cancel is called from the main thread
 * while a worker thread reads isCancelled.
 */
public class CacheDownloadTask {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
