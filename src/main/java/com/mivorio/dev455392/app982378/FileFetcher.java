/*
 * Downloads a URI to a local file with progress reports and cancellation. fetch checks the status
 * code and content type before reading any body, streams into a temporary file, reports progress
 * after each chunk, and renames the temp file into place only when the callback never asked to
 * stop. An HTTP connection is disconnected in the outer finally whatever the outcome.
 */
package com.mivorio.dev455392.app982378;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

public class FileFetcher {
    public interface ProgressCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true when the fetch is to stop.
         */
        boolean reportProgress(long progressBytes);
    }

    /**
     * The data goes to file's path plus ".tmp" and is renamed to file once complete. A fetch the
     * callback stops leaves no file behind and throws nothing. A failed request, a refused MIME
     * type or a broken transfer throws IOException.
     */
    public static void fetch(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                             ProgressCallback callback) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status of 400 or more fails before the body is read, with code, message and
                // uri in the message.
                if (http.getResponseCode() >= 400) {
                    throw new IOException(http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // getContentLength gives -1 when the server sends no length, and the callback receives
            // that -1 as is.
            callback.setTotalBytes(connection.getContentLength());
            File tempFile = new File(file.getPath() + ".tmp");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // The first report comes once at least one chunk is in; each later one a chunk
                // past the count at the previous report. For example a chunk of 10000 with
                // 8192-byte reads reports at 16384, then at 32768, the first count at or past
                // 26384.
                long nextReport = callback.getChunkSize();
                boolean stopped = false;
                // The loop stops as soon as the callback asks, without reading the rest of the
                // stream.
                for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        nextReport = bytes + callback.getChunkSize();
                        stopped = callback.reportProgress(bytes);
                    }
                }
                // The end is reported too, so a stop asked for late still counts.
                complete = !stopped && !callback.reportProgress(bytes);
            }
            finally {
                // Both streams are closed, and an unfinished temp file deleted, even when a read
                // or write throws.
                in.close();
                out.close();
                if (!complete) {
                    tempFile.delete();
                }
            }
            // A failed rename becomes an IOException even though all the data was received.
            if (complete && !tempFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        }
        finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
