/*
 * Callback that turns a fetched TrackInfo for one item into the podcast's shared track-info state
 * and then shows the track-info dialog. It clears pendingTask and takes artist, album and year
 * from the result. It always blanks the Shoutcast text and resets the scroll offset to 0.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37469_TrackInfoListener implements TrackInfoCallback
{
	final Podcast37469 podcast;
	final AudioItem item;

	Podcast37469_TrackInfoListener(Podcast37469 podcast, AudioItem audioitem)
	{
		super();
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before track info is filled in, and dialog 2 is shown once the
		// fields are set.
		podcast.removeDialog(Podcast37469.DIALOG_GET_TRACK_INFO);
		podcast.pendingTask = null;
		podcast.trackInfoTitle = item.title;
		// With no track info the artist, album and year are blanked. Title and description always
		// come from the item.
		if (info != null)
		{
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// Unlike the basic runnable, the pending item is cleared after the fields are set rather
		// than before.
		podcast.pendingTrackItem = null;
		podcast.showDialog(Podcast37469.DIALOG_TRACK_INFO);
	}
}
