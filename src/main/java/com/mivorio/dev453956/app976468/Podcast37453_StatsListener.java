/*
 * Download listener for one AudioItem, captured when the fetch is created. A result goes with that
 * item to Podcast37453.showTrackInfo. onError shows nothing; at most it records the failing URL in
 * lastBadHtml.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37453_StatsListener implements RemoteInfoTask.DownloadListener {
   final Podcast37453 podcast;
   final AudioItem item;
   
   Podcast37453_StatsListener(Podcast37453 podcast, AudioItem item) {
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onResult(ListenerStats result) {
      this.podcast.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only codes -3 and -1 keep the stream URL. All other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.podcast.lastBadHtml = url;
         break;
      default:
      }
   }
}
