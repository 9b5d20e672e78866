package com.mivorio.dev453956.app976468;

final class Podcast37471$16 implements com.mivorio.dev453956.app976468.TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo result) {

		podcast.removeDialog(3);
		Podcast37471.access$4700(podcast);
		podcast.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with empty artist, album and year. The title and url
		// always come from the item.
		if (result != null) {
			podcast.trackInfoArtist = result.artist;
			podcast.trackInfoAlbum = result.album;
			podcast.trackInfoYear = result.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoComment = "";
		podcast.trackInfoUrl = item.url;
		Podcast37471.access$4500(podcast);
		// Set before dialog 2 is shown.
		podcast.trackInfoShown = true;
		Podcast37471.access$4900(podcast);
		podcast.showDialog(2);

	}

    final Podcast37471 podcast;
    final AudioItem item;

    Podcast37471$16(Podcast37471 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
}
