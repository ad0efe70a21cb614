/*
 * Stand-in for the Google Play in-app billing helper's purchase (Purchase): item type, SKU and
 * the developer payload given when the flow was launched.
 */
package com.misarel.android.operatorpayment.googleplay.util;

public class Purchase {
    private final String itemType;
    private final String sku;
    private final String developerPayload;

    public Purchase(String itemType, String sku, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String toString() {
        return "Purchase(type:" + itemType + "):" + sku;
    }
}
