package com.mivorio.dev453956.app976468;

final class Podcast37469$15 implements Downloader.DownloadListener
{
	final Podcast37469 this$0;
	final AudioItem val$item;

	Podcast37469$15(Podcast37469 podcast, AudioItem audioitem)
	{
		super();
		this$0 = podcast;
		val$item = audioitem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult downloadresult)
	{
		Podcast37469.showTrackInfo(this$0, val$item, downloadresult);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		// Only error codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
