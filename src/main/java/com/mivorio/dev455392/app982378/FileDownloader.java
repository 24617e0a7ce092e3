/*
 * Runs downloads one at a time on an IntentService worker thread and reports each stage as a local
 * broadcast. Each request intent carries a source URI, a target path and options. onHandleIntent
 * checks the request, downloadFile holds a Wi-Fi lock while FileFetcher fetches into the target,
 * and a DownloadProgressListener turns fetch callbacks into progress broadcasts. Cancel intents
 * are acted on in onStartCommand on the main thread, so they take effect while a download runs
 * instead of waiting behind it in the queue. The volatile fromUri, timestamp and cancelled fields
 * are how the two threads share which download is current.
 */
package com.mivorio.dev455392.app982378;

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

public class FileDownloader extends IntentService
{
    /**
     * Listener for the fetch in progress, replaced for each download; onStartCommand and onDestroy
     * also reach it so a cancel can flag it directly.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    // Intent actions
    private static final String ACTION_PREFIX = "com.mivorio.dev455392.app982378.FileDownloader.action.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Intent extras
    private static final String EXTRA_PREFIX = "com.mivorio.dev455392.app982378.extra.";
    /**
     * The request extras use the same prefix as the broadcast extras, so EXTRA_FROM_URI and
     * BROADCAST_EXTRA_FROM_URI are the same key, and so are the two TO_PATH keys.
     */
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    // Broadcast actions
    private static final String BROADCAST_PREFIX = "com.mivorio.dev455392.app982378.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    // Broadcast extras
    private static final String BROADCAST_EXTRA_PREFIX = "com.mivorio.dev455392.app982378.extra.";
    private static final String BROADCAST_EXTRA_FROM_URI = BROADCAST_EXTRA_PREFIX + "FROM_URI";
    private static final String BROADCAST_EXTRA_PROGRESS_BYTES = BROADCAST_EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String BROADCAST_EXTRA_TOTAL_BYTES = BROADCAST_EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String BROADCAST_EXTRA_TO_PATH = BROADCAST_EXTRA_PREFIX + "TO_PATH";
    private static final String BROADCAST_EXTRA_ERROR_MESSAGE = BROADCAST_EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Identify the download being handled; written on the worker thread and read on the main
     * thread when a cancel arrives.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so they reach only receivers registered in
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags both the service and the active listener so a running fetch sees the stop when the
        // service is torn down.
        cancelled = true;

        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (action != null)
            {
                // Only ACTION_CANCEL is intercepted here; every other intent goes straight on to
                // the worker queue.
                switch (action)
                {
                    case ACTION_CANCEL:
                        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                        // A zero timestamp on either side counts as unknown and always matches;
                        // otherwise only a cancel stamped at or after the current download
                        // applies, so with the current download at 100 a cancel stamped 90 is
                        // ignored and one stamped 100 or 120 cancels.
                        boolean cancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

                        // A cancel request without a URI cancels whatever is downloading
                        if (fromUri != null)
                        {
                            // A given URI must be non-empty and equal the current one, so an empty
                            // string never cancels anything.
                            cancel = fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancel;
                        }
                        else
                        {
                            cancel = true;
                        }

                        if (cancel)
                        {
                            cancelled = true;

                            if (progressListener != null)
                            {
                                progressListener.cancelled = true;
                            }
                        }

                        break;
                }
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent skips it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand; the download it stopped reports CANCELLED.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }

        // Cleared for each new request so a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null)
        {
            // Sends ERROR with the request's extras; fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancelled download reports only CANCELLED, even if a file came back; a null file
        // without a cancel means ERROR was already sent.
        if (cancelled)
        {
            broadcastCancelled(fromUri, intent);
        }
        else if (file != null)
        {
            broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the existing file untouched when it exists and overwrite is false, which
     * onHandleIntent then reports as downloaded; returns null after broadcasting ERROR for an
     * IOException.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        File file = null;

        if (fromUri != null && toPath != null)
        {
            file = new File(toPath);

            if (file.isDirectory())
            {
                // When toPath is a directory, the file name is guessed from the URI alone, with no
                // Content-Disposition or MIME type to help.
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null)
                {
                    // Can't go any further
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                file = new File(file, filename);
            }

            if (overwrite || !file.exists())
            {
                WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

                try
                {
                    if (wifiLock != null)
                    {
                        // Not reference counted, so the single release in finally frees the lock
                        // in one call.
                        wifiLock.setReferenceCounted(false);

                        try
                        {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e)
                        {
                            // A failed acquire is only logged; the download continues without the
                            // lock.
                            e.printStackTrace();
                        }
                    }

                    // Announces the resolved absolute path, which replaces the TO_PATH extra
                    // copied from the request because the keys are equal.
                    broadcastDownloading(fromUri, file.getAbsolutePath(), intent);

                    // Fetch the file and watch for interruptions.

                    progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                    // A cancel that came before the listener existed stops the fetch too.
                    progressListener.cancelled = cancelled;

                    // Blocks this worker thread until the fetch returns; the listener's cancelled
                    // flag is how a cancel reaches the fetch.
                    FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
                }
                catch (IOException e)
                {
                    // An error occurred.
                    e.printStackTrace();

                    broadcastError(fromUri, e.getMessage(), intent);

                    return null;
                }
                finally
                {
                    // Released only if held, which also covers an acquire that failed.
                    if (wifiLock != null && wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
        }

        return file;
    }

    /**
     * Each broadcast helper starts from all extras of the request intent, so receivers can match a
     * broadcast to their request, then sets its own keys on top.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originator)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originator != null)
        {
            intent.putExtras(originator.getExtras());
        }

        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originator)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originator != null)
        {
            intent.putExtras(originator.getExtras());
        }

        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originator)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originator != null)
        {
            intent.putExtras(originator.getExtras());
        }

        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(BROADCAST_EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originator)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originator != null)
        {
            intent.putExtras(originator.getExtras());
        }

        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originator)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originator != null)
        {
            intent.putExtras(originator.getExtras());
        }

        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges FileFetcher callbacks to progress broadcasts for one download and carries the flag
     * that tells the fetch to stop.
     */
    final class DownloadProgressListener implements FileFetcher.ProgressCallback
    {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100 MB total gives 5 MB chunks, and a 10 MB total gives max(512 KB, 2 MB) = 2
         * MB; before setTotalBytes is called, totalBytes is 0, so chunks are 2 MB.
         */
        @Override
        public final int getChunkSize()
        {
            // Report progress in 5% or 2MB increments - whichever is greater
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes)
        {
            if (!cancelled)
            {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }
    }
}
