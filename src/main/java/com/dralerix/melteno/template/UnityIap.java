/*
 * Exposes static billing entry points that forward to the DDIap singleton and send the outcomes
 * back through UnityMessenger. onCreate must run first: it sets mInited and registers the result
 * callback. Until then, queries answer false or "[]", and actions either do nothing or report a
 * failure. Actions are posted to the handler from Utils, so their init check and their DDIap call
 * run on that handler's thread rather than the caller's. purchase and subscription open a waiting
 * dialog that the callback's finished and failed branches close.
 */
package com.dralerix.melteno.template;

import com.android.billingclient.api.Purchase;
import com.engin.UnityMessenger;
import com.glcindy.android.wordcd.R;
import com.melteno.billing.DDIap;
import com.melteno.billing.DDIapCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityIap {
    /**
     * Set only in onCreate and never cleared. Every entry point checks it before touching DDIap.
     */
    private boolean mInited = false;
    /**
     * Set by the first subscriptions callback, even one that carries no purchases.
     */
    private boolean mSubsInited = false;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that happen once.
     */
    private static class SingletonUnityIap {
        private static final UnityIap INSTANCE = new UnityIap();
    }

    private UnityIap() {
    }

    public static final UnityIap getInstance() {
        return SingletonUnityIap.INSTANCE;
    }

    public static boolean isIAPNoAD() {
        if( !UnityIap.getInstance().mInited ) {
            return false;
        }

        return DDIap.getInstance().isNoAD();
    }

    public static boolean isIAPSupported() {
        if( !UnityIap.getInstance().mInited ) {
            return false;
        }

        return DDIap.getInstance().isBillingSupported();
    }

    /**
     * True only after onCreate has run and DDIap has delivered its subscription list at least
     * once.
     */
    public static boolean isSubscriptionInited() {
        if( !UnityIap.getInstance().mInited ) {
            return false;
        }

        return getInstance().mSubsInited;
    }

    /**
     * Builds one array string from each subscription's original JSON. An entry whose JSON fails to
     * parse is dropped, so two purchases with one bad entry give a one-element array. A null or
     * empty result gives "[]".
     */
    public static String getSubscriptions() {
        if( !getInstance().mInited ) {
            return "[]";
        }

        final Purchase[] subs = DDIap.getInstance().getSubscriptions();
        if( subs != null && subs.length > 0 ) {
            JSONArray array = new JSONArray();
            for( int i = 0; i < subs.length; i++ ) {
                Purchase p = subs[i];
                try {
                    JSONObject item = new JSONObject(p.getOriginalJson());

                    array.put(item);
                } catch(JSONException e) {
                }
            }

            return array.toString();
        }

        return "[]";
    }

    /**
     * Before onCreate, the failure goes to Unity at once with the same SKU, so the caller still
     * gets an answer. Otherwise the result arrives later through the callback registered in
     * onCreate.
     */
    public static void purchase( final String sku ) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if( !getInstance().mInited ) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }

                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().purchase(sku);
            }
        });
    }

    public static void subscription( final String sku ) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if( !getInstance().mInited ) {
                    UnityMessenger.onProductPurchaseFailed(sku);
                    return;
                }

                DDJni.showProgress(Utils.getActivity().getString(R.string.tip_waiting));
                DDIap.getInstance().subscription(sku);
            }
        });
    }

    /**
     * Sends no message when called before onCreate.
     */
    public static void restore() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if( !getInstance().mInited ) {
                    return;
                }

                DDIap.getInstance().restore();
            }
        });
    }

    /**
     * A successful check comes back through onIabValidateSucceeded in the registered callback.
     */
    public static void validate( final String signedData ) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if( !getInstance().mInited ) {
                    return;
                }

                DDIap.getInstance().validate(signedData);
            }
        });
    }
    
    public static void setNoAd( final String sku, final boolean noAd ) {
        setNoAdInfo(sku, noAd);
    }

    public static void setNoAdInfo( final String sku, final boolean noad ) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if( !getInstance().mInited ) {
                    return;
                }

                DDIap.getInstance().setNoAdInfo(sku, noad);
            }
        });
    }

    public static void setNonConsumableSku( final String sku ) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if( !getInstance().mInited ) {
                    return;
                }

                DDIap.getInstance().setNonConsumableSku(sku);
            }
        });
    }

    /**
     * mInited is set before DDIap.onCreate runs, so calls posted after this point pass their
     * check. subscriptions is handed to DDIap as given.
     */
    public void onCreate( final String key, final List<String> subscriptions ) {
        mInited = true;

        DDIap.getInstance().onCreate(key, new DDIapCallback() {
            @Override
            public void onIabPurchaseFinished(final Purchase purchase) {
                // Closes the dialog opened by purchase or subscription.
                DDJni.dismissProgress();
                // The game handler gets the SKU before Unity gets the full purchase JSON.
                PubShareService.getInstance().getGameHandler().onIabPurchaseFinished(purchase.getSku());

                UnityMessenger.onProductPurchaseSucceeded(purchase.getOriginalJson());
            }

            @Override
            public void onIabPurchaseFailed(String sku, String extra) {
                DDJni.dismissProgress();
                UnityMessenger.onProductPurchaseFailed(sku);
            }

            @Override
            public void onIabValidateSucceeded(String json) {
                UnityMessenger.onProductValidateSucceeded(json);
            }

            @Override
            public void onSubscriptions( Purchase[] subs ) {
                // Marks subscriptions ready before sending, so isSubscriptionInited turns true
                // even for an empty list. A null or empty list reaches Unity as null, whereas
                // getSubscriptions returns "[]" for the same case.
                mSubsInited = true;
                if(subs != null && subs.length > 0) {
                    JSONArray array = new JSONArray();
                    for(int i = 0; i < subs.length; i++) {
                        Purchase p = subs[i];
                        try {
                            JSONObject item = new JSONObject(p.getOriginalJson());

                            array.put(item);
                        } catch(JSONException e) {
                        }
                    }
                    UnityMessenger.onSubscriptions(array);
                } else {
                    UnityMessenger.onSubscriptions(null);
                }
            }
        }, subscriptions);
    }

    /**
     * Lifecycle calls made before onCreate are dropped rather than forwarded to DDIap.
     */
    public void onPause() {
        if( !getInstance().mInited ) {
            return;
        }

        DDIap.getInstance().onPause();
    }

    public void onResume() {
        if( !getInstance().mInited ) {
            return;
        }

        DDIap.getInstance().onResume();
    }
}
