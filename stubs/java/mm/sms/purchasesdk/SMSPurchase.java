/*
 * Stand-in for China Mobile's SMS billing SDK (mm.sms.purchasesdk.SMSPurchase). No SMS is sent
 * and nothing is charged: init reports INIT_OK and every order reports ORDER_NOT_PAID, unless a
 * test sets the next code with setNextInitCode / setNextOrderCode. Results reach the listener
 * later, posted to the main looper.
 */
package mm.sms.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SMSPurchase {
    private static final SMSPurchase INSTANCE = new SMSPurchase();
    private static Integer nextInitCode;
    private static Integer nextOrderCode;

    public static SMSPurchase getInstance() {
        return INSTANCE;
    }

    /** Test hook: the code the next smsInit reports. */
    public static synchronized void setNextInitCode(int code) {
        nextInitCode = code;
    }

    /** Test hook: the code the next smsOrder reports. */
    public static synchronized void setNextOrderCode(int code) {
        nextOrderCode = code;
    }

    private static synchronized int take(boolean init) {
        Integer code = init ? nextInitCode : nextOrderCode;
        if (init) {
            nextInitCode = null;
        } else {
            nextOrderCode = null;
        }
        return code != null ? code : init ? PurchaseCode.INIT_OK : PurchaseCode.ORDER_NOT_PAID;
    }

    public void setAppInfo(String appId, String appKey, int mode) {
    }

    public void smsInit(Context context, final OnSMSPurchaseListener listener) {
        final int code = take(true);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitFinish(code));
    }

    public void smsOrder(Context context, String payCode, final OnSMSPurchaseListener listener,
            String extraData) {
        final int code = take(false);
        final HashMap<String, String> info = new HashMap<>();
        info.put("payCode", payCode);
        new Handler(Looper.getMainLooper()).post(() -> listener.onBillingFinish(code, info));
    }
}
