/*
 * Bills a purchase through the EgamePay SDK for China Telecom SIMs. buy first reports a cancel
 * when airplane mode is on or no Telecom SIM is ready; otherwise it calls EgamePay.pay on the UI
 * thread. The SDK's success, failure and cancel callbacks are each passed on to the caller's
 * InvokeCallback on the GL thread. One extraInfo map, filled with the consumer fields at
 * construction and with the pay code on each buy, is both the success payload and what
 * getPaymentInfo returns.
 */
package com.misarel.android.operatorpayment.egame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.utils.DeviceStateChecker;
import com.misarel.android.utils.InvokeCallback;
import com.misarel.android.utils.MainActivityHolder;
import com.misarel.poseidon.MetaInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * egame计费
 * buy:启动计费,调用public void EgamePay.pay(mContext, payCode,callback)
 *
 */
public class EGamePayment implements OPPayment {
    private static final String TAG = "EGamePayment";
    public static final int INIT_FINISH = 10000;
    public static final int BILL_FINISH = 10001;
    private final Map<String, String> extraInfo;
    private String channelId;
    private static final String channelIdTag = "EGAME_CHANNEL";
    /**
     * This field is static, so it holds the context of the most recently constructed instance and
     * all instances share it.
     */
    private static Context mContext;
    private static final String CHANNEL_FILE = "egameChannel.txt";
    /**
     * Reads the EGAME_CHANNEL string from the application's manifest meta-data. It returns null
     * when there is no meta-data bundle, when the key is absent, or when the package lookup fails.
     */
    private String loadChannelId(Context context) {

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                return ai.metaData.getString(channelIdTag);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return null;
    }


    public EGamePayment(Context context) {
        mContext = context;
        extraInfo = new HashMap<String, String>();
        extraInfo.put("consumer", "Egame");
        extraInfo.put("consumer_currency", "Egame");
        channelId = "";
        Log.d(TAG, "init EGamePayment over ,channelId = " + channelId);
    }

    @Override
    public void buy(Map<String, String> params, final InvokeCallback callback) {
        // This check runs before any SDK call, so the caller gets onCancel rather than an SDK
        // error when Telecom billing can't work.
        if (DeviceStateChecker.getInstance().isAirPlaneModeOn() || !DeviceStateChecker.getInstance().isSimCardAlready(MetaInfo.NetOperatorType.CHINA_TELCOM)) {
            //如果处于飞行模式,或者当前的sim卡不是电信的
            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
            return;
        }

        // The pay code comes from the egamePayCode key, and a missing key gives null. It is stored
        // in extraInfo before paying so that the success payload names what was bought.
        final String payCode = params.get("egamePayCode");
        extraInfo.put("payCode", payCode);
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EgamePay.pay(mContext, payCode, new EgamePayListener() {
                    // 计费成功
                    @Override
                    public void paySuccess(String payCode) {
                        Log.d(TAG, "----" + TAG + ":payCode=" + payCode + " Success ");
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // The payload is the shared extraInfo map itself, not a copy.
                                callback.onSuccess(extraInfo);
                            }
                        });
                    }

                    @Override
                    public void payFailed(String payCode, final int errorInt) {
                        Log.d(TAG, "----" + TAG + ":payCode=" + payCode + " Failed, errorId = " + errorInt);
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // The SDK's error code is passed on unchanged, with a fixed
                                // message.
                                callback.onError(errorInt, ",error");
                            }
                        });
                    }

                    @Override
                    public void payCancel(String payCode) {
                        Log.d(TAG, "----" + TAG + ":payCode=" + payCode + " Cancel");
                        //计费被取消
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCancel();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public Map<String, String> getPaymentInfo() {
        return extraInfo;
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode,
                                 int resultCode, Intent data) {
    }
}
