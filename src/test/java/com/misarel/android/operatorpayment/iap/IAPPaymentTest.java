/*
 * Tests IAPPayment, which OPPaymentClient picks for a China Mobile SIM (46000) with zh_CN.
 * SMSPurchase's next order and init codes decide each outcome. The tests cover paid orders and
 * their order ids, rejected parameters, and unready devices. They also cover a second buy made
 * while one is in progress, orders sent but not confirmed, and a buy after a failed init.
 */
package com.misarel.android.operatorpayment.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.misarel.android.operatorpayment.OPPaymentClient;
import com.misarel.android.operatorpayment.PaymentTestBase;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import mm.sms.purchasesdk.SMSPurchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class IAPPaymentTest extends PaymentTestBase {
	private static final Map<String, String> ORDER = params("mmPayCode", "30000000000001");

	/**
	 * Settles after init because SDK initialisation finishes asynchronously; a test that needs a
	 * failing init sets its code before calling this.
	 */
	private void initChinaMobile() throws Exception {
		sim("46000");
		OPPaymentClient.init(activity, "zh_CN");
		settle();
	}

	@Test
	public void paidOrderGivesConsumerAndNewOrderId() throws Exception {
		initChinaMobile();
		// The channel id read back after init.
		assertEquals("0000000000", payment().getChannelId());
		// Code 1001 counts as paid; it is set before each order, since an order with no code set
		// fails with 1401, as the processing-toast test shows.
		SMSPurchase.setNextOrderCode(1001);
		Recorder first = buy(ORDER);
		SMSPurchase.setNextOrderCode(1001);
		Recorder second = buy(ORDER);

		assertEquals(Arrays.asList("success"), first.events);
		assertEquals("chinaMobile", first.result.get("consumer"));
		assertEquals("CNY", first.result.get("consumer_currency"));
		assertNotNull(first.result.get("orderId"));
		// Identical orders still get different order ids.
		assertNotEquals(first.result.get("orderId"), second.result.get("orderId"));
	}

	@Test
	public void invalidParamsAndUnreadyDeviceDoNotOrder() throws Exception {
		initChinaMobile();
		// Null parameters are rejected with code 0 before any order is placed.
		assertEquals(Arrays.asList("error 0 param not valid"), buy(null).events);
		airplaneMode(true);
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
		airplaneMode(false);
		sim("46001");
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
	}

	@Test
	public void secondBuyWithinTenSecondsOnlyShowsProcessingToast() throws Exception {
		initChinaMobile();
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		new OPPaymentClient().buy(ORDER, first);
		// The second buy comes right after the first; it only shows the processing toast and never
		// calls its recorder, even after settling.
		new OPPaymentClient().buy(ORDER, second);
		assertEquals("正在处理中，请稍等", ShadowToast.getTextOfLatestToast());
		settle();
		// No order code was set, so the first order fails with 1401.
		assertEquals(Arrays.asList("error 1401 order failed"), first.events);
		assertEquals(Collections.emptyList(), second.events);
	}

	@Test
	public void unconfirmedOrderCountsAsPaidOnlyWithReadySimOutOfAirplaneMode() throws Exception {
		initChinaMobile();
		// Code 1214 is counted as success while the SIM is ready and airplane mode is off.
		SMSPurchase.setNextOrderCode(1214);
		assertEquals(Arrays.asList("success"), buy(ORDER).events);

		SMSPurchase.setNextOrderCode(1214);
		Recorder recorder = new Recorder();
		new OPPaymentClient().buy(ORDER, recorder);
		// Airplane mode goes on after buy but before settling, so the device check runs when the
		// result arrives and the order is reported as error 1214.
		airplaneMode(true);
		settle();
		assertEquals(Arrays.asList("error 1214 order sent"), recorder.events);
	}

	@Test
	public void buyBeforeInitCompletedInitsFirst() throws Exception {
		// Init code 1110 makes initialisation fail; the next buy inits again, fails the same way
		// and shows the activation toast.
		SMSPurchase.setNextInitCode(1110);
		initChinaMobile();

		SMSPurchase.setNextInitCode(1110);
		Recorder activation = buy(ORDER);
		assertEquals("需要激活一次之后才可以正常购买哦~", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("error 1110 Purchase init failed"), activation.events);

		SMSPurchase.setNextOrderCode(1001);
		Recorder paid = buy(ORDER);
		assertEquals(Arrays.asList("success"), paid.events);
		// The later paid order adds nothing to the earlier recorder, so each buy answers only its
		// own callback.
		assertEquals(Arrays.asList("error 1110 Purchase init failed"), activation.events);
	}
}
