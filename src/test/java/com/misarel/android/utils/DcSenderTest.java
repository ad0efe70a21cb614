package com.misarel.android.utils;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.misarel.poseidon.MetaInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(com.misarel.BubbleTestRunner.class)
public class DcSenderTest {

    @Test
    public void eventsArriveWithKeyPlatformAndDeviceFields() throws Exception {
        BlockingQueue<Map<String, String>> events = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dc", exchange -> {
            Map<String, String> fields = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            fields.put("method", exchange.getRequestMethod());
            events.add(fields);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            DcSender.init("http://127.0.0.1:" + server.getAddress().getPort() + "/dc", "key1", "qq_zone");
            DcSender.sendInstallInfo("first_open", null);
            Map<String, String> install = events.poll(10, TimeUnit.SECONDS);
            DcSender.sendNotiInfo();
            Map<String, String> noti = events.poll(10, TimeUnit.SECONDS);

            assertEquals("POST", install.get("method"));
            assertEquals("install", install.get("event"));
            assertEquals("first_open", install.get("category"));
            assertEquals("key1", install.get("unique_key"));
            assertEquals("qq_zone", install.get("platform"));
            assertEquals(MetaInfo.getInstallKey(), install.get("install_key"));
            assertEquals(Build.MODEL, install.get("device_model"));
            assertEquals("noti_open", noti.get("event"));
            assertEquals("key1", noti.get("unique_key"));
        } finally {
            server.stop(0);
        }
    }
}
