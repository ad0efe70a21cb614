/*
 * Pairs each result with a fixed numeric code; for example, getValue on MODULE_INIT_FAILED returns
 * 1001.
 */
package com.misarel.gsp.android.base;

/**
 * Result codes the platform's modules report.
 */
public enum GspErrorCode {
    SUCCESS(0),
    MODULE_INIT_FAILED(1001),
    PAYMENT_NOT_PAID(2002);

    private final int value;

    GspErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
