package com.mivorio.dev453956.app976468;

final class Podcast37471$15 implements com.mivorio.dev453956.app976468.ArtworkTask.DownloadListener {

	@Override
	public final void onDownloadComplete(DownloadResult result) {

		Podcast37471.access$2700(podcast, item, result);

	}

	@Override
	public final void onDownloadError(String url, int error) {

		if (error == -3 
				|| error == -1) {
			// Only error codes -3 and -1 record the url. Other codes leave artworkErrorUrl
			// unchanged.
			podcast.artworkErrorUrl = url;
		}

	}

    final Podcast37471 podcast;
    final AudioItem item;

    Podcast37471$15(Podcast37471 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
}
