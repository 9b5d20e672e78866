package com.mivorio.dev453956.app976468;

/**
 * Listener-stats listener bound to one audio item.
 */
final class Podcast37468$15
        implements RemoteInfoTask.DownloadListener
{

    final Podcast37468 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(ListenerStats downloadresult)
    {
        this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the stream URL in lastBadHtml; all other codes are
        // ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }

    Podcast37468$15(Podcast37468 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
