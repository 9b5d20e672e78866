/*
 * TrackInfoCallback bound to one AudioItem. When the tags arrive it closes the getting-info
 * dialog, clears pendingInfoTask and fills the Podcast37453 track-info fields. Title and
 * description come from the item; artist, album and year come from the TrackInfo. It then marks
 * the info as showing and opens the info dialog.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37453_TrackInfoListener implements TrackInfoCallback {
   final Podcast37453 podcast;
   final AudioItem item;
   
   Podcast37453_TrackInfoListener(Podcast37453 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown. A null info leaves artist, album and year
      // blank, and shoutcast is always blank.
      this.podcast.removeDialog(Podcast37453.DIALOG_GETTING_TRACK_INFO);
      this.podcast.pendingInfoTask = null;
      this.podcast.trackInfoTitle = this.item.title;
      if(info != null) {
         // Tag values are taken as delivered, so a null tag in a non-null TrackInfo stays null.
         this.podcast.trackInfoArtist = info.artist;
         this.podcast.trackInfoAlbum = info.album;
         this.podcast.trackInfoYear = info.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      // The offset goes back to 0 so the dialog does not keep the previous item's scroll.
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.pendingInfoItem = null;
      this.podcast.showDialog(Podcast37453.DIALOG_TRACK_INFO);
   }
}
