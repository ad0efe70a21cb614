package com.misarel.android.utils;

import static org.junit.Assert.*;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.misarel.BubbleTestRunner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(BubbleTestRunner.class)
public class HttpUtilTest {
    private HttpServer server;
    private String base;
    /**
     * With capacity 1, add throws if a second result arrives before next() has taken the first.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<String>(1);
    private final HttpCallback callback = new HttpCallback() {
        public void onSuccess(String response) { results.add("ok " + response); }
        public void onError(int status, String message, String detail) { results.add(status + " " + message + " " + detail); }
    };

    /**
     * Declares the exact UTF-8 byte count as the fixed response length before writing the body.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and `base` is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> reply(exchange, 200,
                exchange.getRequestMethod() + " " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
        server.createContext("/fail", exchange -> reply(exchange, 500, "boom"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String next() throws InterruptedException {
        String result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", result);
        return result;
    }

    @Test
    public void reportsBodyErrorStatusAndUnreachableServer() throws Exception {
        HttpUtil.asyncGet(callback, base + "/echo");
        assertEquals("ok GET ", next());

        HttpUtil.asyncPost(callback, base + "/echo", new BasicNameValuePair("ids", "1,2"), new BasicNameValuePair("sig", "a b"));
        // Form encoding turns the comma into %2C and the space into +, so "1,2" and "a b" arrive
        // as "ids=1%2C2&sig=a+b".
        assertEquals("ok POST ids=1%2C2&sig=a+b", next());

        HttpUtil.asyncGet(callback, base + "/fail");
        // The error string is the status, then the status-line text, then the body.
        assertEquals("500 Internal Server Error boom", next());

        // Binding and then closing a ServerSocket yields a local port with nothing listening. A
        // request there cannot connect, and the failure is reported with status 0.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        HttpUtil.asyncGet(callback, "http://127.0.0.1:" + closedPort + "/echo");
        assertTrue(next().startsWith("0 "));
    }
}
