/*
 * Callback for a Podcast37458 tag fetch, tied to one AudioItem. On arrival it closes the
 * getting-info dialog and clears trackInfoTask. It takes title and description from the item and
 * artist, album and year from the TrackInfo. It sets showingTrackInfo and clears pendingTrackItem
 * before opening the info dialog.
 */
package com.mivorio.dev453956.app976468;

/**
 * Shows the track info dialog once track info has been fetched.
 */
final class Podcast37458_TrackInfoListener implements TrackInfoCallback {

	Podcast37458_TrackInfoListener(Podcast37458 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.podcast.removeDialog(Podcast37458.DIALOG_GETTING_TRACK_INFO);
		this.podcast.trackInfoTask = null;
		this.podcast.trackInfoTitle = this.item.title;
		// With null info, artist, album and year are cleared rather than keeping values from an
		// earlier track.
		if (info != null) {
			this.podcast.trackInfoArtist = info.artist;
			this.podcast.trackInfoAlbum = info.album;
			this.podcast.trackInfoYear = info.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// The shoutcast field is always empty for these items.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		// The offset goes back to 0 so the dialog does not open at the previous item's scroll.
		this.podcast.trackInfoScrollY = 0;
		this.podcast.showingTrackInfo = true;
		this.podcast.pendingTrackItem = null;
		// All fields are filled before showDialog(Podcast37458.DIALOG_TRACK_INFO) is called.
		this.podcast.showDialog(Podcast37458.DIALOG_TRACK_INFO);
	}
	
	final Podcast37458 podcast;
	
	final AudioItem item;
}
