/*
 * Singleton that turns BillingManager events into DDIapCallback calls and decides when ads are
 * removed. onCreate builds the BillingManager with this object as its listener; purchase,
 * subscription, validate and restore send requests, and results return through onPurchasesUpdated
 * and onConsumeFinished. mCurrentSku tracks the one purchase the user started, so failures
 * arriving without a purchase list can still be reported against it. Updates received while paused
 * are held until onResume. The ads-removed state is cached in mNoAd and saved in the activity's
 * private preferences under KEY_NOAD.
 */
package com.melteno.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dralerix.melteno.template.DDIapInfo;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdUtils;
import com.glcindy.android.wordcd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DDIap implements BillingManager.BillingUpdatesListener {
    static final String TAG = "melteno";
    static final String KEY_NOAD = "DDIap_NOAD";

    public final static String ORIGINAL_ORDERID = "orderId";
    public final static String ORIGINAL_SKU = "productId";
    public final static String ORIGINAL_PURCHASETIME = "purchaseTime";
    public final static String ORIGINAL_PURCHASETOKEN = "purchaseToken";
    public final static String ORIGINAL_AUTORENEWING = "autoRenewing";

    /**
     * Chooses which purchases without their own DDIapInfo remove ads; parse returns null for any
     * value but 0 to 3.
     */
    public enum DDIapType
    {
        None(0),
        NonSubscription(1),
        Subscription(2),
        All(3);

        private final long mValue;
        private DDIapType(long val) { mValue = val; }
        public long getValue() { return mValue; }
        public static DDIapType parse(long val) {
            if(val == None.getValue()) {
                return None;
            } else if(val == NonSubscription.getValue()) {
                return NonSubscription;
            } else if(val == Subscription.getValue()) {
                return Subscription;
            } else if(val == All.getValue()) {
                return All;
            }
            return null;
        }
    };

    private static DDIap INSTANCE;
    BillingManager mHelper;
    DDIapCallback mCallback;
    /**
     * The OK update received while paused; a later paused update replaces it, and onResume handles
     * and clears it.
     */
    List<Purchase> mPendingPurchases;

    boolean mPaused = false;
    /**
     * Set when a pause comes while a purchase is unresolved, so onResume then skips its purchase
     * query.
     */
    boolean mPausedByIab = false;

    boolean mTestMode = false;
    // -1: not loaded from preferences yet, 1: ads removed, 0: ads shown
    int mNoAd = -1;
    /**
     * By default, among purchases without per-SKU info, only non-subscription ones remove ads.
     */
    DDIapType mAutoNoAdType = DDIapType.NonSubscription;

    /**
     * Per-SKU ad-removal settings; a SKU with an entry is decided by it alone, overriding
     * mAutoNoAdType.
     */
    HashMap<String, DDIapInfo> mPurchaseInfo;

    /**
     * SKUs reported finished without being consumed; null means every non-subscription SKU is
     * consumed.
     */
    List<String> mNonConsumedSkus;
    /**
     * SKU of the flow last started, cleared once its success or failure is reported.
     */
    String mCurrentSku;

    private DDIap(){
    }

    public static synchronized DDIap getInstance(){
        if(INSTANCE == null){
            INSTANCE = new DDIap();
        }
        return INSTANCE;
    }

    @Override
    public void onBillingClientSetupFinished() {

    }

    /**
     * Success is reported for any consumed purchase, but a failed consume only when it is the
     * current SKU; failures for other SKUs, such as restored ones, give no callback.
     */
    @Override
    public void onConsumeFinished(Purchase purchase, int result) {
        if(result == BillingClient.BillingResponse.OK) {
            if(purchase.getSku().equals(mCurrentSku)) {
                mCurrentSku = null;
            }
            if(mCallback != null) {
                mCallback.onIabPurchaseFinished(purchase);
            }
            if(mTestMode) {
                DGAdUtils.toast("测试接口 => Sku:%s 消费成功！广告生效需要重启！", purchase.getSku());
            }
        } else {
            if(purchase.getSku().equals(mCurrentSku)) {
                mCurrentSku = null;
                onPurchaseFailed(purchase.getSku(), "code:" + result);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            if(mPaused) {
                mPendingPurchases = purchases;
            } else {
                handlePurchases(purchases);
            }
        } else {
            // Each listed purchase gets its own failure, so two purchases give two calls; without
            // a list the current SKU gets a readable message such as "Canceled by user.".
            if(purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    onPurchaseFailed(purchase.getSku(), "code:" + responseCode);
                }
            }
            else if(mCurrentSku != null) {
                onPurchaseFailed(mCurrentSku, mHelper.getResponseMessage(responseCode));
                mCurrentSku = null;
            }
        }
    }

    /**
     * The non-consumable list is copied, so later changes to the caller's list have no effect
     * here.
     */
    public void onCreate(String key, DDIapCallback callback, List<String> nonConsumeSkus)
    {
        mCallback = callback;
        mNonConsumedSkus = nonConsumeSkus != null ? new ArrayList<String>(nonConsumeSkus) : null;
        mHelper = new BillingManager(Utils.getActivity(), this, key);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    public void onDestroy()
    {
        if(mHelper != null) {
            mHelper.destroy();
            mHelper = null;
        }
    }

    public void onPause()
    {
        mPaused = true;
        if(mCurrentSku != null) {
            mPausedByIab = true;
        }
    }

    public void onResume()
    {
        // Read before the reset because the branch below needs the value from the pause that just
        // ended.
        boolean pausedByIab = mPausedByIab;
        mPaused = mPausedByIab = false;
        if (mPendingPurchases != null) {
            List<Purchase> purchases = mPendingPurchases;
            mPendingPurchases = null;
            handlePurchases(purchases);
        } else if(pausedByIab == false && canPurchase()) {
            mHelper.queryPurchases();
        }
    }

    public void showUnSupportMessageDialog()
    {
        new AlertDialog.Builder(Utils.getActivity())
                .setTitle(R.string.dlg_iab_notice)
                .setMessage(R.string.dlg_iab_not_support)
                .setPositiveButton(R.string.dlg_iab_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public void setAutoNoAdTypes(DDIapType type)
    {
        mAutoNoAdType = type;
    }

    public boolean isBillingSupported(){
        return mHelper != null && mHelper.isBillingSupported();
    }

    public boolean areSubscriptionsSupported() {
        return mHelper != null && mHelper.areSubscriptionsSupported();
    }

    public Purchase[] getSubscriptions() {
        return mHelper != null ? mHelper.getSubscriptions() : null;
    }

    /**
     * Same as isBillingSupported, so it is true before setup finishes, the manager's code then
     * being -1.
     */
    public boolean canPurchase(){
        if (!isBillingSupported()) {
            return false;
        }
        return true;
    }

    /**
     * Reads the stored flag once, then answers from the cache.
     */
    public boolean isNoAD(){
        if(-1 == mNoAd) {
            mNoAd = Utils.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_NOAD, false) ? 1 : 0;
        }
        return 1 == mNoAd;
    }

    public boolean isSubscriptions(Purchase purchase){
        return mHelper != null && mHelper.isSubscriptions(purchase);
    }

    public DDIapInfo getIapInfo(String sku){
        if(mPurchaseInfo != null && mPurchaseInfo.containsKey(sku)){
            return mPurchaseInfo.get(sku);
        }
        return null;
    }

    /**
     * Creates the SKU's info on first use and afterwards only updates its flag.
     */
    public void setNoAdInfo(String sku, boolean noad){
        DDIapInfo info = getIapInfo(sku);
        if(info == null) {
            if(mPurchaseInfo == null) {
                mPurchaseInfo = new HashMap<String, DDIapInfo>();
            }
            info = DDIapInfo.build(sku, noad);
            mPurchaseInfo.put(sku, info);
        }
        else
        {
            info.setNoAd(noad);
        }
    }

    /**
     * Null, empty and duplicate SKUs are ignored.
     */
    public void setNonConsumableSku(String sku)
    {
        if(sku != null && !sku.isEmpty()) {
            if(mNonConsumedSkus == null) {
                mNonConsumedSkus = new ArrayList<>();
            }
            if(!mNonConsumedSkus.contains(sku)) {
                mNonConsumedSkus.add(sku);
            }
        }
    }

    /**
     * The preference is written only on the first change, since later calls return at the isNoAD
     * check; apply saves it in the background.
     */
    private void setNoAD(){
        if(isNoAD()) {
            return;
        }
        mNoAd = 1;

        SharedPreferences.Editor shared_editor = Utils.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        shared_editor.putBoolean(KEY_NOAD, true);
        shared_editor.apply();
    }

    private boolean isConsumable(String sku)
    {
        if(mNonConsumedSkus != null){
            return !mNonConsumedSkus.contains(sku);
        }
        return true;
    }

    /**
     * Only a null message selects a fallback, chosen by billing support; any other message, even
     * an empty one, is passed through.
     */
    private void onPurchaseFailed(String sku, String message)
    {
        if(mCallback != null) {
            if(message != null) {
                mCallback.onIabPurchaseFailed(sku, message);
            }
            else if(isBillingSupported()){
                mCallback.onIabPurchaseFailed(sku, "An unknown error occured!");
            }
            else{
                mCallback.onIabPurchaseFailed(sku, "Can't purchase on this device!");
            }
        }
    }

    /**
     * Reports current subscriptions first; each purchase may then remove ads and is either
     * consumed, leaving the finish callback to onConsumeFinished, or reported finished at once.
     */
    private void handlePurchases(List<Purchase> purchases){
        if(purchases == null) {
            return;
        }
        if(mCallback != null) {
            mCallback.onSubscriptions(getSubscriptions());
        }

        // An empty OK list while a purchase is pending counts as that purchase failing.
        if(purchases.isEmpty() && mCurrentSku != null) {
            onPurchaseFailed(mCurrentSku, "");
            mCurrentSku = null;
            return;
        }

        for (Purchase purchase : purchases) {
            DDIapInfo info = getIapInfo(purchase.getSku());
            // With the default NonSubscription type an in-app purchase without info removes ads
            // and a subscription does not; info with noAd false keeps ads even under All.
            if(!isNoAD()) {
                if (info != null) {
                    if (info.isNoAd()) {
                        setNoAD();
                    }
                } else if (DDIapType.None == mAutoNoAdType) {
                } else if (DDIapType.All == mAutoNoAdType) {
                    setNoAD();
                } else if (DDIapType.Subscription == mAutoNoAdType && isSubscriptions(purchase)) {
                    setNoAD();
                } else if (DDIapType.NonSubscription == mAutoNoAdType && !isSubscriptions(purchase)) {
                    setNoAD();
                }
            }
            // Subscriptions and non-consumable SKUs are never consumed here.
            if(isConsumable(purchase.getSku()) && isSubscriptions(purchase) == false) {
                mHelper.consumeAsync(purchase);
            }
            else {
                if(purchase.getSku().equals(mCurrentSku)) {
                    mCurrentSku = null;
                }
                if(mCallback != null) {
                    mCallback.onIabPurchaseFinished(purchase);
                }
            }
        }
    }

    public void purchase(String sku){
        if (canPurchase()) {
            mCurrentSku = sku;
            mHelper.launchBillingFlow(mCurrentSku, BillingClient.SkuType.INAPP);
        } else {
            // canPurchase is false here, so the null message yields "Can't purchase on this
            // device!".
            onPurchaseFailed(sku, null);
            showUnSupportMessageDialog();
        }
    }

    public void subscription(String sku){
        if(canPurchase() && areSubscriptionsSupported()) {
            mCurrentSku = sku;
            mHelper.launchBillingFlow(mCurrentSku, BillingClient.SkuType.SUBS);
        } else {
            // If billing works but subscriptions do not, the null message yields "An unknown error
            // occured!".
            onPurchaseFailed(sku, null);
            showUnSupportMessageDialog();
        }

    }

    /**
     * Maps each SKU to its price text in one JSON object; a failed response or a destroyed manager
     * gives no callback, and a SKU whose put fails is left out.
     */
    SkuDetailsResponseListener mDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            if(mHelper == null){
                return;
            }
            if(responseCode != BillingClient.BillingResponse.OK){
                return;
            }
            JSONObject json = new JSONObject();
            SkuDetails details;
            for(int index = 0; index != skuDetailsList.size(); ++index){
                details =  skuDetailsList.get(index);
                try {
                    json.put(details.getSku(), details.getPrice());
                }catch (JSONException e){

                }
            }
            String data = json.toString();
            if(mCallback != null) {
                mCallback.onIabValidateSucceeded(data);
            }
        }
    };

    public void validate(String skus) {
        // SKUs are split on '|', so "a|b" queries a and b; with billing unsupported nothing is
        // sent and no callback follows.
        String[] data = skus.split("\\|");
        ArrayList<String> sku = new ArrayList<String>();
        for(String element : data) {
            sku.add(element);
        }
        if (canPurchase()) {
            mHelper.querySkuDetailsAsync(BillingClient.SkuType.INAPP, sku, mDetailsListener);
        }
    }

    /**
     * Restored purchases come through the normal update path, so they get the same ad removal and
     * consume handling as new ones.
     */
    public void restore(){
        if (canPurchase()) {
            mHelper.queryPurchases();
        } else {
            showUnSupportMessageDialog();
        }
    }

    public void restoreTransaction() {
        restore();
    }

    /**
     * With auto type None and no per-SKU info, the re-query consumes owned non-subscription
     * purchases without removing ads again, and test mode shows a toast for each success.
     */
    public void testClearNoAd(){
        DGAdUtils.toast("测试接口 => 清理去广告&非消费类型...");

        mTestMode = true;
        mPurchaseInfo = null;
        mNonConsumedSkus = null;
        mAutoNoAdType = DDIapType.None;
        mNoAd = 0;

        SharedPreferences.Editor shared_editor = Utils.getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        shared_editor.putBoolean(KEY_NOAD, false);
        shared_editor.apply();

        if(mHelper != null) {
            mHelper.queryPurchases();
        }
    }
}
