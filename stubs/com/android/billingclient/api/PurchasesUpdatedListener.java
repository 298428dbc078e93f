// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener { void onPurchasesUpdated(BillingResult result, List<Purchase> purchases); }
