/*
 * Download listener for one item's stats: onResult forwards the item and result to
 * showTrackInfoDialog, and onError can only store the URL in lastBadHtml.
 */
package com.mivorio.dev453956.app976468;

/**
 * Receives the download result for one captured item. Success opens its info dialog.
 */
final class Podcast37470_StatsListener
  implements RemoteInfoTask.DownloadListener
{
  final Podcast37470 podcast;
  final AudioItem item;
  
  Podcast37470_StatsListener(Podcast37470 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onResult(ListenerStats result)
  {
    this.podcast.showTrackInfoDialog(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only these error codes keep the stream URL
    switch (code)
    {
      // Any other code skips both labels and leaves lastBadHtml as it was.
      case -3: 
      case -1: 
        this.podcast.lastBadHtml = url;
    }
  }
}
