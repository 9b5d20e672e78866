/*
 * Snapshot of an audio file's artist, album and year. All three are read once in the constructor
 * from a retriever whose data source the caller has already set.
 */
package com.mivorio.dev453956.app976468;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file. Each one is null when the file does not have it. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        // Only the extracted strings are stored; the retriever is not kept.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
