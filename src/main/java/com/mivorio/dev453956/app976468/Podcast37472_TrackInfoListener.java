/*
 * Success callback for reading one item's tags on Podcast37472. It copies the item's title and
 * description plus whatever tags were found into the owner's fields. It then resets the scroll and
 * pending state, replacing the fetching dialog with the info dialog.
 */
package com.mivorio.dev453956.app976468;

/**
 * Track info callback for one item. It closes dialog 3 and opens dialog 2 with the results.
 */
final class Podcast37472_TrackInfoListener implements TrackInfoCallback {
    final Podcast37472 owner;
    final AudioItem item;

    Podcast37472_TrackInfoListener(Podcast37472 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(Podcast37472.DIALOG_FETCHING_TRACK_INFO);
        // Cleared first, so the finished task is no longer held for cancelling.
        this.owner.metadataTask = null;
        this.owner.trackInfoTitle = this.item.title;
        // When trackInfo is null, artist, album and year are set to empty strings, so no values
        // from a previous track remain.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Tags never include a stream name, so this is always reset to empty.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Each new track opens scrolled to the top.
        this.owner.infoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // Cleared on this success path and in the basic fallback, but not on the error path.
        this.owner.pendingTrackItem = null;
        this.owner.showDialog(Podcast37472.DIALOG_TRACK_INFO);
    }
}
