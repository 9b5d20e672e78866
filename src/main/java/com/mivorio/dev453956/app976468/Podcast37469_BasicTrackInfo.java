/*
 * Runnable that opens the track-info dialog for one item with no fetched metadata. It clears
 * pendingTask and fills the podcast's shared fields from the item's own title and description.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37469_BasicTrackInfo implements Runnable
{
	final Podcast37469 podcast;
	final AudioItem item;

	Podcast37469_BasicTrackInfo(Podcast37469 podcast, AudioItem audioitem)
	{
		super();
		this.podcast = podcast;
		this.item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as the track-info callback, but artist, album and year are always blank.
		// pendingTrackItem is cleared before the fields are set.
		podcast.removeDialog(Podcast37469.DIALOG_GET_TRACK_INFO);
		podcast.pendingTask = null;
		podcast.pendingTrackItem = null;
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		// Reset to 0 so the dialog opens scrolled to the top instead of at the previous item's
		// position.
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast37469.DIALOG_TRACK_INFO);
	}
}
