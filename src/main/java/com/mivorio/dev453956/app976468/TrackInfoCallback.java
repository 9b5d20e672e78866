/*
 * Single-method callback through which every track-info fetch delivers its tags.
 */
package com.mivorio.dev453956.app976468;

/** Receives the tags of an audio file on the UI thread; info is null when they could not be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
