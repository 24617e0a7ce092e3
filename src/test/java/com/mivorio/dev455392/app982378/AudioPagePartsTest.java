/*
 * Checks two small helpers: RemoteMetadataTask, which fetches a stream server's status page and
 * hands either parsed TrackMetadata or an error text with a negative code to its listener, and
 * TimeFormat, which turns milliseconds into a clock string. statusPages starts a local HTTP
 * server, runs one task per body in order and collects every listener call into one list, so the
 * test reads each result by its position.
 */
package com.mivorio.dev455392.app982378;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPagePartsTest {

    /** Serves each body in turn as the stream server's /7.html (null: 404) and reports what the task handed on. */
    private static List<Object> statusPages(String... bodies) throws Exception {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single-element array lets the handler lambda advance it; the handler runs once per
        // task, so request i gets bodies[i].
        final int[] next = {0};
        server.createContext("/7.html", exchange -> {
            final String body = bodies[next[0]++];
            final byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            // With this HttpServer a length of -1 means no body, so the 404 carries nothing and
            // the write of the empty array after it sends nothing.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        final List<Object> reports = new ArrayList<>();
        try {
            for (int i = 0; i < bodies.length; i++) {
                final RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.DownloadListener() {
                    public void onMetadataDownloaded(TrackMetadata metadata) {
                        reports.add(metadata);
                    }

                    public void onDownloadError(String text, int code) {
                        reports.add(code + " " + text);
                    }
                });
                // The task gets a URL ending in /live, yet the server only serves /7.html, so the
                // task must ask the same host for /7.html.
                task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
                // get waits for the background work; idling the main looper then lets any callback
                // posted there run before the next task starts, which keeps reports in body order.
                task.get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        return reports;
    }

    @Test
    public void statusPageParsesOrReportsItsTextWithACode() throws Exception {
        final String notSeven = "<html><body>server busy</body></html>";
        final String notNumbers = "<html><body>many,1,9,100,4,128,Song</body></html>";
        // The title keeps its comma, so only the first six commas split fields and the rest of the
        // text is the song title.
        final List<Object> reports = statusPages("<html><body>5,1,9,100,4,128,Band - Song, live</body></html>",
                notSeven, notNumbers, null);

        final TrackMetadata metadata = (TrackMetadata) reports.get(0);
        assertEquals(5, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(9, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getSongTitle());
        assertEquals("-1 " + notSeven, reports.get(1));
        assertEquals("-3 " + notNumbers, reports.get(2));
        // Only the code is checked for the 404, because the text that follows it is not fixed
        // here.
        assertEquals("-2 ", ((String) reports.get(3)).substring(0, 3));
    }

    @Test
    public void timesShowMinutesAndSecondsThenHours() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(999));
        // 61000 ms is 61 s, one minute and one second; 999 ms above is cut down to 0:00 rather
        // than rounded up.
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599000));
        // Hours appear only once the time reaches an hour: 3723000 ms is 3723 s, or 1 h 2 min 3 s,
        // while 3599000 above stays 59:59.
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
