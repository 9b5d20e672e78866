package com.mivorio.dev453956.app976468;

final class Podcast37471$17 implements java.lang.Runnable {

	@Override
	public final void run() {

		podcast.removeDialog(3);
		Podcast37471.access$4700(podcast);
		// Same fields as a null track-info result, but access$4900 runs before the fields are
		// filled, not after access$4500.
		Podcast37471.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoComment = "";
		podcast.trackInfoUrl = item.url;
		Podcast37471.access$4500(podcast);
		podcast.trackInfoShown = true;
		podcast.showDialog(2);

	}

    final Podcast37471 podcast;
    final AudioItem item;

    Podcast37471$17(Podcast37471 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
}
