/*
 * Receives the tags read for one AudioItem and fills Podcast37471's track-info fields from that
 * item and the result. It then clears the screen's fetch references and swaps the progress dialog
 * for the track-info dialog.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37471_TrackInfoListener implements com.mivorio.dev453956.app976468.TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo result) {

		podcast.removeDialog(Podcast37471.DIALOG_GETTING_TRACK_INFO);
		// Dropping the task reference means the screen no longer holds this finished fetch for
		// cancelling.
		podcast.metadataTask = null;
		podcast.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with empty artist, album and year. The title and
		// description always come from the item.
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// A file's tags carry no stream name, so the shoutcast field is always reset here.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top, not where the previous track's text was left.
		podcast.trackInfoScrollY = 0;
		// Set before dialog 2 is shown.
		podcast.showingTrackInfo = true;
		podcast.pendingTrackItem = null;
		podcast.showDialog(Podcast37471.DIALOG_TRACK_INFO);

	}

    final Podcast37471 podcast;
    final AudioItem item;

    Podcast37471_TrackInfoListener(Podcast37471 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
}
