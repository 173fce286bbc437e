/*
 * Connects a Vungle rewarded-video placement to the rewarded-video custom event through the shared
 * VungleRouter singleton. loadRewardedVideo rejects a null context or invalid IDs through the
 * listener it was given, and only then stores that listener, initializes Vungle if needed, and
 * registers this object with the router for the placement. isReady and show ask the router whether
 * the placement is playable. Router callbacks become load, start, click, completion, close and
 * error events, sent to the per-load listener, or to the global listener when none is set for
 * playback events. onInvalidate detaches from the router and clears the placement ID.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.vungle.warren.AdConfig;

import java.util.Map;

public class VungleRewardedVideo extends DGAdRewardedVideoCustomEvent implements VungleRouterListener {
    public static final String APP_ID_KEY = "platform_app_id";
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";

    private String mAppId;
    private String mPlacementId;

    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        // A non-empty stored ID wins; otherwise the ID is read from the extras, and null is
        // returned when the key is absent.
        if (mPlacementId != null && !mPlacementId.isEmpty())
            return mPlacementId;

        if (extras.containsKey(PLACEMENT_ID_KEY))
            return (String) extras.get(PLACEMENT_ID_KEY);

        return null;
    }

    @Override
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener listener, Map<String, Object> extras) {

        // Failures before validation go straight to the listener argument, because setAdListener
        // has not been called yet; any earlier listener stays in place.
        if (context == null) {
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
            }
            return;
        }

        if (!validateIdsInServerExtras(extras)) {
            if (listener != null) {
                listener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        setAdListener(listener);

        // Initialization runs only once, so a later load with a different app ID still uses the
        // first initialization.
        if (!VungleRouter.getInstance().isVungleInitialized()) {
            VungleRouter.getInstance().initVungle(context, mAppId);
        }

        VungleRouter.getInstance().loadAdForPlacement(mPlacementId, this);
    }

    @Override
    public boolean isReady() {
        // With no placement ID, meaning not loaded yet or already invalidated, the video is never
        // ready.
        if (mPlacementId != null) {
            return VungleRouter.getInstance().isAdPlayableForPlacement(mPlacementId);
        }
        return false;
    }

    @Override
    public void show() {
        if (isReady()) {
            AdConfig adConfig = new AdConfig();
            VungleRouter.getInstance().playAdForPlacement(mPlacementId, adConfig);
        } else {
            DGAdLog.e("mRewardedVideo is not Ready!");

            // Only one listener hears about the failed show: the per-load one when present, else
            // the global one.
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            } else if (getGlobalAdListener() != null) {
                getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);

        if (mPlacementId != null) {
            VungleRouter.getInstance().removeRouterListener(mPlacementId);
            mPlacementId = null;
        }
    }

    /**
     * Both keys are always checked, so all problems are logged, and a present value is stored even
     * when the result is false; loadRewardedVideo stops on false before any router call.
     */
    private boolean validateIdsInServerExtras(final Map<String, Object> serverExtras) {
        boolean isAllDataValid = true;

        if (serverExtras.containsKey(APP_ID_KEY)) {
            mAppId = (String) serverExtras.get(APP_ID_KEY);
            if (mAppId.isEmpty()) {
                DGAdLog.w("App ID is empty.");
                isAllDataValid = false;
            }
        } else {
            DGAdLog.w("AppID is not in serverExtras.");
            isAllDataValid = false;
        }

        if (serverExtras.containsKey(PLACEMENT_ID_KEY)) {
            mPlacementId = (String) serverExtras.get(PLACEMENT_ID_KEY);
            if (mPlacementId.isEmpty()) {
                DGAdLog.w("Placement ID for this Ad Unit is empty.");
                isAllDataValid = false;
            }
        } else {
            DGAdLog.w("Placement ID for this Ad Unit is not in serverExtras.");
            isAllDataValid = false;
        }

        return isAllDataValid;
    }

    @Override
    public void onAdLoad(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onAdLoadError(String placementId, Throwable throwable) {
        if (getAdListener() != null) {
            // Every load error becomes NETWORK_NO_FILL, whatever the Throwable is.
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdPlayStart(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoStarted();
        }
    }

    @Override
    public void onAdPlayEnd(String placementId, boolean completed, boolean isCTAClicked) {
        // The order is fixed as clicked, then completed, then closed. Example: completed=false
        // with isCTAClicked=true gives clicked and closed but no completion, so no reward is
        // signalled.
        if (getAdListener() != null) {
            if (isCTAClicked)
                getAdListener().onRewardedVideoClicked();

            if (completed)
                getAdListener().onRewardedVideoCompleted();

            getAdListener().onRewardedVideoClosed();
        } else if (getGlobalAdListener() != null) {
            if (isCTAClicked)
                getGlobalAdListener().onRewardedVideoClicked();

            if (completed)
                getGlobalAdListener().onRewardedVideoCompleted();

            getGlobalAdListener().onRewardedVideoClosed();
        }
    }

    @Override
    public void onAdPlayError(String placementId, Throwable throwable) {
        // Every play error maps to VIDEO_PLAYBACK_ERROR, with the same per-load-then-global
        // listener choice as the other playback events.
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }
}
