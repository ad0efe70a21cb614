/*
 * Stand-in for the GSP payment module's purchase listener (billing service, not rebuilt).
 */
package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.base.GspErrorCode;

public interface TransactionCallback {
    void onSuccess(String orderId);

    void onPending(String orderId);

    void onAbort(String orderId);

    void onFailed(GspErrorCode errorCode, String message);
}
