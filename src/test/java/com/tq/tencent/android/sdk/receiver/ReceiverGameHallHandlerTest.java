/*
 * Tests ReceiverGameHallHandler under Robolectric, with a local HTTP server standing in for the
 * hall API, which the handler finds through a system property. The server records each request's
 * path and form body into requests, and always answers "openid=o2&openkey=k2". The sdk callback
 * records each success as "rsp status" and each failure as "code internalCode message" into calls,
 * and the tests compare that list. setUp must run first so the Tencent context exists and the
 * property points at this run's server port. tearDown stops the server and clears the property so
 * no later test reaches a dead port.
 */
package com.tq.tencent.android.sdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.common.ScheMapListParams;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;
import com.misarel.BubbleTestRunner;
import com.sun.net.httpserver.HttpServer;
import com.tq.tencent.android.sdk.Domain;
import com.tq.tencent.android.sdk.Tencent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(BubbleTestRunner.class)
public class ReceiverGameHallHandlerTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * A blocking queue lets the test thread wait, with a timeout, for a request that the server
     * records on its own thread.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private final ScheSdkHandler sdk = new ScheSdkHandler() {
        public void onSuccess(String rsp, int status) {
            calls.add(rsp + " " + status);
        }

        public void onFailure(ScheSdkCallException e) {
            calls.add(e.getErrorCode() + " " + e.getInternalErrorCode() + " " + e.getErrorMessage());
        }
    };
    private HttpServer server;
    private ReceiverGameHallHandler handler;

    @Before
    public void setUp() throws IOException {
        Tencent.setContext(Robolectric.buildActivity(Activity.class).setup().get());
        handler = new ReceiverGameHallHandler(sdk);
        // Port 0 lets the system pick a free port, which the property's URL reads back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each entry is the path, then "?", then the body, so the test can split it on the
            // first "?" into path and parameters.
            requests.add(ex.getRequestURI().getPath() + "?" + IOUtils.toString(ex.getRequestBody(), "UTF-8"));
            byte[] body = "openid=o2&openkey=k2".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        System.setProperty(Domain.QQHALL_API_ENDPOINT_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/hall");
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty(Domain.QQHALL_API_ENDPOINT_PROPERTY);
    }

    /**
     * Builds the hall broadcast extras; a resultId of -1 leaves RESULT_ID out altogether, to
     * exercise the missing-key case. The first test expects a8info "1#01ab#0f", with these two
     * byte arrays written in lowercase hex.
     */
    private Bundle hallResult(int resultId) {
        Bundle data = new Bundle();
        data.putInt("MSG_ID", 2);
        if (resultId != -1) data.putInt("RESULT_ID", resultId);
        data.putString("STARTGAME_USERID", "u1");
        data.putByteArray("HALL_MSF_D3A_ST", new byte[] {1, (byte) 0xab});
        data.putByteArray("HALL_encryptA8AuthData", new byte[] {0x0f});
        return data;
    }

    @Test
    public void hallBroadcastLogsInWithTheA8TicketThroughTheHallServer() throws Exception {
        // Goes through the real receiver registration and a broadcast, not handleMessage, and
        // idle() delivers the broadcast so the progress dialog is shown.
        ReceiverManager.getInstance().setResultHandler(handler);
        ReceiverManager.getInstance().registerQQHallResultReceiver();
        Tencent.getContext().sendBroadcast(new Intent("com.tencent.qqgame.action.hallreceiver").putExtras(hallResult(0)));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Waits up to 10 s for the server thread; a limit of 2 keeps any further "?" inside the
        // body.
        String[] request = requests.poll(10, TimeUnit.SECONDS).split("\\?", 2);
        assertEquals("/hall/login", request[0]);
        ScheMapListParams sent = CommonUtil.getParameters(request[1]);
        assertEquals("1#01ab#0f", sent.getValue("a8info"));
        assertEquals("u1", sent.getValue("openid"));
        assertEquals("4", sent.getValue("lt"));
        assertEquals("1003", sent.getValue("platformid"));
        // Exactly eight parameters were sent, and only four of them are checked by value.
        assertEquals(8, sent.size());

        // Allows up to 500 × 20 ms = 10 s, idling the main looper each round so the handler can
        // deliver the reply; the loop stops at the first recorded call.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("login_succ 12"), calls);
        assertEquals("o2", Tencent.getInstance().getOpenId());
        assertEquals("k2", Tencent.getInstance().getOpenKey());
        assertFalse(progress.isShowing());
    }

    @Test
    public void resultIdsOfTheErrorTableShowTheirToastAndStop() {
        // Keys are set first so the test can show that error results leave them untouched.
        Tencent.getInstance().setOpenKeyAndOpenId("k0", "o0");
        handler.handleMessage(Message.obtain(handler, 2, hallResult(1001)));
        assertEquals("网络异常，请稍后再试(1001)", ShadowToast.getTextOfLatestToast());
        // With no RESULT_ID, the unknown-error toast shows -1 as the code.
        handler.handleMessage(Message.obtain(handler, 2, hallResult(-1)));
        assertEquals("未知错误，请重试(-1)", ShadowToast.getTextOfLatestToast());
        assertEquals("o0", Tencent.getInstance().getOpenId());
        // Neither error result reached the server.
        assertTrue(requests.isEmpty());
    }

    /**
     * Feeds handler.aLoginHandler directly, bypassing the server; what picks the reply kind and
     * obj carries either a status/body pair or an exception.
     */
    private void reply(int what, Object obj) {
        handler.aLoginHandler.handleMessage(Message.obtain(null, what, obj));
    }

    @Test
    public void loginRepliesSetOrClearTheKeysAndReachTheCallback() {
        // what 2 with status 201 parses the body into the keys and records "login_succ 12".
        reply(2, new String[] {"201", "openid=a&openkey=b"});
        assertEquals("a", Tencent.getInstance().getOpenId());
        assertEquals("b", Tencent.getInstance().getOpenKey());
        // what 3 clears both keys; "bad sig&1003" yields message "bad sig" with internal code 1003
        // under HTTP code 400.
        reply(3, new String[] {"400", "bad sig&1003"});
        assertEquals("", Tencent.getInstance().getOpenId());
        assertEquals("", Tencent.getInstance().getOpenKey());
        // A success reply with an empty body fails as "200 -1 " with an empty message.
        reply(2, new String[] {"200", ""});
        // A status that is not a number fails with code 401 and the generic request error.
        reply(3, new String[] {"oops", "x"});
        // An exception reply fails as "-1 -1" with the generic request error.
        reply(1, new IOException());
        assertEquals(Arrays.asList("login_succ 12", "400 1003 bad sig", "200 -1 ", "401 -1 请求异常", "-1 -1 请求异常"), calls);
    }
}
