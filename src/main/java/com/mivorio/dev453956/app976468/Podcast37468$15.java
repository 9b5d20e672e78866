package com.mivorio.dev453956.app976468;

/**
 * Artwork download listener bound to one audio item.
 */
final class Podcast37468$15
        implements ArtworkTask.DownloadListener
{

    final Podcast37468 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Podcast37468.access$2700(this$0, val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastErrorHtml; all other codes are
        // ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastErrorHtml = s;
            break;
        }
    }

    Podcast37468$15(Podcast37468 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
