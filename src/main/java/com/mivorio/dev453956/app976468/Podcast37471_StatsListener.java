/*
 * Download callback for one item's listener stats: a result is shown through the podcast's
 * showTrackInfo together with the captured item, while an error can only update lastBadHtml.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37471_StatsListener implements RemoteInfoTask.DownloadListener {

	@Override
	public final void onResult(ListenerStats result) {

		podcast.showTrackInfo(item, result);

	}

	@Override
	public final void onError(String url, int error) {

		if (error == -3 
				|| error == -1) {
			// Only error codes -3 and -1 record the url. Other codes leave lastBadHtml
			// unchanged.
			podcast.lastBadHtml = url;
		}

	}

    final Podcast37471 podcast;
    final AudioItem item;

    Podcast37471_StatsListener(Podcast37471 podcast, AudioItem item) {
        super();
        this.podcast = podcast;
        this.item = item;
    }
}
