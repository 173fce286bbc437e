/*
 * Connects a Vungle interstitial placement to the interstitial custom event through the shared
 * VungleRouter singleton. loadInterstitial checks the context, then validates and stores the app
 * and placement IDs, initializes Vungle through the router when needed, and asks the router to
 * load the placement with this object as its listener. The router callbacks here turn into loaded,
 * failed, shown, clicked and dismissed events. showInterstitial plays only when the router reports
 * the placement playable. onInvalidate detaches this object from the router and clears
 * mPlacementId, so sdkPlacementId then falls back to the extras.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.vungle.warren.AdConfig;

import java.util.Map;

public class VungleInterstitial extends DGAdInterstitialCustomEvent implements VungleRouterListener {
    public static final String APP_ID_KEY = "platform_app_id";
    public static final String PLACEMENT_ID_KEY = "platform_placement_id";

    private String mAppId;
    private String mPlacementId;

    /**
     * Both keys are always checked, so every problem is logged, and any value found is stored even
     * when the result is false. Example: an empty app ID with placement "abc" returns false but
     * leaves mPlacementId set to "abc".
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
    public String sdkPlacementId(Map<String, Object> extras) {
        // A non-empty stored ID is preferred; an empty or cleared one falls back to the extras,
        // and null is returned when the key is absent.
        if (mPlacementId != null && !mPlacementId.isEmpty())
            return mPlacementId;

        if (extras.containsKey(PLACEMENT_ID_KEY))
            return (String) extras.get(PLACEMENT_ID_KEY);

        return null;
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener, Map<String, Object> extras) {
        setAdListener(listener);

        if (context == null) {
            if (getAdListener() != null) {
                getAdListener().onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
            }

            return;
        }

        if (!validateIdsInServerExtras(extras)) {
            if (getAdListener() != null) {
                getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }

            return;
        }

        // Initialization happens only once, so an app ID from a later load is not used once Vungle
        // is initialized.
        if (!VungleRouter.getInstance().isVungleInitialized()) {
            VungleRouter.getInstance().initVungle(context, mAppId);
        }

        // The router is given this object as the listener for mPlacementId, which is why
        // onInvalidate removes it by the same ID.
        VungleRouter.getInstance().loadAdForPlacement(mPlacementId, this);
    }

    @Override
    public void showInterstitial() {
        if (VungleRouter.getInstance().isAdPlayableForPlacement(mPlacementId)) {
            AdConfig adConfig = new AdConfig();
            VungleRouter.getInstance().playAdForPlacement(mPlacementId, adConfig);
        } else {
            DGAdLog.d("SDK tried to show a Vungle interstitial ad before it finished loading. Please try again.");

            if (getAdListener() != null) {
                getAdListener().onInterstitialDismissed();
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


    @Override
    public void onAdLoad(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialLoaded();
        }
    }

    @Override
    public void onAdLoadError(String placementId, Throwable throwable) {
        if (getAdListener() != null) {
            // Every load error maps to NETWORK_NO_FILL; the Throwable is not inspected.
            getAdListener().onInterstitialFailed(DGAdErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdPlayStart(String placementId) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialShown();
        }
    }

    @Override
    public void onAdPlayEnd(String placementId, boolean completed, boolean isCTAClicked) {
        if (getAdListener() != null) {
            // A click is reported before the dismissal, so the listener sees clicked, then
            // dismissed.
            if (isCTAClicked)
                getAdListener().onInterstitialClicked();

            getAdListener().onInterstitialDismissed();
        }
    }

    @Override
    public void onAdPlayError(String placementId, Throwable throwable) {
        if (getAdListener() != null) {
            getAdListener().onInterstitialDismissed();
        }
    }
}
