package com.mivorio.dev453956.app976468;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long-duration toast when track info cannot be fetched.
 */
final class Podcast37470$18
  implements Runnable
{
  final Podcast37470 podcast;
  
  Podcast37470$18(Podcast37470 paramPodcast)
  {
    this.podcast = paramPodcast;
  }
  
  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
