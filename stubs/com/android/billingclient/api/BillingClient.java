// Stand-in for the Play Billing 1.x client (not served here): the store on this machine. It answers
// every request later on the main thread, sells from a catalog that addProduct fills and takes no
// payment: a billing flow ends in USER_CANCELED unless a test's own call handed it a signed purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, SkuDetails> sCatalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> sNextFlowPurchases = new HashMap<>();
    private static final List<Purchase> sOwned = new ArrayList<>();
    private static boolean sBillingUnavailable = false;

    /** Puts a product in the store's catalog. */
    public static void addProduct(String sku, @SkuType String type, String price) {
        sCatalog.put(sku, new SkuDetails(sku, type, price));
    }

    /** A test's own call: the next flow for the purchase's SKU returns it, or it is owned already. */
    public static void handPurchase(Purchase purchase, boolean owned) {
        if (owned) {
            sOwned.add(purchase);
        } else {
            sNextFlowPurchases.put(purchase.getSku(), purchase);
        }
    }

    /** A test's own call: a device that cannot bill answers setup with BILLING_UNAVAILABLE. */
    public static void setBillingUnavailable(boolean unavailable) {
        sBillingUnavailable = unavailable;
    }

    /** Empties the catalog and the purchases, and lets the device bill again. */
    public static void clearStore() {
        sCatalog.clear();
        sNextFlowPurchases.clear();
        sOwned.clear();
        sBillingUnavailable = false;
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener mListener;
    private boolean mReady = false;
    private boolean mConnecting = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored and build() accepts a null listener here, whereas the Play
        // Billing library's builder rejects a missing context or listener.
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // One attempt at a time: a second start while connecting is refused at once.
        if (mConnecting) {
            listener.onBillingSetupFinished(BillingResponse.DEVELOPER_ERROR);
            return;
        }
        mConnecting = true;
        final int code = sBillingUnavailable ? BillingResponse.BILLING_UNAVAILABLE : BillingResponse.OK;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                mReady = code == BillingResponse.OK;
                listener.onBillingSetupFinished(code);
            }
        });
    }

    /**
     * Only marks the client not ready; there is no service to unbind.
     */
    public void endConnection() {
        mReady = false;
    }

    /**
     * A fixed answer that ignores the connection: subscriptions are always supported, and any
     * other feature is not.
     */
    public int isFeatureSupported(String feature) {
        return FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponse.OK : BillingResponse.FEATURE_NOT_SUPPORTED;
    }

    /**
     * Readiness isn't checked and no purchase screen opens. It returns the flow's final code, such
     * as USER_CANCELED, whereas the library returns the launch result and gives the outcome only
     * to onPurchasesUpdated.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails product = sCatalog.get(params.mSku);
        final int code;
        final List<Purchase> purchases;
        if (product == null || !product.getType().equals(params.mType)) {
            code = BillingResponse.ITEM_UNAVAILABLE;
            purchases = null;
        } else if (sNextFlowPurchases.containsKey(params.mSku)) {
            Purchase purchase = sNextFlowPurchases.remove(params.mSku);
            sOwned.add(purchase);
            code = BillingResponse.OK;
            purchases = new ArrayList<>(Collections.singletonList(purchase));
        } else {
            code = BillingResponse.USER_CANCELED;
            purchases = null;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(code, purchases);
            }
        });
        return code;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.mSkus) {
            SkuDetails product = sCatalog.get(sku);
            if (product != null && product.getType().equals(params.mType)) {
                details.add(product);
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /** The owned purchases of that type, in a list the caller may add to. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Always OK, even before setup finishes, whereas the library answers SERVICE_DISCONNECTED
        // when the client isn't ready.
        return new Purchase.PurchasesResult(BillingResponse.OK, ownedPurchases(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<Purchase> purchases = ownedPurchases(skuType);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
            }
        });
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        for (int i = 0; i < sOwned.size(); i++) {
            if (sOwned.get(i).getPurchaseToken().equals(purchaseToken)) {
                sOwned.remove(i);
                code = BillingResponse.OK;
                break;
            }
        }
        final int result = code;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, purchaseToken);
            }
        });
    }

    private static List<Purchase> ownedPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : sOwned) {
            SkuDetails product = sCatalog.get(purchase.getSku());
            if (product != null && product.getType().equals(skuType)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }
}
