/*
 * Stand-in for the Google Play in-app billing helper's inventory (Inventory): the items owned.
 * The stand-in owns nothing, so it is empty.
 */
package com.misarel.android.operatorpayment.googleplay.util;

public class Inventory {
}
