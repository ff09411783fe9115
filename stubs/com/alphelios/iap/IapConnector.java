// Stands in for com.alphelios.iap.IapConnector (this app's fork of the Google-IAP wrapper, not served).
// Billing answers unpaid: subscribe buys nothing. Only reportPurchase, which tests call, delivers a
// purchase to the listeners.
package com.alphelios.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class IapConnector {
    private final IBillingService billingService = new IBillingService();
    private final boolean enableLogging;

    public IapConnector(Context context, List<String> nonConsumableKeys, List<String> consumableKeys,
            List<String> subscriptionKeys, String key) {
        this(context, nonConsumableKeys, consumableKeys, subscriptionKeys, key, false);
    }

    public IapConnector(Context context, List<String> nonConsumableKeys, List<String> consumableKeys,
            List<String> subscriptionKeys, String key, boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    public IBillingService getBillingService() {
        return billingService;
    }

    public void addSubscriptionListener(SubscriptionServiceListener listener) {
        billingService.addSubscriptionListener(listener);
    }

    /** Starts no purchase: without the store the billing service is never ready. */
    public void subscribe(Activity activity, String sku) {
        if (enableLogging) {
            Log.d("IapConnector", "billing not ready, no purchase of " + sku);
        }
    }

    /** Delivers the given purchase to the subscription listeners, as restored or as newly purchased. */
    public void reportPurchase(Purchase purchase, boolean restored) {
        for (SubscriptionServiceListener listener : billingService.subscriptionServiceListeners) {
            if (restored) {
                listener.onSubscriptionRestored(purchase);
            } else {
                listener.onSubscriptionPurchased(purchase);
            }
        }
    }
}
