/*
 * Receives subscription lists, SKU prices as JSON, and purchase outcomes from DDIap.
 */
package com.melteno.billing;

import com.android.billingclient.api.Purchase;

public interface DDIapCallback {
    void onSubscriptions(Purchase[] subscriptions);
    void onIabValidateSucceeded(String details);
    void onIabPurchaseFinished(Purchase purchase);
    void onIabPurchaseFailed(String sku, String err);
}
