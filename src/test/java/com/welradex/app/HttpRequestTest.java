/*
 * Tests the app's "httpRequest" action against a JDK HttpServer that listens on a loopback port
 * and is started before and stopped after each test. The /echo context reflects the request back
 * with status 201 and an X-Reply header, so one test can check both what the action sent and how
 * it reports code, headers and body. The /file context serves a fixed buffer for the download
 * test. Calls go through the call, app.post and app.answer helpers inherited from AppTest.
 */
package com.welradex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequestTest extends AppTest {
    /**
     * 5000 bytes, each set to 7 in startServer; the download test compares the saved file against
     * this buffer byte for byte.
     */
    private final byte[] download = new byte[5000];
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        Arrays.fill(download, (byte) 7);
        // Port 0 makes the system choose a free port, which is read back into base once the server
        // starts; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with the request's method, its X-Token header and its body
        server.createContext("/echo", exchange -> {
            // getFirst gives null when X-Token is absent, and string concatenation turns that into
            // the text "null", as the POST check expects.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(201, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, download.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(download);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void requestsAnswerCodeHeadersAndBody() throws Exception {
        JSONObject get = call("httpRequest", new JSONObject().put("url", base + "/echo")
                .put("headers", new JSONObject().put("X-Token", "t1")).toString()).getJSONObject("payload");
        assertEquals(201, get.getInt("code"));
        // The JDK server's Headers class normalises names to one leading capital, so "X-Reply"
        // reaches the client as "X-reply".
        assertEquals("yes", get.getJSONObject("headers").getString("X-reply"));
        // A GET without a body still leaves the trailing space after the token.
        assertEquals("GET t1 ", get.getString("body"));

        JSONObject post = call("httpRequest", new JSONObject().put("url", base + "/echo").put("method", "POST")
                .put("body", "{\"a\":1}").put("readTimeout", 2000).toString()).getJSONObject("payload");
        assertEquals("POST null {\"a\":1}", post.getString("body"));

        int closedPort;
        // The socket is bound to get a free port and then closed, so the request most likely meets
        // a refused connection and the action must report failure.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(call("httpRequest", new JSONObject().put("url", "http://127.0.0.1:" + closedPort + "/").toString()).getBoolean("success"));
    }

    @Test
    public void downloadWritesTheFileAndReportsProgress() throws Exception {
        File target = new File(app.main.get().getFilesDir(), "download.bin");
        String rid = app.post(null, "httpRequest", new JSONObject().put("url", base + "/file").put("outputFilePath", target.getPath()).toString());
        assertTrue(new JSONObject(app.answer(rid)).getJSONObject("payload").getBoolean("outputFileSuccess"));
        assertTrue(Arrays.equals(download, Files.readAllBytes(target.toPath())));
        // Progress reports go to the edge page keyed by the request id that app.post returned, not
        // by a fresh call.
        assertShown("[edge] window.bridge.callbackProgress('" + rid + "', {\"progress\":20})");
        assertShown("[edge] window.bridge.callbackProgress('" + rid + "', {\"progress\":100})");

        // The data dir is outside the files dir; the action rejects that path and must not create
        // the file.
        File outside = new File(app.main.get().getDataDir(), "download.bin");
        assertFalse(call("httpRequest", new JSONObject().put("url", base + "/file").put("outputFilePath", outside.getPath()).toString()).getBoolean("success"));
        assertFalse(outside.exists());
    }
}
