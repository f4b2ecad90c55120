/*
 * Runs HttpRequest against a local com.sun.net.httpserver server, started on a free loopback port
 * before each test and stopped after it. The server answers any path ending in .ts with the
 * SEGMENT bytes and any other path with a two-line playlist. fetch subclasses HttpRequest to
 * capture the code and body given to onResponse. It then polls the main looper until that callback
 * runs or 20 seconds pass.
 */
package com.pellevex.videocoach.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * Holds bytes that are not valid text, such as 0xff, so the file comparison below checks that
     * the download is written byte for byte.
     */
    private static final byte[] SEGMENT = { 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0xff, 10, 13 };
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".ts") ? SEGMENT
                    : "#EXTM3U\nsegment1.ts\n".getBytes("UTF-8");
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the request as the app does and returns its code and result. */
    private static String[] fetch(String url, String downloadPath) throws InterruptedException {
        final String[] answer = new String[2];
        HttpRequest request = new HttpRequest() {
            @Override
            public void onResponse(int code, String tag, String responseBody) {
                answer[0] = String.valueOf(code);
                answer[1] = responseBody;
            }
        };
        request.setUrl(url);
        request.setDownloadPath(downloadPath);
        request.execute();
        // The callback arrives through the main looper, so each pass sleeps and then idles it.
        // answer[0] stays null until onResponse has run.
        for (long end = System.currentTimeMillis() + 20000; answer[0] == null && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    @Test
    public void textAndDownload() throws Exception {
        // With no download path, the response string is the body text itself.
        assertArrayEquals(new String[] { "200", "#EXTM3U\nsegment1.ts\n" }, fetch(base + "/live/amba.m3u8", null));
        File file = File.createTempFile("segment", ".ts");
        // With a download path, the response string is that path and the bytes land in the file.
        assertArrayEquals(new String[] { "200", file.getPath() }, fetch(base + "/live/segment1.ts", file.getPath()));
        assertArrayEquals(SEGMENT, Files.readAllBytes(file.toPath()));
        file.delete();
    }

    @Test
    public void badUrlIs400AndNoServer408() throws Exception {
        // A string that is not a URL is expected to answer 400 with an empty body.
        assertArrayEquals(new String[] { "400", "" }, fetch("not a url", null));
        int port;
        // Binds a free port and closes it at once, so nothing listens there; a failed connection
        // is expected to answer 408 with an empty body.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertArrayEquals(new String[] { "408", "" }, fetch("http://127.0.0.1:" + port + "/live/amba.m3u8", null));
    }
}
