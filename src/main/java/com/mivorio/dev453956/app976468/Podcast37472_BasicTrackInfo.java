/*
 * Ends a track-info request on Podcast37472 without reading any tags. It clears the fetch state,
 * fills the info fields from the item alone, and opens the info dialog.
 */
package com.mivorio.dev453956.app976468;

/**
 * Fallback that shows only the item's title and description, with the same dialog 3 to dialog 2
 * swap.
 */
final class Podcast37472_BasicTrackInfo implements Runnable {
    final Podcast37472 owner;
    final AudioItem item;
    Podcast37472_BasicTrackInfo(Podcast37472 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Podcast37472.DIALOG_FETCHING_TRACK_INFO);
        // Both fetch references are cleared before the dialog opens, so the screen keeps nothing
        // of the finished request.
        this.owner.metadataTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.infoScrollY = 0;
        // Set before showDialog, in the same order the tag listener uses on success.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Podcast37472.DIALOG_TRACK_INFO);
    }
}
