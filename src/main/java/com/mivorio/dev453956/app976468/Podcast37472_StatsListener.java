/*
 * Forwards a RemoteInfoTask result for one AudioItem to Podcast37472.showTrackInfo. It records on
 * the owner the url of certain failures.
 */
package com.mivorio.dev453956.app976468;

/**
 * Passes the listener stats for one item to its owner.
 */
final class Podcast37472_StatsListener implements RemoteInfoTask.DownloadListener {
    final Podcast37472 owner;
    final AudioItem item;
    Podcast37472_StatsListener(Podcast37472 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final ListenerStats downloadResult) {
        // Also reached after a failure with ListenerStats.empty(), because onPostExecute calls
        // onResult right after onError.
        this.owner.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only these two error codes keep the stream URL
        if (errorCode != -3 && errorCode != -1) {
            // Code -2, a failed connection, leaves lastBadHtml as it was.
            return;
        }
        // Overwrites any earlier value, so the most recent matching error wins.
        this.owner.lastBadHtml = url;
    }
}
