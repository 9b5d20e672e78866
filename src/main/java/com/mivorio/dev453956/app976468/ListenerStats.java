/*
 * Parses the one-line listener statistics of a stream server into int fields and a song title,
 * with a shared empty instance for when there are none.
 */
package com.mivorio.dev453956.app976468;

/**
 * Listener statistics of a live stream, as its server's 7.html page gives them in one line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
final class ListenerStats {
    /**
     * Its fields stay at 0 and "", so serverStatus reads as off air.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    int currentListeners;
    /** Non-zero while the stream is on air. */
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one shared "no stats" instance; callers compare it by identity. */
    static ListenerStats empty() {
        return EMPTY;
    }

    /** The title now playing, "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }

    /** Reads a 7.html line; null when it has another shape. The song title may hold commas. */
    static ListenerStats parse(String line) {
        // The limit of 7 keeps commas in the title: "12,1,30,100,25,128,Song, Live" gives
        // fields[6] = "Song, Live".
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            // Any non-integer among the first six fields rejects the whole line with null rather
            // than a half-filled object.
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.serverStatus = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept untrimmed and may be empty.
        stats.songTitle = fields[6];
        return stats;
    }
}
