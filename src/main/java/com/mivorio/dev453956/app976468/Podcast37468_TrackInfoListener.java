/*
 * Callback that receives a fetched TrackInfo for one audio item, writes it into the podcast's
 * shared track-info fields and then opens the track-info dialog. Title and description always come
 * from the captured item, while artist, album and year come from the result. The Shoutcast text is
 * always blanked and the scroll offset is reset to 0.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37468_TrackInfoListener
        implements TrackInfoCallback
{

    final Podcast37468 podcast;
    final AudioItem item;

    /**
     * A null info blanks artist, album and year, so dialog 2 shows only the title and
     * description. Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        podcast.removeDialog(Podcast37468.DIALOG_GETTING_TRACK_INFO);
        podcast.trackInfoTask = null;
        podcast.trackInfoTitle = item.title;
        if (info != null)
        {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        // The pending item is cleared only after all fields are set, which is the reverse of the
        // order in the basic runnable.
        podcast.pendingTrackItem = null;
        podcast.showDialog(Podcast37468.DIALOG_TRACK_INFO);
    }

    Podcast37468_TrackInfoListener(Podcast37468 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        this.item = audioitem;
    }
}
