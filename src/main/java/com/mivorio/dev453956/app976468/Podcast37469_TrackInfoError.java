/*
 * Runnable for a failed track-info fetch: it removes the lookup dialog and shows a long toast,
 * leaving pendingTask and the track-info fields unchanged.
 */
package com.mivorio.dev453956.app976468;

import android.widget.Toast;

final class Podcast37469_TrackInfoError
	implements Runnable
{

	final Podcast37469 podcast;

	Podcast37469_TrackInfoError(Podcast37469 podcast)
	{
		super();
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
		podcast.removeDialog(Podcast37469.DIALOG_GET_TRACK_INFO);
		Toast.makeText(podcast, com.mivorio.dev453956.app976468.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
