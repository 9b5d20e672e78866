/*
 * Runnable that opens the track-info dialog for one audio item when no metadata was fetched. It
 * removes the in-progress dialog and clears the task reference. It then copies the item's title
 * and description into the podcast's shared track-info fields, blanks the other fields and shows
 * the track-info dialog.
 */
package com.mivorio.dev453956.app976468;

final class Podcast37468_BasicTrackInfo
        implements Runnable
{

    final Podcast37468 podcast;
    final AudioItem item;

    /**
     * This fills the same fields as Podcast37468_TrackInfoListener but with artist, album and year
     * always blank. Here pendingTrackItem is cleared before the fields are filled.
     */
    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast37468.DIALOG_GETTING_TRACK_INFO);
        podcast.trackInfoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The scroll offset is reset to 0 so each item's dialog opens at the top.
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast37468.DIALOG_TRACK_INFO);
    }

    Podcast37468_BasicTrackInfo(Podcast37468 podcast, AudioItem audioitem)
    {
        this.podcast = podcast;
        this.item = audioitem;
    }
}
