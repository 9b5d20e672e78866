/*
 * Runs on an AsyncTask. doInBackground derives the stats page url from the stream url, reads the
 * whole page and parses its text into ListenerStats. On failure it returns null and remembers why
 * in errorCode. onPostExecute then reports to the listener on the UI thread: onError with that
 * code, followed in every case by onResult. A cancelled task skips onPostExecute entirely, so the
 * listener hears nothing.
 */
package com.mivorio.dev453956.app976468;

import android.os.AsyncTask;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the listener statistics of a live stream from the SHOUTcast v1 page 7.html at the root
 * of the stream's server (see {@link ListenerStats}).
 */
final class RemoteInfoTask extends AsyncTask<String, Void, ListenerStats> implements TrackInfoTask {

    /** Called on the UI thread. A failure calls onError, then onResult with ListenerStats.empty(). */
    interface DownloadListener {
        void onResult(ListenerStats stats);

        /**
         * The stats of the stream at url could not be read. Code -1: the server's page is not a
         * stats line; -3: the server has no stats page (an HTTP error status); -2: the connection
         * failed, which may pass.
         */
        void onError(String url, int code);
    }

    private final DownloadListener listener;
    /**
     * url and errorCode are written in doInBackground and read in onPostExecute; AsyncTask makes
     * the background writes visible there.
     */
    private String url;
    private int errorCode;

    RemoteInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        // Only the first argument is used; execute must be given at least one url.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server gives 7.html only to browsers; other clients get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -3;
                // Any status other than 200, including redirects, ends here with -3.
                return null;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            // readLine strips line ends, so each line gets a newline back; Html.fromHtml treats it
            // as whitespace.
            for (String line; (line = reader.readLine()) != null; ) {
                page.append(line).append('\n');
            }
            // The stats line comes wrapped in HTML tags, with the title's entities escaped.
            ListenerStats stats = ListenerStats.parse(Html.fromHtml(page.toString()).toString().trim());
            // errorCode stays 0 on success; it is only read when the result is null.
            if (stats == null) {
                errorCode = -1;
            }
            return stats;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        // A null result always comes with errorCode set to -3, -1 or -2, depending on where
        // doInBackground stopped.
        if (stats == null) {
            listener.onError(url, errorCode);
            stats = ListenerStats.empty();
        }
        listener.onResult(stats);
    }
}
