package com.mivorio.dev453956.app976468;

final class Podcast37468$17
        implements Runnable
{

    final Podcast37468 this$0;
    final AudioItem val$item;

    /**
     * This fills the same fields as Podcast37468$16 but with artist, album and year always blank.
     * Here pendingTrackItem is cleared before the fields are filled.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast37468$17(Podcast37468 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
