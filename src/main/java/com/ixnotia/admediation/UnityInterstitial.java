/*
 * Adapts the Unity Ads SDK to the mediation interstitial interface. loadInterstitial registers
 * this instance with UnityRouter under its placement id and initializes the SDK if needed. It
 * fails early on a null context, a failed setup or a no-fill placement, and later SDK events
 * arrive through the router as listener callbacks. mLoaded, set only by onUnityAdsReady, decides
 * whether a later error is ignored and whether a lost placement counts as expired or as a failed
 * load. showInterstitial needs a prior load with an Activity context, and onInvalidate clears the
 * state.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Map;

public class UnityInterstitial extends DGAdInterstitialCustomEvent implements IUnityAdsExtendedListener {
    /**
     * Placement used when the server extras give no non-empty zone id.
     */
    public static final String DEFAULT_PLACEMENT = "video";
    /**
     * True once onUnityAdsReady has run for the current load; reset by each load and by
     * onInvalidate.
     */
    private boolean mLoaded = false;
    private String mPlacementId = null;
    private Context mContext = null;

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras) {
        // After a load the id chosen there is reused, so the reported id matches the registered
        // one; before that it is derived from the extras the same way load does.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        return UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener, Map<String, Object> serverExtras) {
        mLoaded = false;
        mContext = context;
        setAdListener(listener);

        if (context == null) {
            DGAdLog.e("context is null");
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Removing before adding makes this instance the only router entry for the placement,
        // replacing any earlier instance.
        mPlacementId = UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);
        UnityRouter.removeListener(mPlacementId);
        UnityRouter.addListener(mPlacementId, UnityInterstitial.this);

        // The context must be an Activity, as it is cast here for initialization and later in
        // showInterstitial.
        if (!UnityAds.isInitialized()) {
            boolean isUnityConfigured = UnityRouter.initUnityAds(serverExtras, (Activity) context);
            if (!isUnityConfigured) {
                // Unregister so no later SDK callback reaches an instance whose load already
                // failed.
                UnityRouter.removeListener(mPlacementId);
                getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
                return;
            }
        }

        UnityAds.PlacementState placementState = UnityAds.getPlacementState(mPlacementId);
        if (placementState == UnityAds.PlacementState.NO_FILL) {
            UnityRouter.removeListener(mPlacementId);
            getAdListener().onInterstitialFailed(DGAdErrorCode.NO_FILL);
            return;
        }

        // If the placement is already ready, loaded is reported now through the same callback the
        // router would invoke, which also sets mLoaded; otherwise the result arrives later from
        // the router.
        if (isReady()) {
            onUnityAdsReady(mPlacementId);
        }
    }

    @Override
    public boolean isReady() {
        return mPlacementId != null && UnityAds.isReady(mPlacementId);
    }

    @Override
    public void showInterstitial() {
        if (isReady()) {
            DGAdLog.d("UnityInterstitial showInterstitial:%s", mPlacementId);
            UnityAds.show((Activity) mContext, mPlacementId);
        } else {
            DGAdLog.d("Attempted to show Unity interstitial video before it was available.");
        }
    }

    @Override
    public void onInvalidate() {
        mLoaded = false;
        mContext = null;
        setAdListener(null);

        if (mPlacementId != null) {
            IUnityAdsExtendedListener listener = UnityRouter.getListener(mPlacementId);
            // Only remove the entry if it still points to this instance, so a newer instance
            // registered for the same placement keeps receiving callbacks.
            if (listener != null && listener == this) {
                UnityRouter.removeListener(mPlacementId);
            }
            mPlacementId = null;
        }
    }

    /*
     * IUnityAdsExtendedListener implementation
     */

    @Override
    public void onUnityAdsReady(String placementId) {
        mLoaded = true;
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
        // Unregister once the ad ends; a new load registers again.
        UnityRouter.removeListener(placementId);

        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // The router sends SDK errors to every registered listener, not only the one for this
        // placement, so once this ad has loaded they are logged and ignored.
        if (mLoaded) {
            DGAdLog.e("UnityInterstitial skip onUnityAdsError as it's loaded!");
            return;
        }

        if (getAdListener() != null) {
            getAdListener().onInterstitialFailed(UnityRouter.UnityAdsUtils.getErrorCode(error));
        }
    }

    @Override
    public void onUnityAdsClick(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialClicked();
        }
    }

    @Override
    public void onUnityAdsPlacementStateChanged(String placementId,
                                                UnityAds.PlacementState oldState,
                                                UnityAds.PlacementState newState) {
        // A loaded ad that loses its placement is reported as expired, and one still loading as a
        // no-fill failure.
        if (UnityAds.PlacementState.NO_FILL == newState ||
                UnityAds.PlacementState.DISABLED == newState ||
                UnityAds.PlacementState.NOT_AVAILABLE == newState) {
            UnityRouter.removeListener(placementId);
            if (getAdListener() != null) {
                if (mLoaded) {
                    getAdListener().onInterstitialExpired();
                } else {
                    getAdListener().onInterstitialFailed(DGAdErrorCode.NO_FILL);
                }
            }
        }
    }

}
