/*
 * Exercises ScheAsyncHttpConnection and EvvaNo.httpAsynSend against a new LocalSchedulingServer
 * for each test. Two sinks add outcomes to one list. A main-looper Handler records each message's
 * what code followed by its String[] payload joined with '|', and a ScheSdkHandler records the
 * status followed by the body, or "failed". Tests check what the server received with take(), and
 * wait for asynchronous outcomes with await(), which idles the main looper so that handler
 * messages are delivered.
 */
package com.Dallavan.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.Dallavan.LocalSchedulingServer;
import com.EvvaNo.EvvaNo;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.misarel.BubbleTestRunner.class)
public class ScheAsyncHttpConnectionTest {
    private LocalSchedulingServer server;
    private final List<String> got = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // A message without a String[] payload records only its what code, so a what of 0
            // becomes "0".
            got.add(m.what + (m.obj instanceof String[] ? String.join("|", (String[]) m.obj) : ""));
        }
    };
    private final ScheSdkHandler sdkHandler = new ScheSdkHandler() {
        public void onSuccess(String body, int status) { got.add(status + body); }
        public void onFailure(ScheSdkCallException e) { got.add("failed"); }
    };

    @Before
    public void setUp() throws Exception {
        EvvaNo.init(RuntimeEnvironment.getApplication(), false);
        server = new LocalSchedulingServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HashMap<String, String> params() {
        HashMap<String, String> p = new HashMap<>();
        // The space in the value shows the encoding: a query string or form body carries 1+2,
        // while JSON carries the space as it is.
        p.put("a", "1 2");
        return p;
    }

    @Test
    public void eachRequestReportsStartThenOneOutcome() throws Exception {
        server.reply("/gone", 404, "none&4");
        new ScheAsyncHttpConnection(handler).get(server.url() + "/ok");
        new ScheAsyncHttpConnection(handler).get(server.url() + "/gone");
        // Binding a socket and then closing it leaves a local port on which nothing listens, so
        // the POST to that port cannot connect.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        closed.close();
        new ScheAsyncHttpConnection(handler).post("http://127.0.0.1:" + closed.getLocalPort() + "/x", "a=1", null);
        assertTrue(LocalSchedulingServer.await(() -> got.size() == 6));
        // Each of the three requests first adds a bare 0. /ok then adds 2 with status 200 and an
        // empty payload, /gone adds 3 with 404 and its body, and the refused POST adds a bare 1.
        assertEquals("[0, 2200|, 0, 3404|none&4, 0, 1]", got.toString());
    }

    @Test
    public void getSendsTheQueryStringOnlyWithParameters() throws Exception {
        server.reply("/q", 200, "fine");
        EvvaNo.getInstance().httpAsynSend("/q", "GET", params(), sdkHandler, false);
        assertEquals("/q?a=1+2", server.take("/q").uri);
        // A lowercase get with an empty map sends the path alone, without a trailing question
        // mark.
        EvvaNo.getInstance().httpAsynSend("/q", "get", new HashMap<>(), sdkHandler, false);
        assertEquals("/q", server.take("/q").uri);
        assertTrue(LocalSchedulingServer.await(() -> got.size() == 2));
        assertEquals("200fine", got.get(0));
    }

    @Test
    public void postSendsFormJsonOrMultipartWithFiles() throws Exception {
        EvvaNo.getInstance().httpAsynSend("/p", "post", params(), sdkHandler, false);
        LocalSchedulingServer.Request r = server.take("/p");
        assertEquals("a=1+2|application/x-www-form-urlencoded", r.body + "|" + r.contentType);
        // With the extra true argument, the parameters are sent as a JSON object instead of a
        // form.
        EvvaNo.getInstance().httpAsynSend("/p", "post", params(), true, sdkHandler, false);
        assertEquals("{\"a\":\"1 2\"}", server.take("/p").body);
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "f.png");
        Files.write(f.toPath(), "PNG".getBytes("UTF-8"));
        HashMap<String, File> files = new HashMap<>();
        files.put("pic", f);
        // With a file map, the body becomes multipart: one part for each parameter, then one for
        // each file with its file name and an octet-stream type, ending with the boundary followed
        // by --.
        EvvaNo.getInstance().httpAsynSend("/p", "post", params(), false, sdkHandler, files, false);
        r = server.take("/p");
        String b = "--c9152e99a2d6487fb0bfd02adec3aa16";
        assertEquals("multipart/form-data; boundary=c9152e99a2d6487fb0bfd02adec3aa16", r.contentType);
        assertEquals(b + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1 2\r\n"
                + b + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"f.png\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nPNG\r\n" + b + "--\r\n", r.body);
    }

    @Test
    public void requestsGoThroughTheApnProxy() throws Exception {
        // The JVM-wide proxy properties send the request for the unresolvable .invalid host to the
        // local server, which sees the absolute URL as the request target.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        try {
            new ScheAsyncHttpConnection(handler).get("http://scheduling.invalid/viaproxy");
            assertEquals("http://scheduling.invalid/viaproxy", server.take("/viaproxy").uri);
        } finally {
            // Cleared in finally so that later tests connect directly.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
