package com.mivorio.dev653868.app1073537;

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
 * An {@link IntentService} subclass for handling file downloads.
 * Download status is reported through local broadcasts.
 */
public class FileDownloader extends IntentService {

    // IntentFilter values for response broadcasts
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev653868.app1073537.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev653868.app1073537.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev653868.app1073537.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev653868.app1073537.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev653868.app1073537.FileDownloader.broadcast.ERROR";

    // Common intent parameters
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev653868.app1073537.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev653868.app1073537.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev653868.app1073537.extra.TIMESTAMP";

    // Download intent parameters
    private static final String EXTRA_TO_PATH = "com.mivorio.dev653868.app1073537.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev653868.app1073537.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev653868.app1073537.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev653868.app1073537.extra.OVERWRITE";

    // Cancel download intent parameters
    private static final String ACTION_CANCEL = "com.mivorio.dev653868.app1073537.FileDownloader.action.CANCEL";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev653868.app1073537.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev653868.app1073537.extra.TOTAL_BYTES";

    // Contains information about the current download, and is used to
    // check for valid cancel and progress intents.
    private volatile String fromUri;
    private volatile long timestamp;

    // Set true when the current download is to be cancelled
    private volatile boolean cancelled;

    // Provides user feedback and enables cancel requests
    ProgressListener progressListener;

    // Convenience field for broadcasting common events
    LocalBroadcastManager broadcastManager;

    /**
     * Creates the service with the name of its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    // Downloads a file.  Returns null if the parameters are invalid or the download failed.
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        File toFile = null;

        // quit immediately if parameters are invalid
        if (fromUri != null && toPath != null) {

            // create the destination File
            final File file = new File(toPath);

            // if a directory is specified, attempt to guess the correct filename
            if (file.isDirectory()) {
                // If no usable name can be guessed, this throws instead of returning null, and the
                // exception escapes onHandleIntent.
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(file, filename);
            } else {
                toFile = file;
            }

            // skip the download if the file exists and may not be overwritten
            if (overwrite || !toFile.exists()) {

                WifiManager.WifiLock wifiLock = null;

                try {
                    // Ensure that FileTransfer does not become disconnected
                    // from the network in the middle of a transfer.
                    final Context context = getApplicationContext();
                    final String TAG = "Mivorio-FileDownloader";
                    final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                    if (wifiLock != null) {
                        // Non-reference-counted, so the single release in the finally block always
                        // frees the lock no matter how many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (final UnsupportedOperationException e) {
                            // Failing to acquire the lock is not fatal; the download continues
                            // without it.
                            e.printStackTrace();
                        }
                    }

                    // notify others that a download is about to begin
                    final String toPathValue = toFile.getAbsolutePath();
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Extras from the invoker are copied first, so the fromUri and toPath put
                        // afterwards take precedence over any values with the same keys.
                        downloadingIntent.putExtras(intent.getExtras());       // return all extras from invoker
                    }
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPathValue);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // download the file
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);

                } catch (final IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                    // Null signals failure to onHandleIntent, which then skips the downloaded
                    // broadcast. The error broadcast has already been sent here.
                    toFile = null;

                } finally {
                    // Checking isHeld also covers the case where acquire threw and the lock was
                    // never taken.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return toFile;
    }

    // Broadcasts that a download has been cancelled.
    private void broadcastCancelled(final String fromUri, final Intent intent) {
        // notify others that the download has been cancelled
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());                 // return all extras from invoker
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Broadcasts that an error has occurred during a download.
    private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
        // notify others that the download has failed
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());                 // return all extras from invoker
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The listener flag is set as well, so a transfer still running on the worker thread stops
        // at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        // obtain the intent for downloading the file
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Recorded so that onStartCommand can match later cancel requests against this download.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the caller explicitly passes false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            // download the file
            final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // report the cancellation instead of the result if cancelled
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (toFile != null) {
                // notify others that the download is finished
                onFileDownloaded(fromUri, toFile, intent);
            }
        } else {
            // At this point fromUri may itself be null; it is sent back as is.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    // Sends a broadcast that a file has been downloaded.
    private void onFileDownloaded(final String fromUri, final File toFile, final Intent intent) {
        final String toPathValue = toFile.getAbsolutePath();
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());                 // return all extras from invoker
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPathValue);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // handle the intent
        if (intent != null) {
            final String action = intent.getAction();

            // preferentially handle cancel intents
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

                // a cancel intent without a fromUri cancels the current download; otherwise
                // it only applies to its related download intent, checked by fromUri and timestamp
                boolean isValid = true;
                // A zero timestamp on either side disables the age check. Only a cancel that is
                // older than the current download is rejected.
                if (timestamp != 0L && this.timestamp != 0L) {
                    if (timestamp < this.timestamp) {
                        isValid = false;
                    }
                }

                // A null fromUri cancels whatever is running. An empty fromUri never matches
                // anything. Any other value must equal the current download's URI and pass the
                // timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isValid)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The cancellation is reported for the download currently running, not for the
                    // URI carried in the cancel request.
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }
        // Cancel intents are still passed to the superclass and queued, so that each start request
        // is completed in order. onHandleIntent ignores them when they reach the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    //////////////
    // Classes
    //////////////

    final class ProgressListener implements FileTransfer.TransferListener {

        private long totalBytes;
        private String fromUri;
        private Intent intent;
        boolean cancelled;

        ProgressListener(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // 5% of the total size, but at least 2 MiB
        @Override
        public final int getBufferSize() {
            // For example, a 100 MB file gives a 5 MB buffer, and a 10 MB file gives 0.5 MB, which
            // is raised to 2 MiB. Before setTotalBytes is called, or when the total is unknown
            // (zero), the buffer is 2 MiB. The cast to int overflows for totals above about 40
            // GiB.
            final int bufferSize = (int) (0.05 * totalBytes);
            return Math.max(bufferSize, 2097152);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // notify others of progress
            if (!cancelled) {
                final String fromUri = this.fromUri;
                final long totalBytes = this.totalBytes;
                final Intent intent = this.intent;

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PROGRESS);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());                 // return all extras from invoker
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(broadcast);
            }
            // A true return value tells the transfer to stop. Once cancelled, no further progress
            // broadcasts are sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
