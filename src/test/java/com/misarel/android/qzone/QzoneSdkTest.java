/*
 * Tests QzoneSdk against a local HttpServer. The server's handler records each request's method,
 * URI and body in asked and answers with whatever reply holds. The tests check that gip login
 * sends the Tencent login as query parameters and keeps the gip session until logout. ID mapping
 * calls must POST signed ids. Tencent calls such as invite, sendStory, pay, userInfo and addTopic
 * answer through the callback they were given.
 */
package com.misarel.android.qzone;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.misarel.BubbleTestRunner;
import com.misarel.android.facebook.CallLog;
import com.misarel.android.utils.MainActivityHolder;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(BubbleTestRunner.class)
public class QzoneSdkTest {
	/**
	 * Group 1 is the openId and group 2 the accessToken; gipLogin's expected query is built from
	 * both.
	 */
	private static final String LOGIN = "success \\{openId=([0-9A-F]{32}), accessToken=(100\\.[0-9a-f]+)\\}";
	private final CallLog log = new CallLog();
	private final LinkedBlockingQueue<String> asked = new LinkedBlockingQueue<String>();
	/**
	 * volatile because the test thread writes it and the server thread reads it; it must be set
	 * before any request reaches the server.
	 */
	private volatile String reply;
	private HttpServer server;
	private QzoneSdk qzone;

	@Before
	public void setUp() throws Exception {
		MainActivityHolder.setActivity(Robolectric.buildActivity(Cocos2dxActivity.class).setup().get());
		// Port 0 binds any free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] body = reply.getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			// Closing the exchange ends the response, so the client sees the full body.
			exchange.close();
		});
		server.start();
		// The base URL uses the port actually bound.
		qzone = new QzoneSdk("100", "7", "s", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Matcher login() throws Exception {
		qzone.login(log);
		Matcher m = Pattern.compile(LOGIN).matcher(log.next());
		assertTrue(m.matches());
		return m;
	}

	private String request() throws InterruptedException {
		// Returns null if no request arrives within 5 seconds, which fails the compare.
		return asked.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void loginThenGipLoginGivesGipSessionUntilLogout() throws Exception {
		Matcher user = login();
		// ret 1 with a data object is what gipLogin accepts; uid and sessionKey come back as gipId
		// and gipSessionKey.
		reply = "{\"ret\":1,\"data\":{\"uid\":42,\"sessionKey\":\"k\"}}";
		qzone.gipLogin(log);
		log.expect("~success {gipId=42, gipSessionKey=k}");
		// A GET with the session key, user id and app id "7" in the query and an empty body, hence
		// the trailing space.
		assertEquals("GET /gip-rest-api/public/connect/tencent_connect?sns_session_key=" + user.group(2)
				+ "&sns_user_id=" + user.group(1) + "&gip_app_id=7 ", request());
		assertTrue(qzone.isGipLogin());
		qzone.logout();
		assertFalse(qzone.isGipLogin() || qzone.isLogin());
	}

	@Test
	public void gipLoginNeedsTencentLoginAndRetOne() throws Exception {
		qzone.gipLogin(log);
		// Without a Tencent login, gipLogin fails with NEED_TENCENT_AUTH.
		log.expect("~error " + QzoneErrorCode.NEED_TENCENT_AUTH + " NEED_TENCENT_AUTH");
		login();
		// ret 0 is treated as a parse error, and no gip session is kept.
		reply = "{\"ret\":0,\"data\":{\"uid\":42,\"sessionKey\":\"k\"}}";
		qzone.gipLogin(log);
		log.expect("~error " + QzoneErrorCode.INVOKE_GIP_ERROR + " parsing gip result error");
		assertFalse(qzone.isGipLogin());
	}

	@Test
	public void idMappingsPostSignedIdsAndMapTheReply() throws Exception {
		reply = "{\"ret\":1,\"data\":{\"a\":\"11\",\"b\":\"12\"}}";
		qzone.snsIds2GipIds(Arrays.asList("a", "b"), log);
		log.expect("~success {a=11, b=12}");
		// The ids are joined with a comma, which is URL-encoded as %2C.
		assertSigned("sns_id_to_gip_user_id", "a%2Cb");
		reply = "{\"ret\":1,\"data\":{\"11\":\"a\"}}";
		qzone.gipIds2SnsIds(Arrays.asList(11L), log);
		log.expect("~success {11=a}");
		assertSigned("gip_user_id_to_sns_id", "11");
	}

	private void assertSigned(String path, String ids) throws Exception {
		String request = request();
		Matcher m = Pattern.compile("POST /gip-rest-api/public/user/" + path
				+ " gip_app_id=7&random=(-?\\d+)&ids=" + ids + "&sig=([0-9a-f]{32})").matcher(request);
		assertTrue(request, m.matches());
		// The signature is MD5 over app id, random value and the third constructor argument, in
		// that order; for random 123 that is MD5 of "7123s", printed as 32 hex digits with leading
		// zeros.
		byte[] md5 = MessageDigest.getInstance("MD5").digest(("7" + m.group(1) + "s").getBytes(UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), m.group(2));
	}

	@Test
	public void tencentCallsAnswerThroughTheirListeners() throws Exception {
		login();
		Map<String, String> params = new HashMap<String, String>();
		params.put("picurl", "http://pic");
		params.put("receiver", "x,y");
		params.put("comment", "c");
		qzone.invite(params, log);
		// invite returns the receivers split on commas.
		log.expect("success [x, y]");
		qzone.sendStory(params, log);
		log.expect("success {ret=0, receiver=x,y, description=c, pics=http://pic}");
		qzone.pay(log);
		log.expect("cancel");
		qzone.userInfo(log);
		log.expect("success {ret=0}");
		Map<String, Object> topic = new HashMap<String, Object>();
		topic.put(QzoneSdk.CON, "");
		qzone.addTopic(topic, log);
		// An empty con fails with 100001; a non-empty one succeeds with format json.
		log.expect("error 100001 null");
		topic.put(QzoneSdk.CON, "hi");
		qzone.addTopic(topic, log);
		log.expect("success {ret=0, con=hi, format=json}");
	}
}
