/*
 * Two constants; their names must stay equal to the stored preference values.
 */
package com.mivorio.dev453956.app976468;

/**
 * What play does with a remote episode: stream it, or queue a download and play the file. The
 * names are the entry values of the default play mode preference.
 */
public enum PlayerType {
    STREAM, DOWNLOAD_AND_PLAY
}
