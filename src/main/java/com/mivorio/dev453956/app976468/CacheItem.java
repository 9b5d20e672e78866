/*
 * Describes one cached episode for the audio cache index: whether its file is kept, the file's
 * name, its playback position and a CacheState whose label resource gives the status line text.
 */
package com.mivorio.dev453956.app976468;

import android.content.Context;

/**
 * One episode's entry in the audio cache index.
 */
public class CacheItem {
    public enum CacheState {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * Text for the status line. NONE has none and gives "".
         */
        public String getLabel(Context context) {
            // NONE carries 0 rather than a string resource, so the check keeps 0 from ever
            // reaching getString.
            return (labelId != 0) ? context.getString(labelId) : "";
        }
    }

    /** True once the file was downloaded and is kept. */
    public boolean keepFile;
    /** Name of the downloaded file in AudioCacheMap.getCacheDir(); "" when there is none. */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved playback position; -1 when there is none. */
    int progress = -1;

    /**
     * Each call gives a new instance with the defaults, so callers may change it freely.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
