/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast that copies the request's extras. onStartCommand runs on the main thread. It
 * matches cancel requests against the fromUri and timestamp of the current download and sets the
 * cancelled flag on the service and on the current DownloadProgressListener. onHandleIntent resets
 * that state and calls download, which resolves the target file, holds a Wi-Fi lock and passes the
 * transfer to HttpDownloader with the listener. Afterwards onHandleIntent sends CANCELLED or
 * DOWNLOADED.
 */
package com.mivorio.dev614087.app987769;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous file download requests.
 * <p>
 * The outcome is reported with local broadcasts in the default category: DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR. Each carries the extras of the request.
 * <p>
 * Optional extras:<br>
 *  ACCEPT_HEADER=[String null]<br>
 *  OVERWRITE=[boolean true]<br>
 *  UNACCEPTABLE_MIME_TYPES=[ArrayList null]<br>
 */
public class FileDownloader extends IntentService {

    /**
     * Keys a caller sets on the request Intent. FROM_URI and TO_PATH are required, and the others
     * are optional.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app987769.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app987769.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app987769.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app987769.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app987769.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * A cancel request is acted on in onStartCommand; onHandleIntent returns early when it
     * receives one.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev614087.app987769.FileDownloader.action.CANCEL";
    /**
     * Read from both download and cancel requests; 0, the default when the extra is absent,
     * disables the age check in onStartCommand.
     */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app987769.extra.TIMESTAMP";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app987769.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app987769.extra.PROGRESS_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app987769.extra.ERROR_MESSAGE";

    /**
     * Every broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers
     * must be registered locally.
     */
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev614087.app987769.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_DOWNLOADED = "com.mivorio.dev614087.app987769.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_PROGRESS = "com.mivorio.dev614087.app987769.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "com.mivorio.dev614087.app987769.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "com.mivorio.dev614087.app987769.FileDownloader.broadcast.ERROR";

    LocalBroadcastManager broadcastManager;
    /**
     * These are written by onHandleIntent on the worker thread and read by onStartCommand on the
     * main thread, which is why they are volatile. They describe the download that cancel requests
     * are matched against.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    /**
     * A new listener is created for each download. onStartCommand and onDestroy set its flag so
     * that its next onProgress call returns true.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Destroying the service marks the download in progress as cancelled, so it ends with a
        // CANCELLED broadcast.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Overridden to handle cancellations. A cancel request matches when it has no fromUri, or when
     * its fromUri is the current one and its timestamp is not older than the current download's.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final boolean timestampOk;
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // With a current timestamp of 1000, a cancel stamped 1200 or 1000 passes and one
                // stamped 900 fails. If either side is 0, the check passes.
                if (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp) {
                    timestampOk = true;
                } else {
                    timestampOk = false;
                }
                // A null fromUri cancels whatever is running. An empty one never matches; any
                // other value must equal the current URI and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
            }
        }
        // Cancel intents are still queued by the superclass, which is why onHandleIntent must skip
        // them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one download request.
     * @param intent The request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was already handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Clears any cancel left over from the previous download, since the flag persists across
        // requests on the same service instance.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        final File file;

        // Without a source or target, no transfer is attempted and only ERROR is broadcast.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            file = download(fromUri, toPath, acceptHeader, unacceptableMimes, overwrite, intent);
            // Cancellation is checked first, so a cancelled transfer reports CANCELLED even if a
            // file came back. A null file means sendError has already run.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (file != null) {
                sendDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Called to actually transfer the file from the web to the specified name or directory.
     *
     * @param fromUri The source URI to read from.
     * @param toPath The file or folder (which will be automatically appended to) to write to.
     * @param acceptHeader Optional.
     * @param unacceptableMimeTypes Optional.
     * @param overwrite If false and the file exists, the existing file is returned as is.
     * @param sourceIntent The Intent that initiated the download, whose extras go with the broadcasts.
     * @return The target file, or null if the download failed.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File file;
        if (fromUri == null || toPath == null) {
            return null;
        } else {
            file = new File(toPath);
            // For a directory, the name comes from the URL. For example, a URL ending in
            // /files/report.pdf gives the directory plus report.pdf.
            if (file.isDirectory()) {
                String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
                if (guessedFilename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, guessedFilename);
                }
            }
            // An existing file is returned without a DOWNLOADING broadcast, but onHandleIntent
            // still sends DOWNLOADED for it.
            if (!overwrite && file.exists()) {
                return file;
            }
        }

        File downloadedFile = null;
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock even if
                // acquire ran more than once.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            sendDownloading(fromUri, file.getAbsolutePath(), sourceIntent);
            // The listener gets its own copy of the request Intent, whose extras it adds to every
            // PROGRESS broadcast.
            progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            // Reached only when HttpDownloader returns without an IOException.
            downloadedFile = file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // isHeld guards the release for the case where acquire failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return downloadedFile;
    }

    /**
     * Sends notification of a complete file download.
     */
    private void sendDownloaded(String fromUri, String absoluteFile, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        // These are put after the request extras so they override them; TO_PATH becomes the
        // resolved absolute file, not the folder passed in.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, absoluteFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String fromUri, String absoluteFile, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, absoluteFile);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the DOWNLOADING and DOWNLOADED senders, this one also handles a request that has
        // no extras.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts as the HttpDownloader callback: it stores the total size, sets the report spacing, and
     * turns progress into PROGRESS broadcasts.
     */
    final class DownloadProgressListener implements HttpDownloader.Callback {
        private Intent intent;
        private String fromUri;
        private long totalBytes;
        /**
         * Set from outside by onStartCommand and onDestroy; returned from onProgress.
         */
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent sendIntent) {
            this.fromUri = fromUri;
            this.intent = sendIntent;
        }

        /** Bytes between progress reports: 5% of the total, but at least 2 MiB. */
        @Override
        public final int getUpdateThreshold() {
            // For a 100 MiB file this gives 5 MiB; for a 10 MiB file, 5% is 0.5 MiB, so the 2 MiB
            // floor applies. Before setTotalBytes is called, totalBytes is 0, which also gives 2
            // MiB.
            return Math.max((int) (totalBytes * 0.05), 2*1024*1024);
        }
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS broadcast is sent after a cancel; the return value tells HttpDownloader
            // whether the download was cancelled.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            // FROM_URI and the byte counts override any same-named request extras copied above.
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }

    }

}
