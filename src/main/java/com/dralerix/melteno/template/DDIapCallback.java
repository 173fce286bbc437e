/*
 * Declares the callbacks a billing layer calls for purchase success or failure, validation success
 * and the current subscription list.
 */
package com.dralerix.melteno.template;

import com.android.billingclient.api.Purchase;

public interface DDIapCallback {
    void onIabPurchaseFinished(final Purchase purchase);

    void onIabPurchaseFailed(String sku, String extra);
    
    void onIabValidateSucceeded(String json);

    void onSubscriptions(Purchase[] subscriptions);
}
