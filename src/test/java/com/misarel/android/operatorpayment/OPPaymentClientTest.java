/*
 * Tests how OPPaymentClient.init picks a payment from the locale and the SIM operator code, and
 * what buy does when none was picked. A th_TH locale gives Google Play. With zh_CN, the China
 * codes map to IAP, Uni or EGame, and any other code maps to none. A buy with no payment shows a
 * toast and reports error 0 naming the operator state.
 */
package com.misarel.android.operatorpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.misarel.android.operatorpayment.egame.EGamePayment;
import com.misarel.android.operatorpayment.googleplay.GoogleplayPayment;
import com.misarel.android.operatorpayment.iap.IAPPayment;
import com.misarel.android.operatorpayment.uni.UniPayment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OPPaymentClientTest extends PaymentTestBase {

	@Test
	public void initChoosesThePaymentByPlatformAndSimOperator() throws Exception {
		// The th_TH locale picks Google Play even though no SIM has been set up yet.
		OPPaymentClient.init(activity, "th_TH");
		assertTrue(payment() instanceof GoogleplayPayment);
		String[][] cases = {{"46000", "IAPPayment"}, {"46001", "UniPayment"}, {"46003", "EGamePayment"}};
		for (String[] c : cases) {
			// The payment field is static, so it is cleared before each case; otherwise the class
			// from the previous case would be read back.
			setPayment(null);
			sim(c[0]);
			OPPaymentClient.init(activity, "zh_CN");
			assertEquals(c[1], payment().getClass().getSimpleName());
		}
		setPayment(null);
		// 31026 is none of the three mapped codes, so no payment is chosen; later, en_US with a
		// China Mobile SIM also leaves it null.
		sim("31026");
		OPPaymentClient.init(activity, "zh_CN");
		assertNull(payment());
		sim("46000");
		OPPaymentClient.init(activity, "en_US");
		assertNull(payment());
	}

	@Test
	public void buyWithoutPaymentShowsToastAndReportsErrorOnGlThread() throws Exception {
		// No SIM has been set, so the error names NO_SIM; the event has no "off GL" prefix, so it
		// came on the GL thread.
		Recorder noSim = buy(params("props", "gold"));
		assertEquals("没有找到SIM卡，无法支付~", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("error 0 not support netOperator:NO_SIM"), noSim.events);

		sim("31026");
		Recorder other = buy(params("props", "gold"));
		assertEquals("暂不支持当前运营商~", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("error 0 not support netOperator:OTHER"), other.events);
	}
}
