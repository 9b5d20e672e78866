/*
 * Read-only lookup the playlist rows use: getStatus gives an entry's CacheItem state and
 * getProgress its saved position, both keyed by URL, and Listener reports state changes under the
 * same key.
 */
package com.mivorio.dev453956.app976468;

/**
 * Where a playlist's rows read the cache state and saved position of an episode, keyed by its
 * URL. AudioCacheService is the one source.
 */
public interface PlaylistSource {
    CacheItem.CacheState getStatus(String key);

    int getProgress(String key);

    /**
     * Told when an entry changes, with the entry's state.
     */
    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
