/*
 * Fetches a stream server's status page on a background thread and turns its seven comma-separated
 * fields into a TrackMetadata. doInBackground downloads the page and hands the body to parse.
 * Either step may fail instead, and then it leaves an error text and code in the fields and
 * returns null. onPostExecute runs on the main thread after both and reads that result: it passes
 * the metadata or the stored error to the DownloadListener. The error fields are only meaningful
 * after a null result.
 */
package com.mivorio.dev455392.app982378;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, /7.html on the stream's host. The
 * page's body is "current listeners,status,peak,max,unique listeners,bitrate,song title". A body
 * without those seven fields fails with code -1, one whose figures aren't numbers with code -3,
 * both with the body's text; a page that can't be read fails with code -2.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    /**
     * Receives exactly one of the two calls per task run, on the main thread.
     */
    public interface DownloadListener {
        void onMetadataDownloaded(TrackMetadata metadata);

        void onDownloadError(String text, int code);
    }

    private final DownloadListener downloadListener;
    /**
     * Set by doInBackground or parse only on the paths that return null, and read by
     * onPostExecute.
     */
    String errorText;
    int errorCode;

    public RemoteMetadataTask(DownloadListener downloadListener) {
        // No TrackInfoCallback is passed on, since results go to the DownloadListener instead.
        super(null);
        this.downloadListener = downloadListener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        final String body;
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The servers answer browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                // read may return fewer bytes than the buffer holds, so only n bytes are copied
                // each pass, until -1 marks the end.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                body = out.toString("UTF-8");
            } finally {
                // Runs whether or not reading succeeded.
                connection.disconnect();
            }
        } catch (IOException e) {
            // toString carries the exception's class name as well as its message.
            errorText = e.toString();
            errorCode = -2;
            return null;
        }
        return parse(body);
    }

    TrackMetadata parse(String body) {
        // fromHtml drops the page's markup, and the limit of 7 keeps any commas of the song title
        // inside the last field, so "5,1,9,100,4,128,Band, Song" gives the title "Band, Song".
        final String[] fields = Html.fromHtml(body).toString().trim().split(",", 7);
        if (fields.length != 7) {
            // The raw body, markup included, is reported.
            errorText = body;
            errorCode = -1;
            return null;
        }
        final TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            errorText = body;
            errorCode = -3;
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            downloadListener.onMetadataDownloaded(metadata);
        } else {
            downloadListener.onDownloadError(errorText, errorCode);
        }
    }
}
