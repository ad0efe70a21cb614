/*
 * Tests UniPayment, which OPPaymentClient picks for a China Unicom SIM (46001) with zh_CN. The
 * three order keys uniPayCode, props and money are all required. Airplane mode or another
 * operator's SIM cancels the order. The flag passed to Utils.setNextResult decides between
 * success, cancel and not paid.
 */
package com.misarel.android.operatorpayment.uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.misarel.android.operatorpayment.OPPaymentClient;
import com.misarel.android.operatorpayment.PaymentTestBase;
import com.unicom.dcLoader.Utils;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class UniPaymentTest extends PaymentTestBase {
	/**
	 * Each of these three keys is required; removing any one gives "param invalid".
	 */
	private static final Map<String, String> ORDER = params("uniPayCode", "001", "props", "gold", "money", "2");

	@Before
	public void initUnicom() throws Exception {
		sim("46001");
		OPPaymentClient.init(activity, "zh_CN");
	}

	@Test
	public void paidOrderGivesOrderId() throws Exception {
		assertEquals("00000000", payment().getChannelId());
		Utils.setNextResult(9, "paid");
		Recorder paid = buy(ORDER);
		assertEquals(Arrays.asList("success"), paid.events);
		assertEquals("unicom", paid.result.get("consumer"));
		assertNotNull(paid.result.get("orderId"));
	}

	@Test
	public void unreadyDeviceCancelsAndMissingParamsAreInvalid() throws Exception {
		for (String key : new String[] {"uniPayCode", "props", "money"}) {
			// A fresh map on each pass, so only one key is missing at a time; for example,
			// removing "money" leaves uniPayCode and props.
			Map<String, String> order = params("uniPayCode", "001", "props", "gold", "money", "2");
			order.remove(key);
			assertEquals(Arrays.asList("error 0 param invalid"), buy(order).events);
		}
		airplaneMode(true);
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
		airplaneMode(false);
		sim("46003");
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
	}

	@Test
	public void payResultFlagDecidesOutcome() throws Exception {
		// Flags 9 and 15 both count as paid, flag 3 as cancelled.
		Utils.setNextResult(15, "paid");
		assertEquals(Arrays.asList("success"), buy(ORDER).events);
		Utils.setNextResult(3, "cancelled");
		assertEquals(Arrays.asList("cancel"), buy(ORDER).events);
		// With no result set, the order reports error 2, not paid.
		assertEquals(Arrays.asList("error 2 not paid"), buy(ORDER).events);
	}
}
