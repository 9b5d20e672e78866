package com.mivorio.dev453956.app976468;

/**
 * Receives the download result for one captured item. Success opens its info dialog.
 */
final class Podcast37470$15
  implements RemoteInfoTask.DownloadListener
{
  final Podcast37470 podcast;
  final AudioItem item;
  
  Podcast37470$15(Podcast37470 paramPodcast, AudioItem paramAudioItem)
  {
    this.podcast = paramPodcast;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onResult(ListenerStats paramListenerStats)
  {
    this.podcast.showTrackInfoDialog(this.item, paramListenerStats);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only these error codes keep the stream URL
    switch (paramInt)
    {
      case -3: 
      case -1: 
        this.podcast.lastBadHtml = paramString;
    }
  }
}
