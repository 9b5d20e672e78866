package com.mivorio.dev453956.app976468;

final class Podcast37453$17 implements Runnable {
   final Podcast37453 podcast;
   final AudioItem item;
   
   Podcast37453$17(Podcast37453 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same as the info callback but with no TrackInfo. Here pendingInfoItem is
      // cleared before the fields are set, not after the scroll reset.
      this.podcast.removeDialog(3);
      this.podcast.pendingInfoTask = null;
      this.podcast.pendingInfoItem = null;
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.trackInfoScrollY = 0;
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
