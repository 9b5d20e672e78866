package com.mivorio.dev453956.app976468;

final class Podcast37453$15 implements Downloader.DownloadListener {
   final Podcast37453 podcast;
   final AudioItem item;
   
   Podcast37453$15(Podcast37453 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onLoadResult(DownloadResult result) {
      Podcast37453.access$2700(this.podcast, this.item, result);
   }

   @Override
   public final void onLoadError(String html, int code) {
      // Only codes -3 and -1 keep the returned HTML. All other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.podcast.lastBadHtml = html;
         break;
      default:
      }
   }
}
