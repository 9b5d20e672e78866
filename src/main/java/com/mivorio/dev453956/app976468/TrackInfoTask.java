/*
 * Lets a screen hold any kind of track-info fetch through one type. The AsyncTask-based tasks
 * satisfy it with AsyncTask.cancel.
 */
package com.mivorio.dev453956.app976468;

/**
 * A running track-info fetch (RemoteInfoTask, HttpInfoTask or AssetInfoTask), kept by a screen so
 * the progress dialog and onDestroy can cancel it. A cancelled task calls no listener.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
