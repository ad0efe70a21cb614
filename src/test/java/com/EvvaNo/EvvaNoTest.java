/*
 * Exercises the EvvaNo scheduling singleton against a LocalSchedulingServer that answers by path.
 * It covers init copying the ip.data asset into the files directory, signed /iplist refresh
 * requests, refreshIpHandler deciding which replies replace a stored list, parsing of
 * "message&code" error bodies, and getBestIp choosing a host under deny lists, network types and
 * list-size limits. Work done off the test thread is awaited with LocalSchedulingServer.await, and
 * stored state is checked through ipListUtil versions or by reading ip.data back.
 */
package com.EvvaNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;

import com.Dallavan.LocalSchedulingServer;
import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.Utils.Pair;
import com.Dallavan.common.FileService;
import com.Dallavan.common.ScheMapListParams;
import com.Dallavan.common.SchedulingConfig;
import com.Dallavan.refreshIpHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(com.misarel.BubbleTestRunner.class)
public class EvvaNoTest {
    /**
     * Field names read back from the /iplist body; this order is the list handed to
     * generateSigFromParamsByListMap when the expected sig is recomputed.
     */
    private static final List<String> SIGNED = Arrays.asList("apptype", "appid", "appkey", "apn", "version", "tsc");
    private Context ctx;
    private LocalSchedulingServer server;
    /**
     * Out-parameter shared by every getBestIp call in a test: first receives the host, second the
     * port.
     */
    private final Pair<String, String> pair = new Pair<>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = new LocalSchedulingServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A reply holding the same servers for each of the 12 kinds but the one left out (0 for none). */
    private static String sortList(int ret, String version, String servers, int leftOut) {
        // Example: sortList(0, "3", S, 5) gives
        // {"ret":0,"version":"3","iplists":{"1":S,...,"4":S,"6":S,...,"12":S}}, a list with kind 5
        // missing.
        StringBuilder sb = new StringBuilder("{\"ret\":" + ret + ",\"version\":\"" + version + "\",\"iplists\":{");
        for (int i = 1; i <= 12; i++) {
            if (i != leftOut) sb.append(i == 1 ? "" : ",").append("\"" + i + "\":" + servers);
        }
        return sb.append("}}").toString();
    }

    private String ipFile() throws Exception {
        return new String(Files.readAllBytes(new File(ctx.getFilesDir(), "ip.data").toPath()), "UTF-8");
    }

    /**
     * Returns "host:port" when getBestIp gives 0 and otherwise its return code as text, e.g. "-1",
     * always with uid "u".
     */
    private String best(List<String> deny, int max) {
        pair.first = null;
        int ret = EvvaNo.getInstance().getBestIp(pair, deny, max, "u");
        return ret == 0 ? pair.first + ":" + pair.second : "" + ret;
    }

    /**
     * Makes a connected network of the given type the active one, with subtype 0 and the APN as
     * extra info; getBestIp picks differently for mobile "cmwap" and for Wi-Fi.
     */
    private void setNetwork(int type, String apn) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(apn);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void initCopiesTheIpAssetOnceAndSetsTheFlags() throws Exception {
        // Test mode sets both the test-status and debug flags, and the first init leaves ip.data
        // equal to the bundled asset.
        EvvaNo.init(ctx, true);
        assertTrue(SchedulingConfig.getIsTestStatus() && SchedulingConfig.getSDebug());
        String asset = new String(ctx.getAssets().open("ip.data").readAllBytes(), "UTF-8");
        assertEquals(asset, ipFile());
        // The file is overwritten before a second init; still reading "0" afterwards shows init
        // does not copy the asset over an existing file.
        FileService.writeIpFileData("0");
        EvvaNo.init(ctx, false);
        assertFalse(SchedulingConfig.getIsTestStatus() || SchedulingConfig.getSDebug());
        assertEquals("0", ipFile());
    }

    @Test
    public void initRefreshesAndStoresANewList() throws Exception {
        server.reply("/iplist", 200, sortList(0, "2", "[{\"ip\":\"127.0.2.7\",\"port\":\"81\"}]", 0));
        EvvaNo.init(ctx, false, "opensns", "id1", "key1");
        LocalSchedulingServer.Request r = server.take("/iplist");
        assertEquals("POST", r.method);
        JSONObject p = new JSONObject(r.body);
        HashMap<String, String> sent = new HashMap<>();
        // Each SIGNED field must be present, since JSONObject.getString throws for a missing name.
        for (String name : SIGNED) sent.put(name, p.getString(name));
        // The five plain fields are joined into one string so one mismatch reports all five at
        // once.
        assertEquals("opensns|id1|key1|1|andriod1.00000", String.join("|", sent.get("apptype"), sent.get("appid"),
                sent.get("appkey"), sent.get("apn"), sent.get("version")));
        assertNotNull(p.getString("tsc"));
        // The expected sig is recomputed over the six SIGNED fields with null third and "appkey"
        // fourth, where the /reportspeed check passes the key "key2" third and null fourth.
        assertEquals(CommonUtil.generateSigFromParamsByListMap(sent, SIGNED, null, "appkey", true), p.getString("sig"));
        // The reply is handled off the test thread, so the test waits until the stored sort list
        // reports version "2" before querying it.
        assertTrue(LocalSchedulingServer.await(() -> "2".equals(ipListUtil.getInstance().getVersionByTypeAndStatus("sort", false))));
        assertEquals("127.0.2.7:81", best(null, -1));
    }

    @Test
    public void refreshReplacesOnlyANewCompleteListOfItsTypeAndStatus() throws Exception {
        EvvaNo.init(ctx, false);
        String servers = "[{\"ip\":\"127.0.2.9\",\"port\":\"90\"}]";
        // A disort reply carries its servers as a flat array, not keyed by kind; this one and the
        // next, a test-status sort list, are accepted and stored.
        new refreshIpHandler(ctx, "disort", false).onSuccess("{\"ret\":0,\"version\":\"d1\",\"iplists\":" + servers + "}", 200);
        new refreshIpHandler(ctx, "sort", true).onSuccess(sortList(0, "t1", servers, 0), 200);
        String stored = ipFile();
        // Each of these five replies must leave the snapshot unchanged: version "1", kind 5
        // missing, empty server lists, ret 2, and a disort reply with no servers.
        new refreshIpHandler(ctx, "sort", false).onSuccess(sortList(0, "1", servers, 0), 200);
        new refreshIpHandler(ctx, "sort", false).onSuccess(sortList(0, "3", servers, 5), 200);
        new refreshIpHandler(ctx, "sort", false).onSuccess(sortList(0, "3", "[]", 0), 200);
        new refreshIpHandler(ctx, "sort", false).onSuccess(sortList(2, "3", servers, 0), 200);
        new refreshIpHandler(ctx, "disort", false).onSuccess("{\"ret\":0,\"version\":\"d2\",\"iplists\":[]}", 200);
        assertEquals(stored, ipFile());
        // A complete version "3" list with ret 0 replaces the normal sort list.
        new refreshIpHandler(ctx, "sort", false).onSuccess(sortList(0, "3", servers, 0), 200);
        ipListUtil lists = ipListUtil.getInstance();
        // Each type and status keeps its own version, so replacing the normal sort list left d1
        // and t1 in place.
        assertEquals("3|d1|t1", lists.getVersionByTypeAndStatus("sort", false) + "|"
                + lists.getVersionByTypeAndStatus("disort", false) + "|" + lists.getVersionByTypeAndStatus("sort", true));
        // ip.data holds three newline-separated lines, as many as the type and status pairs
        // stored.
        assertEquals(3, ipFile().split("\n").length);
    }

    @Test
    public void refreshReportsTheReplyToTheCallersHandlerAndErrorsToTheDefaultOne() throws Exception {
        EvvaNo.init(ctx, false);
        List<Object> got = new ArrayList<>();
        // Records success as status plus body, e.g. "200ok", and failure as code/internal
        // code/message.
        ScheSdkHandler h = new ScheSdkHandler() {
            public void onSuccess(String body, int status) { got.add(status + body); }
            public void onFailure(ScheSdkCallException e) {
                got.add(e.getErrorCode() + "/" + e.getInternalErrorCode() + "/" + e.getErrorMessage());
            }
        };
        server.reply("/iplist", 200, "ok");
        EvvaNo.getInstance().refreshIpList("t", "i", "k", h);
        assertTrue(LocalSchedulingServer.await(() -> got.size() == 1));
        // "bad sig&1003" gives message "bad sig" and internal code 1003, with the HTTP status 403
        // as the error code.
        server.reply("/iplist", 403, "bad sig&1003");
        EvvaNo.getInstance().refreshIpList("t", "i", "k", h);
        assertTrue(LocalSchedulingServer.await(() -> got.size() == 2));
        server.reply("/iplist", 403, "bad sig&x");
        EvvaNo.getInstance().refreshIpList("t", "i", "k", h);
        assertTrue(LocalSchedulingServer.await(() -> got.size() == 3));
        assertEquals(Arrays.asList("200ok", "403/1003/bad sig", "403/-1/bad sig"), got);
        server.reply("/iplist", 500, "oops&7");
        // Without a handler the default one reports the error as a toast, whose text ends with the
        // internal code 7.
        EvvaNo.getInstance().refreshIpList("t", "i", "k");
        assertTrue(LocalSchedulingServer.await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("7"));
    }

    @Test
    public void parseErrRspReadsMessageAndCode() {
        EvvaNo sdk = EvvaNo.getInstance();
        // Fields split on "&": the first is the message, the second the internal code, and a third
        // ("x") is ignored.
        ScheSdkCallException e = sdk.parseErrRsp(400, "bad&12&x");
        assertEquals("400/12/bad", e.getErrorCode() + "/" + e.getInternalErrorCode() + "/" + e.getErrorMessage());
        // With no "&" the whole body is the message and the internal code is -1.
        e = sdk.parseErrRsp(401, "only");
        assertEquals("-1/only", e.getInternalErrorCode() + "/" + e.getErrorMessage());
        assertEquals("", sdk.parseErrRsp(401, null).getErrorMessage());
        assertEquals("", sdk.parseErrRsp(401, "&").getErrorMessage());
    }

    @Test
    public void bestIpIsMeasuredAndReported() throws Exception {
        EvvaNo.init(ctx, false);
        String port = "" + server.port();
        server.reply("/iplist", 200, sortList(0, "r", "[{\"ip\":\"127.0.0.1\",\"port\":\"" + port + "\"}]", 0));
        EvvaNo.getInstance().refreshIpList("opensns", "id2", "key2");
        assertTrue(LocalSchedulingServer.await(() -> "r".equals(ipListUtil.getInstance().getVersionByTypeAndStatus("sort", false))));
        assertEquals(0, EvvaNo.getInstance().getBestIp(pair, "u9"));
        assertEquals("127.0.0.1:" + port, pair.first + ":" + pair.second);
        ScheMapListParams p;
        // Takes /reportspeed requests until one names this port, skipping reports for any other
        // server.
        do {
            p = CommonUtil.getParameters(server.take("/reportspeed").body);
        } while (!port.equals(p.getValue("port")));
        assertEquals("opensns|id2|u9|127.0.0.1", p.getValue("apptype") + "|" + p.getValue("appid") + "|" + p.getValue("uid") + "|" + p.getValue("ip"));
        assertTrue(Long.parseLong(p.getValue("speed")) >= 0);
        HashMap<String, String> signed = new HashMap<>();
        // Every parameter except sig is signed, and the expected sig is recomputed with "key2" as
        // the key.
        for (int i = 0; i < p.size(); i++) if (!p.getKey(i).equals("sig")) signed.put(p.getKey(i), p.getValue(i));
        assertEquals(CommonUtil.generateSigFromParamsByListMap(signed, new ArrayList<>(signed.keySet()), "key2", null, true), p.getValue("sig"));
    }

    @Test
    public void bestIpSkipsDeniedIpsAndFallsBackToTheWhiteList() {
        EvvaNo.init(ctx, false);
        setNetwork(ConnectivityManager.TYPE_MOBILE, "cmwap");
        assertEquals("127.0.0.3:8000", best(null, -1));
        setNetwork(ConnectivityManager.TYPE_WIFI, null);
        assertEquals("127.0.0.12:8000", best(null, -1));
        assertEquals("127.0.1.12:8001", best(Arrays.asList("127.0.0.12"), -1));
        assertEquals("127.0.0.1:8000", best(Arrays.asList("127.0.0.12", "127.0.1.12"), -1));
        assertEquals("127.0.1.1:8001", best(Arrays.asList("127.0.0.12", "127.0.1.12", "127.0.0.1"), -1));
        assertEquals("127.0.0.1:8000", best(Arrays.asList("127.0.0.12", "127.0.1.12", "127.0.0.1", "127.0.1.1"), -1));
    }

    @Test
    public void maxIpListSizeForcesTheWhiteListOrIsRefused() {
        EvvaNo.init(ctx, false);
        setNetwork(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(0, EvvaNo.getInstance().getBestIp(pair, 0));
        assertEquals("127.0.0.1", pair.first);
        assertEquals("127.0.0.1:8000", best(Arrays.asList("127.0.0.12", "127.0.2.1"), 2));
        assertEquals("127.0.1.12:8001", best(Arrays.asList("127.0.0.12", "127.0.2.1"), 3));
        // The overloads taking only a limit, with or without a uid, return -1 for 3.
        assertEquals(-1, EvvaNo.getInstance().getBestIp(pair, 3));
        assertEquals(-1, EvvaNo.getInstance().getBestIp(pair, 3, "u"));
    }

    @Test
    public void bestIpUsesTheDisortListAndGivesMinusOneWhenNothingIsStored() {
        EvvaNo.init(ctx, false);
        // With ip.data emptied, both the default limit -1 and the limit 0 return -1.
        FileService.writeIpFileData("");
        assertEquals("-1", best(null, -1));
        assertEquals("-1", best(null, 0));
        // Only a disort list is then stored; denying its first server gives the second.
        new refreshIpHandler(ctx, "disort", false).onSuccess("{\"ret\":0,\"version\":\"d\",\"iplists\":"
                + "[{\"ip\":\"127.0.2.1\",\"port\":\"1\"},{\"ip\":\"127.0.2.2\",\"port\":\"2\"}]}", 200);
        assertEquals("127.0.2.2:2", best(Arrays.asList("127.0.2.1"), -1));
    }

    @Test
    public void ipListGivesTheStoredListOfTheType() {
        EvvaNo.init(ctx, false);
        StringBuffer sb = new StringBuffer();
        // The default type fills sb with the stored JSON, here including kind 12 from the asset.
        assertEquals(0, EvvaNo.getInstance().getIpList(sb));
        assertTrue(sb.toString().contains("\"12\":[{\"ip\":\"127.0.0.12\""));
        assertEquals(-1, EvvaNo.getInstance().getIpList(new StringBuffer(), "disort"));
    }
}
