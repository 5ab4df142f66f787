/*
 * An IntentService that downloads one URI per queued intent to a file or directory, and reports
 * each stage as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) carrying
 * the request's extras plus FROM_URI. Downloads run one at a time on the worker thread through
 * onHandleIntent and downloadFile. Cancel intents are handled at once on the main thread in
 * onStartCommand, which matches them against the fromUri and timestamp of the running request. A
 * match sets the shared volatile flags here and in the current DownloadProgressListener, which
 * hands the flag back to Downloader on each progress callback. onHandleIntent reads the flag only
 * after downloadFile returns, to choose between the CANCELLED and DOWNLOADED broadcasts.
 */
package com.garrivia.djimutboomaboomayeviralpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Listener of the transfer in progress, kept so onStartCommand or onDestroy can flag it while
     * the worker thread is still inside Downloader.download.
     */
    volatile DownloadProgressListener progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread and read on the worker thread, hence volatile; fromUri and
     * timestamp describe the request being handled so that a cancel can be matched against it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file written, or the existing file when overwrite is false and the file is
     * present. Returns null for a missing uri or toPath, or after an IOException, which is
     * broadcast as ERROR first. Throws IllegalArgumentException when toPath is a directory and no
     * filename can be guessed.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> mimeTypes, boolean overwrite, Intent requestIntent) {
        if (uri == null || toPath == null) {
            return null;
        }
        File destFile = new File(toPath);
        // Into a directory, the file is named after the source URI.
        if (destFile.isDirectory()) {
            // A URI whose path ends in /song.mp3 gives song.mp3, so the file lands at
            // toPath/song.mp3.
            String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destFile = new File(destFile, filename);
        }
        // A file reused here gets no DOWNLOADING or PROGRESS broadcast, but onHandleIntent still
        // sends DOWNLOADED for it.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }
        // The lock is not reference counted, so the single release in finally frees it on every
        // path. A failed acquire is only logged, and the download goes on without the lock.
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // make sure the destination path is absolute
            String absToPath = destFile.getAbsolutePath();
            // broadcast that the download is about to begin
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.DOWNLOADING");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first, so the FROM_URI and TO_PATH put after them replace
            // any extras of the same name.
            if (requestIntent != null) {
                Bundle extras = requestIntent.getExtras();
                if (extras != null)
                    sendIntent.putExtras(extras);
            }
            sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI", uri);
            sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH", absToPath);
            broadcastManager.sendBroadcast(sendIntent);
            // begin the download
            progressListener = new DownloadProgressListener(uri, new Intent(requestIntent));
            Downloader.download(uri, destFile, acceptHeader, mimeTypes, progressListener);
            return destFile;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(uri, e.getMessage(), requestIntent);
        } finally {
            // isHeld guards against the case where acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(String fromUri, Intent requestIntent) {
        // broadcast that the download was cancelled
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            if (extras != null)
                sendIntent.putExtras(extras);
        }
        sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(sendIntent);
    }

    private void sendError(String fromUri, String message, Intent requestIntent) {
        // broadcast that there was an error
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            Bundle extras = requestIntent.getExtras();
            if (extras != null)
                sendIntent.putExtras(extras);
        }
        sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI", fromUri);
        sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(sendIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The flags are set before super, so a transfer still running on the worker thread sees the
     * cancel through its listener.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // cancelling is handled in onStartCommand
        if ("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // extract request parameters
        fromUri = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI");
        // Defaults to 0 when absent, which lets any cancel for the same URI match.
        timestamp = intent.getLongExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.OVERWRITE", true);
        // The ERROR broadcast may carry a null FROM_URI when the URI itself is missing.
        if (fromUri == null || toPath == null) {
            // there was a problem with request data
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File destFile = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
        // Cancellation is checked first, so a transfer that was cancelled but still returned a
        // file reports CANCELLED, not DOWNLOADED. A null file without a cancel means ERROR was
        // already broadcast.
        if (cancelled)
            sendCancelled(fromUri, intent);
        else if (destFile != null) {
            // make sure the destination path is absolute
            String absToPath = destFile.getAbsolutePath();
            // broadcast that the download has completed
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.DOWNLOADED");
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Bundle extras = intent.getExtras();
            if (extras != null)
                sendIntent.putExtras(extras);
            sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI", fromUri);
            sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TO_PATH", absToPath);
            broadcastManager.sendBroadcast(sendIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.action.CANCEL")) {
                    String cancelUri = intent.getStringExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TIMESTAMP", 0);
                    // With the running request at timestamp 1000, a cancel stamped 900 is ignored
                    // as stale, while 1000, 1200 or 0 are accepted. A running request stamped 0
                    // accepts any cancel.
                    boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                    // A null FROM_URI cancels whatever is running; an empty one cancels nothing;
                    // otherwise it must equal the current fromUri.
                    if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampOk)) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        sendCancelled(fromUri, intent);
                        // Stopping the service leads to onDestroy, which sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancels included, is still passed on to be queued; onHandleIntent returns
        // on a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Connects a transfer to the broadcasts: it reports progress and returns the cancel flag to
     * Downloader on each callback.
     */
    final class DownloadProgressListener implements Downloader.DownloadListener {

        volatile boolean cancelled;
        private long totalBytes;
        private String url;
        private Intent requestIntent;

        DownloadProgressListener(String uri, Intent requestIntent) {
            url = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but never under 2 MiB. A total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 500,000, which is raised to 2,097,152. Before
            // setTotalBytes is called the total is 0, so the result is 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // After a cancel, no more PROGRESS broadcasts are sent, though the flag is still
            // returned.
            if (!cancelled) {
                Intent sendIntent = new Intent();
                sendIntent.setAction("com.garrivia.djimutboomaboomayeviralpopuler.FileDownloader.broadcast.PROGRESS");
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    Bundle extras = requestIntent.getExtras();
                    if (extras != null) {
                        sendIntent.putExtras(extras);
                    }
                }
                sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.FROM_URI", url);
                sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.PROGRESS_BYTES", bytes);
                // Stays 0 if Downloader never reported a total.
                sendIntent.putExtra("com.garrivia.djimutboomaboomayeviralpopuler.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(sendIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
