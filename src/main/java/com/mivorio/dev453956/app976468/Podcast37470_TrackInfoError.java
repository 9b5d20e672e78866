/*
 * Error path of the track-info lookup: the lookup dialog is removed and the
 * unable_to_get_track_info message is shown, with no change to trackInfoTask or the track-info
 * fields.
 */
package com.mivorio.dev453956.app976468;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long-duration toast when track info cannot be fetched.
 */
final class Podcast37470_TrackInfoError
  implements Runnable
{
  final Podcast37470 podcast;
  
  Podcast37470_TrackInfoError(Podcast37470 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast37470.DIALOG_GET_TRACK_INFO);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
