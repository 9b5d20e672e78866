/*
 * Failure path of a Podcast37458 track-info fetch, run as a Runnable; it needs no item, only the
 * Podcast37458, which serves as both dialog owner and toast context.
 */
package com.mivorio.dev453956.app976468;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that no track info is available.
 */
final class Podcast37458_TrackInfoError implements Runnable {
	private final Podcast37458 podcast;
	
	Podcast37458_TrackInfoError(Podcast37458 podcast) {
		this.podcast = podcast;
	}
	
	@Override
	public final void run() {
		this.podcast.removeDialog(Podcast37458.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
