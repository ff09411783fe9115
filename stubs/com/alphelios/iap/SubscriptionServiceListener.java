// Stands in for com.alphelios.iap.SubscriptionServiceListener (this app's fork of the Google-IAP wrapper,
// not served): what the billing service reports about subscriptions.
package com.alphelios.iap;

import com.android.billingclient.api.Purchase;

import java.util.Map;

public interface SubscriptionServiceListener {
    void onSubscriptionPurchased(Purchase purchase);

    void onSubscriptionRestored(Purchase purchase);

    void onPricesUpdated(Map<String, String> iapKeyPrices);
}
