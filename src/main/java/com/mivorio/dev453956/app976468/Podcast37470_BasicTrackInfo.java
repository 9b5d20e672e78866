/*
 * Runnable that closes the lookup dialog, drops trackInfoTask and the pending item, and opens the
 * show-track-info dialog for one item without fetched metadata.
 */
package com.mivorio.dev453956.app976468;

/**
 * Shows only the item's title and description; the other track info fields are set to empty
 * strings.
 */
final class Podcast37470_BasicTrackInfo
  implements Runnable
{
  final Podcast37470 podcast;
  final AudioItem item;
  
  Podcast37470_BasicTrackInfo(Podcast37470 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast37470.DIALOG_GET_TRACK_INFO);
    this.podcast.trackInfoTask = null;
    this.podcast.pendingTrackItem = null;
    this.podcast.trackInfoTitle = this.item.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.item.description;
    // Resetting the scroll offset makes the dialog start at the top instead of reusing the last
    // offset.
    this.podcast.trackInfoScrollY = 0;
    // The flag is already true by the time the dialog is requested.
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast37470.DIALOG_SHOW_TRACK_INFO);
  }
}
