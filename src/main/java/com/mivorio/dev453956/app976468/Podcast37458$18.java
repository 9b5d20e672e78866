package com.mivorio.dev453956.app976468;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that no track info is available.
 */
final class Podcast37458$18 implements Runnable {
	private final Podcast37458 this$0;
	
	Podcast37458$18(Podcast37458 podcast) {
		this.this$0 = podcast;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
