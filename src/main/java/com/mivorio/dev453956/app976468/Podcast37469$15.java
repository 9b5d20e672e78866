package com.mivorio.dev453956.app976468;

final class Podcast37469$15 implements RemoteInfoTask.DownloadListener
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
	public final void onResult(ListenerStats downloadresult)
	{
		this$0.showTrackInfo(val$item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep the stream URL in lastBadHtml. Any other code is ignored.
		if (i == -3 || i == -1)
		{
			this$0.lastBadHtml = s;
		}
	}
}
