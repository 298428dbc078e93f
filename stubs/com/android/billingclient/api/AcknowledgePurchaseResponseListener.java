// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener { void onAcknowledgePurchaseResponse(BillingResult result); }
