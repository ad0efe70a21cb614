/*
 * Stand-in for the GSP payment module's product (billing service, not rebuilt).
 */
package com.misarel.gsp.android.payment;

public class Sku {
    private final String productId;

    public Sku(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
