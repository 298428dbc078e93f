// 대역(stand-in): Play Billing Library.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener { void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details); }
