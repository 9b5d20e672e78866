/*
 * Runnable that ends a failed track-info fetch on Podcast37471. It removes the progress dialog and
 * shows a long toast instead.
 */
package com.mivorio.dev453956.app976468;

import android.widget.Toast;

final class Podcast37471_TrackInfoError implements java.lang.Runnable {

	@Override
	public final void run() {

		// Only the toast follows. The track-info fields are left unchanged and dialog 2 is not
		// shown.
		podcast.removeDialog(Podcast37471.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();

	}

    final Podcast37471 podcast;

    /**
     * The screen must be non-null, since run calls it without checking.
     */
    Podcast37471_TrackInfoError(Podcast37471 podcast) {
        super();
        this.podcast = podcast;
    }
}
