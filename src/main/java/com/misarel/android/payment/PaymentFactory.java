/*
 * Creates Payment objects, each bound to a new transaction from the PaymentAgent singleton for
 * either the Google IAB or the GASH channel. Both creators take the activity read from
 * MainActivityHolder when the factory was built. They return null when the transaction cannot be
 * started, so callers must check the result.
 */
package com.misarel.android.payment;

import android.app.Activity;
import android.util.Log;

import com.misarel.android.utils.MainActivityHolder;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Transaction;
import com.misarel.gsp.android.payment.channel.ChannelHive;

import java.util.HashMap;
import java.util.Map;

public class PaymentFactory {

    private final String uid;
    private Activity act;

    public PaymentFactory(String gspAppId, String gspAppKey, String uid) {
        this.uid = uid;
		act = MainActivityHolder.ACTIVITY;
    }
    
    public Payment createGooglePayment(String appPublicKey) {
        Payment payment = null;
        try {
            Map<String, String> channelParams = new HashMap<String, String>();

            PaymentAgent agent = PaymentAgent.getInstance();
            // The Google channel gets an empty parameter map, while createGashPayment passes null.
            Transaction t = agent.startTransaction(ChannelHive.ChannelId.GOOGLEIAB, channelParams, act);
            payment = new Payment(t);

        } catch (GspException e) {
            Log.e("payment", "create Transaction error: " + e.getMessage(), e);
        }
        // Null here means startTransaction threw, and the error has already been logged.
        return payment;
	}



	public Payment createGashPayment() {
		Payment payment = null;
        try {
            Map<String, String> channelParams = new HashMap<String, String>();
            PaymentAgent agent = PaymentAgent.getInstance();
            Transaction t = agent.startTransaction(ChannelHive.ChannelId.GASH, null, act);
            payment = new Payment(t);
        } catch (GspException e) {
            Log.e("payment", "create Transaction error: " + e.getMessage(), e);
        }
        return payment;
	}

}
