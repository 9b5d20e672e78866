package com.mivorio.dev453956.app976468;

/**
 * Download callback bound to a single AudioItem, which is captured at construction.
 */
final class Podcast37458$15 implements RemoteInfoTask.DownloadListener {
	private final Podcast37458 this$0;
	
	Podcast37458$15(Podcast37458 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		item = audioItem;
	}

	@Override
	public final void onResult(ListenerStats result) {
		this.this$0.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the stream URL. Other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			this.this$0.lastBad7Html = url;
			break;
		default:
		}
	}
	
	private final AudioItem item;
}
