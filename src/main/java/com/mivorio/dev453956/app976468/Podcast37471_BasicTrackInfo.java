/*
 * Runnable that opens the track-info dialog for one item with no fetched metadata. It removes the
 * getting-info dialog and clears metadataTask and the pending item. It then fills the shared
 * fields from the item's title and description only.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37471_BasicTrackInfo implements java.lang.Runnable {

	@Override
	public final void run() {

		podcast.removeDialog(Podcast37471.DIALOG_GETTING_TRACK_INFO);
		podcast.metadataTask = null;
		// Same fields as a null track-info result, but pendingTrackItem is cleared before the
		// fields are filled, not after the scroll reset.
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The scroll offset resets to 0 so the dialog starts at the top.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast37471.DIALOG_TRACK_INFO);

	}

    final Podcast37471 podcast;
    final AudioItem item;

    Podcast37471_BasicTrackInfo(Podcast37471 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
}
