/*
 * Tests QQPayment.pay. It logs a SaveGoods call under the UnipayPlugAPI tag with the user, zone 1,
 * the pay string and a png resource. It passes the result map, with the pay string as extendInfo,
 * to the callback. An empty last constructor argument gives error 1 UnipayNeedLogin.
 */
package com.misarel.android.qqpayment;

import static org.junit.Assert.assertEquals;

import com.misarel.BubbleTestRunner;
import com.misarel.android.facebook.CallLog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(BubbleTestRunner.class)
public class QQPaymentTest {
	private final CallLog log = new CallLog();
	private Cocos2dxActivity act;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
	}

	@Test
	public void paySendsUserParamsAndImageAndPassesTheResult() throws Exception {
		new QQPayment(act, "uin", "skey", "paytoken").pay("a=1&b=2", log);
		log.expect("success {resultCode=-1, saveNum=0, payChannel=-1, payState=-1, extendInfo=a=1&b=2, providerState=-1}");
		// The first log line under this tag records the SaveGoods request with the pay string as
		// tokenUrl.
		assertEquals("SaveGoods user=uin zone=1 tokenUrl=a=1&b=2 resData=png",
				ShadowLog.getLogsForTag("UnipayPlugAPI").get(0).msg);
	}

	@Test
	public void payWithoutUserKeyNeedsLogin() throws Exception {
		// An empty last constructor argument makes pay fail with error 1 instead of calling
		// SaveGoods.
		new QQPayment(act, "uin", "skey", "").pay("a=1", log);
		log.expect("error 1 UnipayNeedLogin");
	}
}
