/*
 * Opens HTTP connections and copies response bodies to files: openConnection connects and rejects
 * non-2xx codes, isContentTypeUnacceptable screens the MIME type, and downloadToFile streams the
 * body, reporting progress through a ProgressListener that can stop it. Every method blocks, so
 * callers run them off the main thread.
 */
package com.mivorio.dev453956.app976468;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/**
 * HTTP GET of a URL into a file, for FileDownloader's worker thread.
 */
public class HttpDownloader {
    /**
     * Hears how a transfer goes and can stop it.
     */
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getChunkSize();

        /** The response's length; 0 or -1 when it is unknown. */
        void setTotalBytes(long totalBytes);

        /** Bytes written so far; true stops the transfer. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Connects and checks the response code; anything but 2xx throws an IOException that names
     * the code. acceptHeader, when not null, is sent as the Accept header; headers, null at
     * every call, is not read.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        // openConnection on an http or https URL yields an HttpURLConnection; the cast fails for
        // other schemes such as file.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);

        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }

        // getResponseCode sends the request and waits for the status, so both the connect and read
        // timeouts apply here.
        int code = connection.getResponseCode();

        if ((code < 200) || (code > 299)) {
            // Disconnecting releases the connection before the caller sees the IOException.
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }

        return connection;
    }

    /**
     * Compares the response's MIME type, without parameters such as charset, case-insensitively
     * with each listed type. A response without a Content-Type is acceptable.
     */
    public static boolean isContentTypeUnacceptable(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();

        if (contentType != null) {
            // For example "audio/mpeg; charset=UTF-8" gives "audio/mpeg".
            String mimeType = contentType.split(";")[0].trim();

            for (String unacceptable : unacceptableMimeTypes) {
                if (unacceptable.equalsIgnoreCase(mimeType)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Copies the response body to targetFile and disconnects. A cancelled or failed transfer
     * deletes the partial file, which would otherwise pass later for a complete download.
     */
    public static void downloadToFile(HttpURLConnection connection, File targetFile, ProgressListener listener) throws IOException {
        boolean complete = false;

        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(targetFile)) {
            listener.setTotalBytes(connection.getContentLengthLong());

            byte[] buffer = new byte[8192];
            long bytes = 0;
            // Progress is reported each time the byte count passes the next threshold; with a 64
            // KB chunk and every read filling the 8192-byte buffer, the first call comes after the
            // eighth read at 65536 bytes.
            long nextProgress = listener.getChunkSize();
            int count;

            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytes += count;

                if (bytes >= nextProgress) {
                    if (listener.onProgress(bytes)) {
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file.
                        return;
                    }

                    // The next threshold counts from the actual total, since a read can overshoot
                    // the old one.
                    nextProgress = bytes + listener.getChunkSize();
                }
            }

            complete = true;
        } finally {
            // Disconnecting in finally runs on success, stop and exception alike, after the
            // streams are closed.
            connection.disconnect();

            if (!complete) {
                targetFile.delete();
            }
        }
    }
}
