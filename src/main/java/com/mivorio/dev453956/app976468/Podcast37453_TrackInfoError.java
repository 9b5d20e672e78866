/*
 * Failure path of a Podcast37453 track-info fetch, run as a Runnable; it needs no item, only the
 * Podcast37453, which serves as both dialog owner and toast context.
 */
package com.mivorio.dev453956.app976468;

import android.widget.Toast;

final class Podcast37453_TrackInfoError implements Runnable {
   final Podcast37453 podcast;
   
   Podcast37453_TrackInfoError(Podcast37453 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(Podcast37453.DIALOG_GETTING_TRACK_INFO);
      // Removes dialog 3, then shows a long toast.
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
