/*
 * Fallback of a Podcast37458 track-info fetch: the info dialog still opens, built from the
 * captured AudioItem alone. The runnable first closes the getting-info dialog and clears
 * trackInfoTask so no fetch counts as running. It then writes every track-info field and sets
 * showingTrackInfo before showDialog.
 */
package com.mivorio.dev453956.app976468;

/**
 * Shows the track info dialog with only the item's title and description. Every other field is
 * blanked.
 */
final class Podcast37458_BasicTrackInfo implements Runnable {

	Podcast37458_BasicTrackInfo(Podcast37458 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(Podcast37458.DIALOG_GETTING_TRACK_INFO);
		this.podcast.trackInfoTask = null;
		// Unlike the TrackInfoCallback path, pendingTrackItem is cleared here before the fields are set.
		this.podcast.pendingTrackItem = null;
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(Podcast37458.DIALOG_TRACK_INFO);
	}

	final Podcast37458 podcast;

	final AudioItem item;
}
