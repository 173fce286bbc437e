/*
 * Loads and shows a Tapjoy placement as an interstitial for the mediation layer, acting as the
 * placement listener itself. loadInterstitial validates the server parameters and connects the SDK
 * if it is not connected yet, using an SDK key from the parameters or from manifest meta-data. In
 * both cases it then creates the placement and requests content. The SDK's placement callbacks are
 * converted into the stored ad listener's loaded, failed, shown and dismissed events, and
 * onInvalidate detaches that listener.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Map;

public class TapjoyInterstitial extends DGAdInterstitialCustomEvent implements TJPlacementListener {
    private TJPlacement mPlacement = null;
    private Context mContext = null;
    /**
     * Keys read from serverParameter; all three values are expected to be strings.
     */
    public static final String DEBUG_ENABLED = "debugEnabled";
    public static final String SDK_KEY = "platform_sdk_key";
    public static final String PLACEMENT_NAME = "platform_placement_id";

    /**
     * Only the placement name is required, because a missing SDK key can still be supplied from
     * meta-data.
     */
    private boolean extrasAreValid(Map<String, Object> serverParameter) {
        return serverParameter.containsKey(PLACEMENT_NAME);
    }


    /**
     * Prefers the name of the created placement; before that it falls back to the placement name
     * in misc, and returns null when that key is absent too.
     */
    @Override
    public String sdkPlacementId(Map<String, Object> misc) {
        return mPlacement != null ? mPlacement.getName()
                : (misc.containsKey(PLACEMENT_NAME) ? (String) misc.get(PLACEMENT_NAME) : null);
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener, Map<String, Object> serverParameter) {
        mContext = context;

        // The listener is stored before any checks so that every failure path below can report
        // through getAdListener.
        setAdListener(listener);
        if (context != null && extrasAreValid(serverParameter)) {
            final String placementId = (String) serverParameter.get(PLACEMENT_NAME);
            if (!Tapjoy.isConnected()) {
                if (serverParameter.containsKey(DEBUG_ENABLED)) {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // string, or null, disables debug.
                    Tapjoy.setDebugEnabled(Boolean.valueOf((String) serverParameter.get(DEBUG_ENABLED)));
                }

                String sdkKey = (String) serverParameter.get(SDK_KEY);
                if (TextUtils.isEmpty(sdkKey)) {
                    sdkKey = DGAdUtils.getMetaData(context, "Tapjoy_SDKKey_ID");
                }
                // With no SDK key from either source, the load fails with INTERNAL_ERROR and no
                // connection is attempted.
                if (TextUtils.isEmpty(sdkKey)) {
                    DGAdLog.e("Tapjoy is not isConnected. You must call Tapjoy.connect()!");
                    if (getAdListener() != null) {
                        getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
                    }
                    return;
                }

                DGAdLog.d("Connecting to Tapjoy via settings...");
                // Connecting is asynchronous, so the placement is created only in
                // onConnectSuccess; a failed connection reports INTERNAL_ERROR.
                Tapjoy.connect(context, sdkKey, null, new TJConnectListener() {
                    @Override
                    public void onConnectSuccess() {
                        DGAdLog.d("Tapjoy connected successfully");
                        createPlacement(placementId);
                    }

                    @Override
                    public void onConnectFailure() {
                        DGAdLog.d("Tapjoy connect failed");
                        if (getAdListener() != null) {
                            getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
                        }
                    }
                });
            } else {
                createPlacement(placementId);
            }
        } else {
            // Both problems are checked independently, so both can be logged, but the listener
            // receives one ADAPTER_CONFIGURATION_ERROR.
            if (context == null) {
                DGAdLog.e("TapjoyInterstitial context is null!");
            }
            if (!extrasAreValid(serverParameter)) {
                DGAdLog.e("TapjoyInterstitial extras invalid:%s", serverParameter.toString());
            }
            if (getAdListener() != null) {
                getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
        }
    }

    /**
     * Registers this object as the placement listener, so the request's outcome arrives through
     * onRequestSuccess, onRequestFailure and onContentReady.
     */
    private void createPlacement(String placementName) {
        DGAdLog.d("TapjoyInterstitial placementName=%s", placementName);
        mPlacement = Tapjoy.getPlacement(placementName, this);
        mPlacement.requestContent();
    }

    /**
     * When there is no placement or its content is not ready, the listener is told the ad was
     * dismissed instead of being shown.
     */
    @Override
    public void showInterstitial() {
        if (mPlacement != null && mPlacement.isContentReady()) {
            mPlacement.showContent();
        } else {
            if (mPlacement == null) {
                DGAdLog.e("mPlacement is null!");
            } else {
                DGAdLog.e("mPlacement is not Ready!");
            }

            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    /**
     * With the listener cleared, every later SDK callback is skipped by the null checks.
     */
    @Override
    public void onInvalidate() {
        setAdListener(null);
    }

    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // A successful request with no content available is reported as no fill. When content is
        // available, the load is reported later from onContentReady.
        if (getAdListener() != null && !tjPlacement.isContentAvailable()) {
            getAdListener().onInterstitialFailed(DGAdErrorCode.NO_FILL);
        }
    }

    /**
     * Every request error is reported as NO_CONNECTION, whatever the TJError contains.
     */
    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialFailed(DGAdErrorCode.NO_CONNECTION);
        }
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    /**
     * Purchase and reward requests from the placement are accepted without any action.
     */
    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String productId) {

    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String itemId, int quantity) {

    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }
}
