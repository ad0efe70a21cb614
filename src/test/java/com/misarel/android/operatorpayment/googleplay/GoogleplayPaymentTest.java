/*
 * Tests GoogleplayPayment, which OPPaymentClient picks for a th_TH locale. A paid purchase is
 * consumed and its SKU comes back as payCode. An unpaid purchase, or a cancelled activity result
 * passed through OPPaymentClient.onActivityResult, ends in the user-canceled error. Calling
 * onDestroy before the result arrives reports cancel.
 */
package com.misarel.android.operatorpayment.googleplay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.misarel.android.operatorpayment.OPPaymentClient;
import com.misarel.android.operatorpayment.PaymentTestBase;
import com.misarel.android.operatorpayment.googleplay.util.IabHelper;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class GoogleplayPaymentTest extends PaymentTestBase {
	private static final Map<String, String> ORDER = params("googleSKU", "gold_100");
	/**
	 * The event text for a cancelled purchase, response code 1 included.
	 */
	private static final String CANCELLED = "error 1 IabResult: User canceled. (response: 1)";

	@Before
	public void initGooglePlay() throws Exception {
		OPPaymentClient.init(activity, "th_TH");
		// Settles so that the asynchronous billing set-up finishes before any test buys.
		settle();
	}

	@Test
	public void paidPurchaseIsConsumedAndGivesPayCode() throws Exception {
		IabHelper.setNextPurchasePaid();
		Recorder paid = buy(ORDER);
		assertEquals(Arrays.asList("success"), paid.events);
		assertEquals("gold_100", paid.result.get("payCode"));
	}

	@Test
	public void failedFlowActivityResultAndDestroy() throws Exception {
		// Without setNextPurchasePaid the purchase ends as user-canceled.
		assertEquals(Arrays.asList(CANCELLED), buy(ORDER).events);

		Recorder answered = new Recorder();
		new OPPaymentClient().buy(ORDER, answered);
		// Request code 10001 with RESULT_CANCELED and no data, sent before settling, gives the
		// same cancelled error.
		OPPaymentClient.onActivityResult(activity, 10001, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(Arrays.asList(CANCELLED), answered.events);

		IabHelper.setNextPurchasePaid();
		Recorder destroyed = new Recorder();
		new OPPaymentClient().buy(ORDER, destroyed);
		// Even with the purchase set to paid, calling onDestroy before settling turns the outcome
		// into cancel.
		OPPaymentClient.onDestroy();
		settle();
		assertEquals(Arrays.asList("cancel"), destroyed.events);
	}
}
