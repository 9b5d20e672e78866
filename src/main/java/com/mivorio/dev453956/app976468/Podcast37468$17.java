package com.mivorio.dev453956.app976468;

final class Podcast37468$17
        implements Runnable
{

    final Podcast37468 this$0;
    final AudioItem val$item;

    /**
     * This fills the same fields as Podcast37468$16 but with artist, album and year always blank.
     * Here access$4900 runs before the fields are filled.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Podcast37468.access$4700(this$0);
        Podcast37468.access$4900(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast37468.access$4500(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

    Podcast37468$17(Podcast37468 podcast, AudioItem audioitem)
    {
        this$0 = podcast;
        val$item = audioitem;
    }
}
