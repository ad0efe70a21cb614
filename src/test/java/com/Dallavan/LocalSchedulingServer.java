/*
 * Runs an HTTP server for tests on a free loopback port, and points the scheduling.endpoint and
 * scheduling.test.endpoint system properties at it while it runs. Every request, on any path, goes
 * into a queue and is answered with the status and body that reply() set for that exact path, or
 * with 200 and an empty body. Tests read requests back with take(), and await() drives
 * Robolectric's main looper until a condition holds. stop() shuts the server down and clears both
 * properties.
 */
package com.Dallavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A small scheduling server for tests on 127.0.0.1: records each request, answers with the reply set for its path. */
public class LocalSchedulingServer {
    public static class Request {
        public String method, uri, path, contentType, body;
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final Map<String, Object[]> replies = new ConcurrentHashMap<>();

    public LocalSchedulingServer() throws IOException {
        // Port 0 lets the system choose a free port, and port() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("scheduling.endpoint", url());
        System.setProperty("scheduling.test.endpoint", url());
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void reply(String path, int status, String body) {
        replies.put(path, new Object[] {status, body});
    }

    /** The next request to that path (others are dropped), or null after 10 s. */
    public Request take(String path) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Request r;
        // Each poll waits only for the time left, so the whole call is bounded at 10 s. Requests
        // to other paths are removed from the queue and lost.
        while ((r = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (r.path.equals(path)) return r;
        }
        return null;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("scheduling.endpoint");
        System.clearProperty("scheduling.test.endpoint");
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.uri = ex.getRequestURI().toString();
        r.path = ex.getRequestURI().getPath();
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(r);
        Object[] reply = replies.getOrDefault(r.path, new Object[] {200, ""});
        byte[] out = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows; a length of 0 would mean a chunked
        // body.
        ex.sendResponseHeaders((Integer) reply[0], out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds with a 20 ms sleep give the 10 s bound. The looper is idled before each check
        // so that posted callbacks run first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
