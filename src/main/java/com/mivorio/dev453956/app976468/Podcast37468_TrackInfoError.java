/*
 * Runnable for a failed track-info fetch: it removes the in-progress dialog and shows a long
 * toast, leaving every track-info field as it was.
 */
package com.mivorio.dev453956.app976468;

import android.widget.Toast;

final class Podcast37468_TrackInfoError
        implements Runnable
{

    final Podcast37468 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast37468.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast37468_TrackInfoError(Podcast37468 podcast)
    {
        this.podcast = podcast;
    }
}
