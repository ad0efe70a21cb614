/*
 * Stand-in for China Mobile's SMS billing SDK listener (mm.sms.purchasesdk.OnSMSPurchaseListener).
 * The billing service is not rebuilt; see SMSPurchase.
 */
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {
    void onInitFinish(int code);

    void onBillingFinish(int code, HashMap hashMap);
}
