// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener { void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases); }
