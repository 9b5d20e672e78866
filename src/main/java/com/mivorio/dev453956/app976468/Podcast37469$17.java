package com.mivorio.dev453956.app976468;

final class Podcast37469$17 implements Runnable
{
	final Podcast37469 this$0;
	final AudioItem val$item;

	Podcast37469$17(Podcast37469 podcast, AudioItem audioitem)
	{
		super();
		this$0 = podcast;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as the track-info callback, but artist, album and year are always blank.
		// pendingTrackItem is cleared before the fields are set.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
