// Stands in for com.alphelios.iap.IBillingService (this app's fork of the Google-IAP wrapper, not served).
// There is no Play store here: the service is never ready, knows no product and reports nothing by itself.
package com.alphelios.iap;

import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IBillingService {
    final List<SubscriptionServiceListener> subscriptionServiceListeners = new CopyOnWriteArrayList<>();

    /** Whether the billing client is connected: never, here. */
    public boolean isReady() {
        return false;
    }

    /** The details of a product: none are known without the store. */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public void addSubscriptionListener(SubscriptionServiceListener listener) {
        subscriptionServiceListeners.add(listener);
    }

    public void close() {
        subscriptionServiceListeners.clear();
    }
}
