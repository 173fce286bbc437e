/*
 * Adapts the Unity Ads SDK to the mediation rewarded video interface along the same path as the
 * interstitial adapter. loadRewardedVideo registers this instance with UnityRouter and initializes
 * the SDK if needed. It fails early on a null context, a missing game id or a no-fill placement,
 * and later SDK events arrive through the router. mLoaded, set only in onUnityAdsReady, filters
 * broadcast errors and separates expiry from load failure. Unlike the interstitial, a failed SDK
 * setup counts as a configuration error, showing an unready ad reports a playback error, and the
 * finish state picks between completion, error and close callbacks.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Map;

public class UnityRewardedVideo extends DGAdRewardedVideoCustomEvent implements IUnityAdsExtendedListener {
    public static final String DEFAULT_PLACEMENT = "rewardedVideo";
    private boolean mLoaded = false;
    /**
     * Placement id chosen by the last load; null before a load and after onInvalidate, which
     * isReady relies on.
     */
    private String mPlacementId = null;
    private Context mContext = null;

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public String sdkPlacementId(Map<String, Object> serverExtras) {
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        return UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);
    }

    @Override
    public void loadRewardedVideo(Context context,
                                  DGAdRewardedVideoCustomEventListener listener,
                                  Map<String, Object> serverExtras) {
        mLoaded = false;
        // Kept for show, which casts it to Activity.
        mContext = context;
        setAdListener(listener);

        if (context == null) {
            DGAdLog.e("context is null");
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mPlacementId = UnityRouter.placementIdForExtras(serverExtras, DEFAULT_PLACEMENT);
        // Re-registering replaces any other instance mapped to this placement so router callbacks
        // reach this one.
        UnityRouter.removeListener(mPlacementId);
        UnityRouter.addListener(mPlacementId, UnityRewardedVideo.this);

        if (!UnityAds.isInitialized()) {
            boolean isUnityConfigured = UnityRouter.initUnityAds(serverExtras, (Activity) context);
            // A missing or empty platform_game_id in the extras ends the load here, with the
            // listener already removed.
            if (!isUnityConfigured) {
                UnityRouter.removeListener(mPlacementId);
                getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                return;
            }
        }

        UnityAds.PlacementState placementState = UnityAds.getPlacementState(mPlacementId);
        if (placementState == UnityAds.PlacementState.NO_FILL) {
            UnityRouter.removeListener(mPlacementId);
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.NO_FILL);
            return;
        }

        // An already-ready placement is reported at once via onUnityAdsReady, which sets mLoaded;
        // otherwise the router delivers readiness later.
        if (isReady()) {
            onUnityAdsReady(mPlacementId);
        }
    }

    @Override
    public boolean isReady() {
        return mPlacementId != null && UnityAds.isReady(mPlacementId);
    }

    @Override
    public void show() {
        if (isReady()) {
            UnityAds.show((Activity) mContext, mPlacementId);
        } else {
            // Showing before readiness is reported to the listener as a playback error rather than
            // only logged.
            DGAdLog.e("mRewardedVideo is not Ready!");
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        mLoaded = false;
        mContext = null;
        setAdListener(null);

        if (mPlacementId != null) {
            IUnityAdsExtendedListener listener = UnityRouter.getListener(mPlacementId);
            // Only this instance's own registration is removed; a newer one for the same placement
            // stays.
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
    public void onUnityAdsReady(final String placementId) {
        mLoaded = true;
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onUnityAdsStart(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
        }
    }

    @Override
    public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
        // Removes the entry for this instance's stored placement id, not the one passed in.
        UnityRouter.removeListener(mPlacementId);

        if (getAdListener() != null) {
            // Example: COMPLETED gives completed then closed; ERROR gives only a playback error
            // and returns; any other state gives only closed.
            if (UnityAds.FinishState.COMPLETED == finishState) {
                getAdListener().onRewardedVideoCompleted();
            } else if (UnityAds.FinishState.ERROR == finishState) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
                return;
            }

            if (getAdListener() != null)
                getAdListener().onRewardedVideoClosed();
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
        // Errors are broadcast by the router to all registered listeners, so after a successful
        // load they are ignored instead of reported as load failures.
        if (mLoaded) {
            DGAdLog.e("UnityRewardedVideo skip onUnityAdsError as it's loaded!");
            return;
        }

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadFailure(UnityRouter.UnityAdsUtils.getErrorCode(error));
        }
    }

    @Override
    public void onUnityAdsClick(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClicked();
        }
    }

    @Override
    public void onUnityAdsPlacementStateChanged(String placementId,
                                                UnityAds.PlacementState oldState,
                                                UnityAds.PlacementState newState) {
        // These states mean the placement can no longer serve; loaded ads become expired, loading
        // ones fail with NO_FILL.
        if (UnityAds.PlacementState.NO_FILL == newState ||
                UnityAds.PlacementState.DISABLED == newState ||
                UnityAds.PlacementState.NOT_AVAILABLE == newState) {
            UnityRouter.removeListener(mPlacementId);
            if (getAdListener() != null) {
                if (mLoaded) {
                    getAdListener().onRewardedVideoExpired();
                } else {
                    getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.NO_FILL);
                }
            }
        }
    }

}
