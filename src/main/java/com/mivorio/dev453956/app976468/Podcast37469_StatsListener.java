/*
 * Download callback bound to one audio item: stats results go to the podcast's showTrackInfo with
 * that item, and errors can only set lastBadHtml, never open a dialog.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37469_StatsListener implements RemoteInfoTask.DownloadListener
{
	final Podcast37469 podcast;
	final AudioItem item;

	Podcast37469_StatsListener(Podcast37469 podcast, AudioItem audioitem)
	{
		super();
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void onResult(ListenerStats result)
	{
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only error codes -3 and -1 keep the stream URL in lastBadHtml. Any other code is ignored.
		if (code == -3 || code == -1)
		{
			podcast.lastBadHtml = url;
		}
	}
}
