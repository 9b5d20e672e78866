package com.mivorio.dev453956.app976468;

import android.widget.Toast;

final class Podcast37453$18 implements Runnable {
   final Podcast37453 podcast;
   
   Podcast37453$18(Podcast37453 podcast) {
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      // Removes dialog 3, then shows a long toast, since duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
   }
}
