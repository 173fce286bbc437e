/*
 * Wraps a Play Billing client for one activity: it connects on construction, queues requests until
 * a connection is ready, and reports setup, purchases and consumes to one BillingUpdatesListener.
 * Each request is a Runnable passed to executeServiceRequest, which runs it at once when connected
 * or hands it to startServiceConnection to run after a successful setup. Purchases from a purchase
 * flow or from queryPurchases pass through onPurchasesUpdated and handlePurchase, which keep
 * signature-checked purchases in mPurchases and the newest per SKU in mSubscriptions. After
 * destroy the client is null, and every queued runnable returns without acting.
 */
package com.melteno.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "melteno";

    /**
     * JSON field names of a purchase's original JSON; here only ORIGINAL_AUTORENEWING is read, by
     * isSubscriptions.
     */
    public final static String ORIGINAL_ORDERID = "orderId";
    public final static String ORIGINAL_SKU = "productId";
    public final static String ORIGINAL_PURCHASETIME = "purchaseTime";
    public final static String ORIGINAL_PURCHASETOKEN = "purchaseToken";
    public final static String ORIGINAL_AUTORENEWING = "autoRenewing";

    private BillingClient mBillingClient;
    /**
     * Set true only by a successful setup and false by a service disconnect; executeServiceRequest
     * uses it to choose between running a request now and reconnecting first.
     */
    private boolean mIsServiceConnected = false;

    private final BillingUpdatesListener mBillingUpdatesListener;
    private final Activity mActivity;
    /**
     * Tokens with a consume in flight, created on the first consumeAsync call and used to drop
     * duplicate consumes of one token.
     */
    private Set<String> mTokensToBeConsumed;
    private final String mBase64EncodedPublicKey;

    /**
     * True from when a purchase query starts until onQueryPurchasesFinished, so queryPurchases
     * calls in that window are ignored.
     */
    private boolean mIsQueryPurchases = false;

    /**
     * Code of the last finished setup; it stays -1 until one finishes, a value isBillingSupported
     * treats as supported.
     */
    private int mBillingClientResponseCode = -1;

    /** The runnables waiting for the connection attempt in progress; null when none is. */
    private List<Runnable> mExecuteOnConnection = null;

    /**
     * Signature-checked purchases of the latest successful update, cleared at its start; this is
     * the list handed to the listener.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();
    /**
     * One subscription per SKU; only a finished purchase query clears it, so flow updates in
     * between add to or replace entries.
     */
    private final List<Purchase> mSubscriptions = new ArrayList<>();

    public interface BillingUpdatesListener
    {
        void onBillingClientSetupFinished();
        void onConsumeFinished(Purchase purchase,int result);
        void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
    }

    /**
     * Connecting starts at once; a successful first setup tells the listener and then loads owned
     * purchases, and a failed one does neither.
     */
    public BillingManager(Activity activity, BillingUpdatesListener updatesListener, String base64EncodedPublicKey) {
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBase64EncodedPublicKey = base64EncodedPublicKey;

        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                mBillingUpdatesListener.onBillingClientSetupFinished();
                queryPurchases();
            }
        });
    }

    public void destroy()
    {
        // The client is ended and cleared whatever its state, so a connection still in progress
        // is closed too.
        if(mBillingClient != null)
        {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    public Context getContext()
    {
        return mActivity;
    }

    /**
     * Only the two codes meaning no billing on the device count as unsupported, so the initial -1
     * and other failures report true; before any setup finishes this returns true.
     */
    public boolean isBillingSupported()
    {
        return mBillingClientResponseCode != BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED && mBillingClientResponseCode != BillingClient.BillingResponse.BILLING_UNAVAILABLE;
    }

    public int getBillingClientResponseCode()
    {
        return mBillingClientResponseCode;
    }

    /**
     * Example: USER_CANCELED gives "Canceled by user.", while a code such as 6, outside the three
     * handled, gives "Code:6".
     */
    public String getResponseMessage(int resCode) {
        String msg;
        if((BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED == resCode) || (BillingClient.BillingResponse.BILLING_UNAVAILABLE == resCode)) {
            msg = "Sorry your device does not support this function.";
        }
        else if(BillingClient.BillingResponse.USER_CANCELED == resCode) {
            msg = "Canceled by user.";
        }
        else {
            msg = "Code:" + resCode;
        }
        return msg;
    }

    /**
     * The client's response is forwarded unchanged; if the awaited connection fails or the manager
     * was destroyed, the listener is never called.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener)
    {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null) return;

                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }

    public void queryPurchaseHistoryAsync(@BillingClient.SkuType final String itemType,final PurchaseHistoryResponseListener listener)
    {
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null) return;

                mBillingClient.queryPurchaseHistoryAsync(itemType, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchaseHistoryRecordList) {
                        listener.onPurchaseHistoryResponse(responseCode, purchaseHistoryRecordList);
                    }
                });
            }
        };
        executeServiceRequest(queryRequest);
    }

    /**
     * Nothing happens while a consume for the same token is in flight. The token is held from when
     * the consume is sent until the response arrives, whatever its code, so a dropped request
     * holds nothing.
     */
    public void consumeAsync(final Purchase purchase)
    {
        // The check here only filters tokens already in flight; the add inside the runnable claims
        // the token, so two calls queued before connecting still send one consume.
        if(mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        }
        else if(mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            return;
        }

        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                mTokensToBeConsumed.remove(purchaseToken);
                mBillingUpdatesListener.onConsumeFinished(purchase, responseCode);
            }
        };

        Runnable consumeRequest = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null || !mTokensToBeConsumed.add(purchase.getPurchaseToken())) {
                    return;
                }
                mBillingClient.consumeAsync(purchase.getPurchaseToken(), onConsumeListener);
            }
        };
        executeServiceRequest(consumeRequest);
    }

    /**
     * The flow's result is not returned here; it arrives later through onPurchasesUpdated, this
     * object being the client's listener.
     */
    public void launchBillingFlow(final String skuId, @BillingClient.SkuType final String billingType)
    {
        Runnable purchaseFlowRequest = new Runnable() {
            @Override
            public void run() {
                if(mBillingClient == null) {
                    return;
                }
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSku(skuId).setType(billingType).build();
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        };

        executeServiceRequest(purchaseFlowRequest);
    }

    /**
     * Called by the client for purchase flows and by onQueryPurchasesFinished; an OK with a null
     * list is ignored, and a failure passes the client's list on unchanged.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if(responseCode == BillingClient.BillingResponse.OK) {
            if(purchases != null) {
                // Rebuilt from scratch, so three purchases with one bad signature leave two in
                // mPurchases.
                mPurchases.clear();
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, mPurchases);

            }
        } else {
                mBillingUpdatesListener.onPurchasesUpdated(responseCode, purchases);
        }
    }

    public void startServiceConnection(final Runnable executeOnSuccess)
    {
        // A call made while an attempt is in progress joins that attempt. The waiting runnables
        // run in order, only on OK.
        final boolean connecting = mExecuteOnConnection != null;
        if(!connecting) {
            mExecuteOnConnection = new ArrayList<>();
        }
        if(executeOnSuccess != null) {
            mExecuteOnConnection.add(executeOnSuccess);
        }
        if(connecting) {
            return;
        }
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                // The list is detached before anything runs, so a later call starts a fresh
                // attempt; on a failed code the detached runnables are discarded unrun.
                final List<Runnable> waiting = mExecuteOnConnection;
                mExecuteOnConnection = null;
                if(responseCode == BillingClient.BillingResponse.OK)
                {
                    mIsServiceConnected = true;

                    for(Runnable runnable : waiting)
                    {
                        runnable.run();
                    }
                }
                // Any code is stored, failures included. It is stored after the waiting
                // runnables, which therefore still see the previous code.
                mBillingClientResponseCode = responseCode;
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; the next executeServiceRequest reconnects and its
                // request runs once that setup succeeds.
                mIsServiceConnected = false;
            }
        });
    }

    /**
     * A request runs at once when connected. Otherwise it waits for a reconnect, or for the
     * attempt in progress, and is dropped if that fails.
     */
    private void executeServiceRequest(Runnable runnable)
    {
        if(mIsServiceConnected)
        {
            runnable.run();
        }
        else
        {
            startServiceConnection(runnable);
        }
    }

    /**
     * Asks the client directly instead of going through the request queue; false after destroy.
     */
    public boolean areSubscriptionsSupported()
    {
        if(mBillingClient == null) {
            return false;
        }
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return responseCode == BillingClient.BillingResponse.OK;
    }

    /**
     * A purchase counts as a subscription when its raw JSON text contains the autoRenewing key
     * anywhere; a null purchase or JSON gives false.
     */
    public boolean isSubscriptions(Purchase purchase)
    {
        if(purchase != null) {
            String originalJson = purchase.getOriginalJson();
            if(originalJson != null){
				return originalJson.contains(ORIGINAL_AUTORENEWING);
            }
        }
        return false;
    }

    public Purchase[] getSubscriptions()
    {
        return mSubscriptions.toArray(new Purchase[mSubscriptions.size()]);
    }

    /**
     * The flag is checked here and again inside the runnable, so a query queued while another runs
     * also does nothing.
     */
    public void queryPurchases()
    {
        if(mIsQueryPurchases) return;

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                if(mIsQueryPurchases == false && mBillingClient != null) {
                    mIsQueryPurchases = true;
                    // This query returns its result directly, so the INAPP and SUBS results both
                    // exist before onQueryPurchasesFinished runs.
                    Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    if(areSubscriptionsSupported()) {
                        Purchase.PurchasesResult subscriptionResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        // Subscriptions are merged into the INAPP list, so only the INAPP code is
                        // checked later; a failed INAPP query discards the subscriptions too.
                        if(subscriptionResult.getResponseCode() == BillingClient.BillingResponse.OK &&
                                !subscriptionResult.getPurchasesList().isEmpty()) {
                            if (purchasesResult.getPurchasesList() != null)
                                purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                        }
                    }
                    else if(purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                    }

                    onQueryPurchasesFinished(purchasesResult);
                }
            }
        };
        executeServiceRequest(queryToExecute);
    }

    /**
     * A valid subscription replaces an earlier entry with the same SKU, so a renewed SKU s leaves
     * one s entry, not two.
     */
    private void handlePurchase(Purchase purchase)
    {
        if(verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()) == false) {
            return;
        }

        mPurchases.add(purchase);
        if(isSubscriptions(purchase)) {
            for(int i = 0; i < mSubscriptions.size(); i++) {
                if (mSubscriptions.get(i).getSku().equals(purchase.getSku())) {
                    mSubscriptions.set(i, purchase);
                    return;
                }
            }
            mSubscriptions.add(purchase);
        }
    }

    private void onQueryPurchasesFinished(Purchase.PurchasesResult result)
    {
        // Cleared before the early return, so a failed or post-destroy query does not block later
        // queries.
        mIsQueryPurchases = false;
        if(mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponse.OK) {
            return;
        }
        // A full query replaces everything; onPurchasesUpdated then refills both lists through
        // handlePurchase.
        mPurchases.clear();
        mSubscriptions.clear();

        onPurchasesUpdated(BillingClient.BillingResponse.OK, result.getPurchasesList());
    }

    /**
     * An IOException counts as an invalid signature, so the purchase is dropped.
     */
    private boolean verifyValidSignature(String signedData, String signature)
    {
        try {
            return Security.verifyPurchase(mBase64EncodedPublicKey, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }
}
