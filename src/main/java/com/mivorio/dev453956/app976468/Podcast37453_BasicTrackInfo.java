/*
 * Runnable for the fallback track-info path of Podcast37453: it opens the info dialog with no
 * tags. It closes the getting-info dialog, drops both pending references so no fetch counts as
 * running, fills title and description from the captured AudioItem, and blanks every other field.
 * It resets the scroll offset and sets showingTrackInfo before showDialog, so the dialog is built
 * from fully written fields.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37453_BasicTrackInfo implements Runnable {
   final Podcast37453 podcast;
   final AudioItem item;
   
   Podcast37453_BasicTrackInfo(Podcast37453 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same as the info callback but with no TrackInfo. Here pendingInfoItem is
      // cleared before the fields are set, not after the scroll reset.
      this.podcast.removeDialog(Podcast37453.DIALOG_GETTING_TRACK_INFO);
      this.podcast.pendingInfoTask = null;
      this.podcast.pendingInfoItem = null;
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      // The offset goes back to 0 so the new item's info starts at the top.
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(Podcast37453.DIALOG_TRACK_INFO);
   }
}
