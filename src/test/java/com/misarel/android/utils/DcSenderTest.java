/*
 * Checks that DcSender posts form-encoded events to the URL given to init. The install event
 * carries the key, platform, MetaInfo's install key, the device model, the category and the extra
 * field. The noti_open event starts with the same key and platform fields. Posts are caught by a
 * local HttpServer, and the test waits on a queue for each one.
 */
package com.misarel.android.utils;

import static org.junit.Assert.assertTrue;

import com.misarel.poseidon.MetaInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.misarel.BubbleTestRunner.class)
public class DcSenderTest {

    @Test
    public void eventsArriveWithKeyPlatformAndDeviceFields() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dc", exchange -> {
            posts.add(exchange.getRequestMethod() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "&");
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            DcSender.init("http://127.0.0.1:" + server.getAddress().getPort() + "/dc", "key1", "qq_zone");
            // A null extra is sent as an empty extra field.
            DcSender.sendInstallInfo("first_open", null);
            // Posts arrive on the server thread; poll waits up to 10 seconds and returns null on
            // timeout, which fails the assert.
            String install = posts.poll(10, TimeUnit.SECONDS);
            DcSender.sendNotiInfo();
            String noti = posts.poll(10, TimeUnit.SECONDS);

            assertTrue(install, install.startsWith("POST event=install&unique_key=key1&platform=qq_zone&install_key="
                    + MetaInfo.getInstallKey() + "&device_model=robolectric&"));
            assertTrue(install, install.contains("&category=first_open&extra=&"));
            assertTrue(noti, noti.startsWith("POST event=noti_open&unique_key=key1&platform=qq_zone&"));
        } finally {
            // Stopped in finally so the server shuts down even when an assert fails.
            server.stop(0);
        }
    }
}
