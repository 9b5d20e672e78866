/*
 * Callback that fills the podcast's shared track-info fields from a fetched TrackInfo for one
 * captured item and then opens the show-track-info dialog. Title and description always come from
 * the item, while artist, album and year come from the result. The Shoutcast text is always
 * cleared.
 */
package com.mivorio.dev453956.app976468;

/**
 * Fills the track info fields for the captured item and shows dialog 2 once dialog 3 is removed.
 */
final class Podcast37470_TrackInfoListener
  implements TrackInfoCallback
{
  final Podcast37470 podcast;
  final AudioItem item;
  
  Podcast37470_TrackInfoListener(Podcast37470 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.podcast.removeDialog(Podcast37470.DIALOG_GET_TRACK_INFO);
    // trackInfoTask is nulled as soon as the result arrives, before any field is written.
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (info != null)
    {
      this.podcast.trackInfoArtist = info.artist;
      this.podcast.trackInfoAlbum = info.album;
      this.podcast.trackInfoYear = info.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // The fields are set before the scroll reset and before pendingTrackItem is cleared.
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.pendingTrackItem = null;
    this.podcast.showDialog(Podcast37470.DIALOG_SHOW_TRACK_INFO);
  }
}
