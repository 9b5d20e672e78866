package com.mivorio.dev453956.app976468;

import android.widget.Toast;

final class Podcast37469$18
	implements Runnable
{

	final Podcast37469 this$0;

	Podcast37469$18(Podcast37469 podcast)
	{
		super();
		this$0 = podcast;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// The duration value 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, com.mivorio.dev453956.app976468.R.string.unable_to_get_track_info, 1).show();
	}
}
