// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

/**
 * Unlike the library's class, carries no debug message.
 */
public final class BillingResult {
    private final int code;
    BillingResult(int code) { this.code = code; }
    public int getResponseCode() { return code; }
}
