/*
 * Downloads one URI per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying a
 * copy of the request's extras. onHandleIntent stores the request's URI and timestamp in fields.
 * Then downloadFile resolves the target file and holds a Wi-Fi lock around downloadFileImpl, which
 * opens the connection through HttpDownloader and writes it to disk with a
 * BroadcastProgressReporter. Cancel requests arrive in onStartCommand on the main thread and set
 * the shared volatile cancelled flag and the reporter's flag; the reporter hands its flag back to
 * HttpDownloader on each progress callback.
 */
package com.mivorio.dev453956.app976468;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for downloading a file in the background.
 */
public class FileDownloader extends IntentService {

    // --------------------------------------------------------------------- Data Members

    private volatile String fromUri;
    /**
     * Taken from the request's TIMESTAMP extra, or 0 if absent, so that a cancel request older
     * than the running download can be ignored.
     */
    private volatile long timestamp;
    /**
     * Written on the main thread by cancel requests and onDestroy, and read on the worker thread
     * after downloadFile returns; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download in downloadFileImpl and kept in a field so onStartCommand and
     * onDestroy can reach the running transfer.
     */
    BroadcastProgressReporter progressReporter;

    /**
     * Set in onCreate and used by every send method on both threads.
     */
    LocalBroadcastManager localBroadcastManager;


    // --------------------------------------------------------------------- Constructor

    public FileDownloader() {
        // The name given to the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }


    // --------------------------------------------------------------------- Overrides

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service marks the transfer as cancelled, so the next progress callback
        // tells HttpDownloader to stop.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel the download of the specified URI.
            if ((action != null) && action.equals("com.mivorio.dev453956.app976468.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TIMESTAMP",0);
                // A missing timestamp on either side always passes. Otherwise the cancel must not
                // be older: with cancel 100 and current 200 the check fails, so a stale cancel
                // does not stop a newer download of the same URI.
                boolean timestampChecks = (cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp);

                // A null URI cancels whatever is running; an empty string matches nothing; any
                // other value must equal the current fromUri.
                if (cancelFromUri == null || (cancelFromUri.length()>0 && cancelFromUri.equals(fromUri) && timestampChecks)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;

                    // The CANCELLED broadcast carries the current download's URI, not the one in
                    // the cancel request.
                    sendCancelled(fromUri,intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel requests included, is still passed to the superclass, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


    // --------------------------------------------------------------------- Methods

    @SuppressLint("WifiManagerLeak")
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent) {

        // Returns null without any broadcast when either argument is missing.
        if ((fromUri == null) || (toPath == null)) return null;

        File tempFile = new File(toPath);
        {
            // For a directory the file name is guessed from the URI; for example
            // "/sdcard/Download" with a URI ending in "a.pdf" gives "/sdcard/Download/a.pdf".
            if (tempFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri,null,null);
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                tempFile = new File(tempFile,filename);
            }
            // With overwrite false, an existing file is returned without a download and the caller
            // reports it as DOWNLOADED.
            if (!overwrite && tempFile.exists()) return tempFile;
        }
        final File tempTargetFile = tempFile;

        @SuppressLint("WifiManagerPotentialLeak")
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // A full Wi-Fi lock keeps Wi-Fi awake during the transfer; it is not reference counted, so
        // a single release frees it.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if ((wifiLock != null)) {
                wifiLock.setReferenceCounted(false);

                try {
                    // If acquiring fails, the error is only logged and the download goes on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            return downloadFileImpl(fromUri,tempTargetFile,acceptHeader,unacceptableMimeTypes,intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri,e.getMessage(),intent);
        }
        finally {
            // Released whatever the outcome, so the lock never outlives the download.
            if ((wifiLock != null) && wifiLock.isHeld()) wifiLock.release();
        }

        return null;
    }

    private File downloadFileImpl(final String fromUri, final File targetFile, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final Intent intent) throws IOException {

        {
            // Normalize the "to" path.
            String normalizedToPath = targetFile.getAbsolutePath();

            // Starting the download.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request extras are copied first, so the FROM_URI and TO_PATH set below replace
            // any values under the same keys.
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.TO_PATH", normalizedToPath);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }

        // The reporter is created before the connection opens, so a cancel that arrives during
        // connecting still reaches it; it gets its own copy of the request intent.
        progressReporter = new BroadcastProgressReporter(fromUri,new Intent(intent));
        BroadcastProgressReporter reporter = progressReporter;

        if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");
        HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
        // When no connection is returned nothing is written, but targetFile is still returned and
        // reported as DOWNLOADED.
        if (connection != null) {
            if (unacceptableMimeTypes != null && HttpDownloader.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                // FileNotFoundException is an IOException, so downloadFile turns it into an ERROR
                // broadcast.
                throw new FileNotFoundException("Unacceptable content-type.");
            }
            HttpDownloader.downloadToFile(connection, targetFile, reporter);
        }

        return targetFile;
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        // Error.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",fromUri);
        broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE",errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",fromUri);
        broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.PROGRESS_BYTES",progressBytes);
        broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.TOTAL_BYTES",totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // --------------------------------------------------------------------- IntentService Methods

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Stored in volatile fields because onStartCommand compares cancel requests against them
        // from the main thread.
        fromUri = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev453956.app976468.extra.TIMESTAMP",0);
        String toPath = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev453956.app976468.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev453956.app976468.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the request says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app976468.extra.OVERWRITE",true);

        // Without a source or a destination, an ERROR with the invalid-parameters message is sent
        // and nothing is downloaded.
        if ((fromUri==null) || (toPath==null)) {
            // Error.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI",fromUri);
            broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.ERROR_MESSAGE",getString(R.string.error_invalid_parameters));
            localBroadcastManager.sendBroadcast(broadcastIntent);
            return;
        }

        File targetFile = downloadFile(fromUri,toPath,acceptHeader,unacceptableMimeTypes,overwrite,intent);
        // Checked before the result, so a cancelled transfer is reported as CANCELLED even when a
        // file was returned.
        if (cancelled) {
            sendCancelled(fromUri,intent);
            return;
        }

        // A null result was either already reported as ERROR by downloadFile or came from missing
        // arguments, so nothing more is sent.
        if (targetFile != null) {
            // Normalize the "to" path.
            String toPath_Normalized = targetFile.getAbsolutePath();

            // Complete.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev453956.app976468.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev453956.app976468.extra.TO_PATH", toPath_Normalized);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }


    // --------------------------------------------------------------------- Inner Classes

    private final class BroadcastProgressReporter implements HttpDownloader.ProgressListener {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Set from the main thread and read in onProgress on the worker thread.
         */
        boolean cancelled;

        BroadcastProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Progress is reported every 5% of the total, but at least every 2 MiB: a 100 MiB file
            // gives 5 MiB chunks, a 10 MiB file gives 512 KiB, raised to 2 MiB, and a total of 0
            // before setTotalBytes also gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05),2*1024*1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent, and true is returned to
            // HttpDownloader as the cancelled signal.
            if (!cancelled) sendProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }

    }
}
