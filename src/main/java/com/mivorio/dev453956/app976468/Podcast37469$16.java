package com.mivorio.dev453956.app976468;

final class Podcast37469$16 implements TrackInfoCallback
{
	final Podcast37469 this$0;
	final AudioItem val$item;

	Podcast37469$16(Podcast37469 podcast, AudioItem audioitem)
	{
		super();
		this$0 = podcast;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before track info is filled in, and dialog 2 is shown once the
		// fields are set.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = val$item.title;
		// With no track info the artist, album and year are blanked. Title and description always
		// come from the item.
		if (trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
