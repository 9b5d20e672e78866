/*
 * Download callback tied to one audio item. A successful ListenerStats result is passed, together
 * with that item, to the podcast's showTrackInfo. A failure can only record the URL, and only for
 * codes -3 and -1.
 */
package com.mivorio.dev453956.app976468;

/**
 * Listener-stats listener bound to one audio item.
 */
final class Podcast37468_StatsListener
        implements RemoteInfoTask.DownloadListener
{

    final Podcast37468 podcast;
    final AudioItem item;

    @Override
    public final void onResult(ListenerStats result)
    {
        // The item captured at construction decides which entry the stats are shown for.
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the stream URL in lastBadHtml; all other codes are
        // ignored.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            podcast.lastBadHtml = url;
            break;
        }
    }

    Podcast37468_StatsListener(Podcast37468 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        this.item = audioitem;
    }
}
