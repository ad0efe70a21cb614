/*
 * With a China Telecom SIM (46003) and zh_CN, the client picks EGamePayment. These tests set
 * EgamePay's next outcome and check the recorded events. A paid order returns its pay code under
 * payCode, an unset outcome gives error -1, and a cancelled outcome gives cancel. Airplane mode or
 * a SIM from another operator also ends in cancel.
 */
package com.misarel.android.operatorpayment.egame;

import static org.junit.Assert.assertEquals;

import cn.egame.terminal.paysdk.EgamePay;

import com.misarel.android.operatorpayment.OPPaymentClient;
import com.misarel.android.operatorpayment.PaymentTestBase;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class EGamePaymentTest extends PaymentTestBase {
	/**
	 * One static order map shared by both tests; buy reads it and no test changes it.
	 */
	private static final Map<String, String> ORDER = params("egamePayCode", "5001");

	@Before
	public void initTelecom() throws Exception {
		sim("46003");
		OPPaymentClient.init(activity, "zh_CN");
	}

	@Test
	public void paidOrderGivesPayCode() throws Exception {
		EgamePay.setNextOutcome(EgamePay.Outcome.SUCCESS);
		Recorder paid = buy(ORDER);
		assertEquals(Arrays.asList("success"), paid.events);
		assertEquals("5001", paid.result.get("payCode"));
	}

	@Test
	public void unpaidOutcomesAndUnreadyDevice() throws Exception {
		// With no outcome set, the order is reported as error -1.
		assertEquals(Arrays.asList("error -1 ,error"), buy(ORDER).events);
		EgamePay.setNextOutcome(EgamePay.Outcome.CANCELLED);
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
		airplaneMode(true);
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
		airplaneMode(false);
		// Init already chose EGame; swapping to a China Mobile SIM afterwards makes the order
		// cancel rather than switch payments.
		sim("46000");
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
	}
}
