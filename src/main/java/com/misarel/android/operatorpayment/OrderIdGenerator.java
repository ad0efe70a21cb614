package com.misarel.android.operatorpayment;

import java.util.UUID;

/**
 * 订单号生成: a new id on every call.
 */
public class OrderIdGenerator {
	public static String genOrderId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
