/*
 * Ends a failed track-info fetch on Podcast37472. It leaves the owner's track-info fields,
 * metadataTask and pendingTrackItem untouched, only closing dialog 3 and raising a toast.
 */
package com.mivorio.dev453956.app976468;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast instead.
 */
final class Podcast37472_TrackInfoError implements Runnable {
    final Podcast37472 owner;
    Podcast37472_TrackInfoError(Podcast37472 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Podcast37472.DIALOG_FETCHING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
