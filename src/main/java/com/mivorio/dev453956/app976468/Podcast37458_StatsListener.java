/*
 * Routes a RemoteInfoTask outcome back to Podcast37458 for the item captured at construction.
 * Stats are shown through showTrackInfo with that item. An error shows nothing; at most it records
 * the failing URL in lastBadHtml.
 */
package com.mivorio.dev453956.app976468;

/**
 * Download callback bound to a single AudioItem, which is captured at construction.
 */
final class Podcast37458_StatsListener implements RemoteInfoTask.DownloadListener {
	private final Podcast37458 podcast;
	
	Podcast37458_StatsListener(Podcast37458 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats result) {
		this.podcast.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the stream URL. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this.podcast.lastBadHtml = url;
			break;
		default:
		}
	}
	
	private final AudioItem item;
}
