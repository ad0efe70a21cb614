/*
 * Tests QQConnection. Every new connection logs "init". If the "configuration" preferences hold an
 * unexpired session, it then logs OPENED with the saved token, openId and pay_token. Login saves
 * that session and logout clears it. Failed or cancelled logins log CLOSED_LOGIN_FAILED. Calls
 * pass their mapped parameters, and calls made while logged out start a login instead. Callbacks
 * are written to a CallLog as lines, which the tests read in order with next, expect and
 * expectNone.
 */
package com.misarel.android.qqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.misarel.BubbleTestRunner;
import com.misarel.android.facebook.CallLog;
import com.misarel.android.utils.MainActivityHolder;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

@RunWith(BubbleTestRunner.class)
public class QQConnectionTest {
	/**
	 * A token starting "100." then lowercase hex, an openId of 32 uppercase hex digits, and a
	 * lowercase hex pay token.
	 */
	private static final String OPENED = "OPENED 100\\.[0-9a-f]+ [0-9A-F]{32} [0-9a-f]+";
	private final CallLog log = new CallLog();
	private final Map<String, String> params = new HashMap<String, String>();
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Cocos2dxActivity act = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
		MainActivityHolder.setActivity(act);
		// The same preferences file the connection saves its login to, so the test can read and
		// plant sessions.
		prefs = act.getSharedPreferences("configuration", Context.MODE_PRIVATE);
	}

	private void expectMatch(String regex) throws InterruptedException {
		String line = log.next();
		assertTrue(line, line.matches(regex));
	}

	private QQConnection loggedIn() throws Exception {
		QQConnection qq = new QQConnection("100", log, log);
		// "init" is logged by the constructor, before login's success map and the OPENED line.
		log.expect("init");
		qq.login(log);
		expectMatch("success \\{.*\\}");
		expectMatch(OPENED);
		return qq;
	}

	@Test
	public void loginIsSavedRestoredUntilExpiryAndLogoutClearsIt() throws Exception {
		QQConnection qq = loggedIn();
		// 7776000 seconds is 90 days; the saved expiry must be within 5 seconds of now plus that.
		long expiry = System.currentTimeMillis() / 1000 + 7776000;
		assertTrue(Math.abs(prefs.getLong("expires_s", 0) - expiry) < 5);
		String opened = "OPENED " + prefs.getString("token", "") + " " + prefs.getString("openId", "") + " "
				+ prefs.getString("pay_token", "");
		assertTrue(opened.matches(OPENED));

		// A new connection restores the saved session and logs the same OPENED line built from
		// preferences.
		new QQConnection("100", log, log);
		log.expect("init");
		log.expect(opened);

		qq.logout(log);
		log.expect("success null");
		log.expect("CLOSED null null null");
		// Logout removes token, openId and expires_s.
		assertFalse(prefs.contains("token") || prefs.contains("openId") || prefs.contains("expires_s"));

		// expiry - 7776010 is about ten seconds before now, so this planted session has expired
		// and the constructor logs only "init".
		prefs.edit().putString("token", "t").putString("openId", "o").putLong("expires_s", expiry - 7776010).commit();
		new QQConnection("100", log, log);
		log.expect("init");
		log.expectNone();
	}

	@Test
	public void failedOrCancelledLoginReportsLoginFailed() throws Exception {
		// An app id that is not numeric makes login fail; cancelling the login dialog gives the
		// same event.
		new QQConnection("not-an-id", log, log).login(log);
		log.expect("init");
		log.expect("CLOSED_LOGIN_FAILED null null null");
		new QQConnection("100", log, log).login(log);
		ShadowDialog.getLatestDialog().cancel();
		log.expect("init");
		log.expect("CLOSED_LOGIN_FAILED null null null");
		log.expectNone();
	}

	@Test
	public void callsPassTheirMappedParams() throws Exception {
		QQConnection qq = loggedIn();
		params.put("title", "t");
		params.put("playurl", "http://play");
		params.put("pics", "http://pic");
		params.put("extra", "x");
		qq.publishStory(params, log);
		// "extra" is not passed on; publishStory keeps playurl and pics under their own names.
		log.expect("success {ret=0, title=t, pics=http://pic, playurl=http://play}");
		qq.shareToQQ(params, log);
		// shareToQQ maps pics to imageUrl and playurl to targetUrl.
		log.expect("success {ret=0, imageUrl=http://pic, title=t, targetUrl=http://play}");
		qq.getAppFriends(log);
		log.expect("success {\"ret\":0}");
	}

	@Test
	public void sendRequestAsksGiftsOrInvites() throws Exception {
		QQConnection qq = loggedIn();
		// "to" is split on commas into openIds.
		params.put("to", "a,b");
		params.put("giftID", "9");
		params.put("paramType", "request");
		qq.sendRequest(params, log);
		log.expect("success {openIds=[a, b]}");
		params.put("paramType", "gift");
		qq.sendRequest(params, log);
		log.expect("success {openIds=[a, b]}");
		params.remove("giftID");
		qq.sendRequest(params, log);
		// With no giftID, a gift request returns an empty openIds list.
		log.expect("success {openIds=[]}");
	}

	@Test
	public void qqPayPaysThroughQQPayment() throws Exception {
		loggedIn().qqPay("a=1", log);
		// The qqPay string comes back as extendInfo.
		log.expect("success {resultCode=-1, saveNum=0, payChannel=-1, payState=-1, extendInfo=a=1, providerState=-1}");
	}

	@Test
	public void callsWhenLoggedOutStartALoginInstead() throws Exception {
		QQConnection qq = new QQConnection("100", log, log);
		log.expect("init");
		// Each call on a logged-out connection only opens a session and never answers its own
		// callback; logout resets the connection for the next pass.
		for (int call = 0; call < 4; call++) {
			if (call == 0)
				qq.qqPay("a=1", log);
			else if (call == 1)
				qq.publishStory(params, log);
			else if (call == 2)
				qq.shareToQQ(params, log);
			else
				qq.sendRequest(params, log);
			expectMatch(OPENED);
			log.expectNone();
			qq.logout(log);
			log.expect("success null");
			log.expect("CLOSED null null null");
		}
	}
}
