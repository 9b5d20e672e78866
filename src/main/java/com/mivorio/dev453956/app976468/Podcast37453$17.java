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
      // This is the same as the info callback but with no TrackInfo. Here access$4900 runs before
      // the fields are set, not after access$4500.
      this.podcast.removeDialog(3);
      Podcast37453.access$4700(this.podcast);
      Podcast37453.access$4900(this.podcast);
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      Podcast37453.access$4500(this.podcast);
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
