/*
 * These are keys of the params map given to buy and of the info map returned on success.
 * GoogleplayPayment reads GOOGLE_SKU, and CONSUMER and CONSUMER_CURRENCY match the keys that each
 * billing puts into its info map.
 */
package com.misarel.android.operatorpayment;

public interface PaymentParamConstants {
	public static final String PROPS_NAME = "props";
	public static final String QUANTITY = "quantity";
	public static final String MM_PAY_CODE = "mmPayCode";

	public static final String UNI_PAY_CODE = "uniPayCode";
	public static final String CUSTOM_CODE = "uniCustomCode";

	public static final String EGAME_PAY_CODE = "egamePayCode";

	public static final String GOOGLE_SKU = "googleSKU";


	public static final String MONEY = "money";
	public static final String CONSUMER_CURRENCY = "consumer_currency";
	public static final String CONSUMER = "consumer";
	public static final String EXTRA_DATA = "extraData";
}
