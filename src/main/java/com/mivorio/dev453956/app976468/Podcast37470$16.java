package com.mivorio.dev453956.app976468;

/**
 * Fills the track info fields for the captured item and shows dialog 2 once dialog 3 is removed.
 */
final class Podcast37470$16
  implements TrackInfoCallback
{
  final Podcast37470 podcast;
  final AudioItem item;
  
  Podcast37470$16(Podcast37470 paramPodcast, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (paramTrackInfo != null)
    {
      this.podcast.trackInfoArtist = paramTrackInfo.artist;
      this.podcast.trackInfoAlbum = paramTrackInfo.album;
      this.podcast.trackInfoYear = paramTrackInfo.year;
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
    this.podcast.showDialog(2);
  }
}
