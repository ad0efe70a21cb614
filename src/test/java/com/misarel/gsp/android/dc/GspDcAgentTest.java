package com.misarel.gsp.android.dc;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.misarel.poseidon.MetaInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(com.misarel.BubbleTestRunner.class)
public class GspDcAgentTest {
    private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    private volatile int status = 200;
    private HttpServer server;
    private String url;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        MetaInfo.init(ctx);
        newProcess();
        // Offline: the agent's own timer sends nothing; the tests start each round.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dc", ex -> {
            received.add(URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), UTF_8), UTF_8));
            ex.sendResponseHeaders(status, -1);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dc";
        GspDcAgent.setDebugMode(true);
        GspDcAgent.setCustomTestURL(url);
    }

    @After
    public void tearDown() {
        newProcess();
        GspDcAgent.setDebugMode(false);
        server.stop(0);
    }

    /** What a new process starts with. */
    private static void newProcess() {
        if (GspDcAgent.m_timer != null) {
            GspDcAgent.m_timer.cancel();
        }
        GspDcAgent.m_timer = null;
        GspDcAgent.setInitFinishFlag(false);
    }

    private static String awaitQueue(int size) throws Exception {
        for (int i = 0; i < 100; i++) {
            String stored = GspDcAgent.getLocalData();
            if (GspDcAgent.m_queue.clone().toString().equals(stored == null ? "[]" : stored)
                    && new JSONArray(GspDcAgent.m_queue.clone().toString()).length() == size) {
                return stored;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("queue never held " + size + ": " + GspDcAgent.m_queue.clone());
    }

    @Test
    public void clickedNotificationIsQueuedStoredAndSent() throws Exception {
        GspDcAgent.dcOnclickNotification_89(ctx, "n7");
        JSONObject event = new JSONObject(new JSONArray(GspDcAgent.getLocalData()).getString(0));
        assertEquals("89", event.getString("_ac_type"));
        assertEquals("n7", event.getString("viral_id"));
        assertEquals(MetaInfo.getInstallKey(), event.getString("install_key"));
        assertEquals("none", event.getString("networktype"));
        assertTrue(event.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        GspDcAgent.sendToServer();
        String body = received.poll(10, TimeUnit.SECONDS);
        assertTrue(body, body.startsWith("unique_key=androidbubble&data={"));
        assertTrue(body, body.contains("\"viral_id\":\"n7\""));
        assertNull(awaitQueue(0));
    }

    @Test
    public void queueSurvivesFailedSendAndRestart() throws Exception {
        status = 500;
        GspDcAgent.dcDNU_1(ctx, "ref1");
        GspDcAgent.dcUserActivate_11(ctx);
        assertEquals(2, new JSONArray(GspDcAgent.getLocalData()).length());

        GspDcAgent.sendToServer();
        assertNotNull(received.poll(10, TimeUnit.SECONDS));
        assertNotNull(received.poll(10, TimeUnit.SECONDS));
        String kept = awaitQueue(2);
        assertTrue(kept, kept.contains("ref1") && kept.contains("first_open"));

        newProcess();
        GspDcAgent.getInstance().init(ctx);
        assertEquals(kept, GspDcAgent.m_queue.clone().toString());
    }

    @Test
    public void timeZoneHasSignOnlyAheadOfUtc() {
        TimeZone saved = TimeZone.getDefault();
        String[][] cases = {{"GMT+08:00", "+8"}, {"GMT", "0"}, {"GMT-05:00", "-5"}};
        try {
            for (String[] c : cases) {
                TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
                Map<String, String> params = new HashMap<String, String>();
                GspDcAgent.dc(ctx, "1", params);
                assertEquals(c[1], params.get("time_zone"));
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void debugModeSwitchesUrl() {
        GspDcAgent.setDebugMode(false);
        assertEquals(Config.RELEASE_URL, Config.getURL());
        GspDcAgent.setDebugMode(true);
        assertEquals(url, Config.getURL());
    }
}
