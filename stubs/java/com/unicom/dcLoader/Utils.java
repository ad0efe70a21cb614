/*
 * Stand-in for China Unicom's billing SDK (com.unicom.dcLoader.Utils). Nothing is charged: every
 * pay reports flag FAILED, unless a test sets the next result with setNextResult. The result
 * reaches the listener later, posted to the main looper.
 */
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Utils {
    public static final int FAILED = 2;

    public interface UnipayPayResultListener {
        void PayResult(String payCode, int flag, String desc);
    }

    private static final Utils INSTANCE = new Utils();
    private static Integer nextFlag;
    private static String nextDesc;

    public static Utils getInstances() {
        return INSTANCE;
    }

    /** Test hook: the flag and description the next pay reports. */
    public static synchronized void setNextResult(int flag, String desc) {
        nextFlag = flag;
        nextDesc = desc;
    }

    public void init(Context context, String appId, String cpCode, String cpId, String company,
            String phone, String appName, String uid, UnipayPayResultListener listener) {
    }

    public void setBaseInfo(Context context, boolean useThirdPart, boolean useSms, String url) {
    }

    public void pay(Context context, final String payCode, String customCode, String props,
            String money, String orderId, final UnipayPayResultListener listener) {
        final int flag;
        final String desc;
        synchronized (Utils.class) {
            flag = nextFlag != null ? nextFlag : FAILED;
            desc = nextFlag != null ? nextDesc : "not paid";
            nextFlag = null;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.PayResult(payCode, flag, desc));
    }
}
