/*
 * Routes Unity Ads SDK callbacks to the ad instances that requested them. The SDK is given one
 * static UnityAdsListener at initialization. Each per-placement callback goes to the listener
 * stored for that placement in a static map, while errors, which carry no placement id, go to
 * every registered listener. Adapters call addListener before initialization so ready events find
 * their entry; a callback for an unregistered placement is dropped. The helpers also read game and
 * placement ids from server extras and map SDK errors to mediation error codes.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MetaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnityRouter {
    private static final String GAME_ID_KEY = "platform_game_id";
    private static final String ZONE_ID_KEY = "platform_zone_id";
    /**
     * Single forwarding listener handed to UnityAds.initialize; every SDK event enters here.
     */
    private static final UnityRouter.UnityAdsListener sUnityAdsListener = new UnityRouter.UnityAdsListener();
    /**
     * Placement id to its current listener, at most one per placement, shared by interstitial and
     * rewarded instances.
     */
    private static Map<String, IUnityAdsExtendedListener> sUnityAdsListeners =
            new HashMap<String, IUnityAdsExtendedListener>();

    static boolean initUnityAds(Map<String, Object> serverExtras, Activity launcherActivity) {

        // Consent is recorded as true only when the user does not fall under GDPR. The metadata is
        // committed before the game id is checked, so it is written even when initialization then
        // stops.
        boolean gdprConsent = !DGAdUtils.fallUnderGDPR();
        final MetaData metaData = new MetaData(launcherActivity);
        metaData.set("gdpr.consent", Boolean.valueOf(gdprConsent));
        metaData.commit();

        String gameId = (String) serverExtras.get(GAME_ID_KEY);
        // Without a game id the SDK is not initialized, and false tells the caller to report a
        // failure.
        if (gameId == null || gameId.isEmpty()) {
            DGAdLog.e("initUnityAds platform_game_id is missing!");
            return false;
        }

        DGAdLog.d("UnityRouter initUnityAds gameId  = " + gameId);

        UnityAds.initialize(launcherActivity, gameId, sUnityAdsListener);
        return true;
    }

    static String placementIdForExtras(Map<String, Object> serverExtras, String defaultPlacement) {
        // Example: extras with platform_zone_id "rv1" give "rv1"; a missing key, a null value or
        // an empty string gives defaultPlacement.
        String zoneId = defaultPlacement;

        if (serverExtras.containsKey(ZONE_ID_KEY)) {
            zoneId = (String) serverExtras.get(ZONE_ID_KEY);
        }

        return TextUtils.isEmpty(zoneId) ? defaultPlacement : zoneId;
    }

    static void addListener(@NonNull final String placementId, @NonNull IUnityAdsExtendedListener listener) {
        // A second put for the same placement replaces the earlier listener, which then receives
        // nothing.
        sUnityAdsListeners.put(placementId, listener);
    }

    static IUnityAdsExtendedListener getListener(@NonNull final String placementId) {
        // Returns null for a null or unregistered placement.
        if (placementId != null && sUnityAdsListeners.containsKey(placementId)) {
            return sUnityAdsListeners.get(placementId);
        }
        return null;
    }

    static void removeListener(final String placementId) {
        if (placementId != null && sUnityAdsListeners.containsKey(placementId)) {
            sUnityAdsListeners.remove(placementId);
        }
    }

    private static class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsReady(final String placementId) {
            DGAdLog.d("UnityRouter onUnityAdsReady placementId  = " + placementId);
            // The entry is looked up when the event arrives, so a listener removed or replaced
            // since its load is skipped.
            IUnityAdsExtendedListener listener = sUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsReady(placementId);
            }
        }

        @Override
        public void onUnityAdsStart(final String placementId) {
            DGAdLog.d("UnityRouter onUnityAdsStart placementId  = " + placementId);
            IUnityAdsExtendedListener listener = sUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsStart(placementId);
            }
        }

        @Override
        public void onUnityAdsFinish(final String placementId, UnityAds.FinishState finishState) {
            DGAdLog.d("UnityRouter onUnityAdsFinish placementId  = " + placementId);
            IUnityAdsExtendedListener listener = sUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsFinish(placementId, finishState);
            }
        }

        @Override
        public void onUnityAdsClick(final String placementId) {
            DGAdLog.d("UnityRouter onUnityAdsClick placementId  = " + placementId);
            IUnityAdsExtendedListener listener = sUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsClick(placementId);
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String placementId,
                                                    UnityAds.PlacementState oldState,
                                                    UnityAds.PlacementState newState) {
            IUnityAdsExtendedListener listener = sUnityAdsListeners.get(placementId);
            if (listener != null) {
                listener.onUnityAdsPlacementStateChanged(placementId, oldState, newState);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            DGAdLog.d("UnityRouter onUnityAdsError message  = " + message);
            // Copy first so listeners may unregister while being notified
            ArrayList<IUnityAdsExtendedListener> collection = new ArrayList<IUnityAdsExtendedListener>();
            for (Map.Entry<String, IUnityAdsExtendedListener> entry : sUnityAdsListeners.entrySet()) {
                IUnityAdsExtendedListener listener = entry.getValue();
                collection.add(listener);
            }

            // Every registered listener gets the error, whatever its placement; the adapters
            // ignore it once their own ad has loaded.
            for (int i = 0; i < collection.size(); i++) {
                IUnityAdsExtendedListener listener = collection.get(i);
                listener.onUnityAdsError(error, message);
            }
        }
    }

    final static class UnityAdsUtils {
        static DGAdErrorCode getErrorCode(UnityAds.UnityAdsError error) {
            // Any SDK error not listed falls through to NETWORK_NO_FILL, so such failures reach
            // the listener as no fill.
            switch (error) {
                case VIDEO_PLAYER_ERROR:
                    return DGAdErrorCode.VIDEO_PLAYBACK_ERROR;
                case INVALID_ARGUMENT:
                    return DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR;
                case INTERNAL_ERROR:
                    return DGAdErrorCode.NETWORK_INVALID_STATE;
                default:
                    return DGAdErrorCode.NETWORK_NO_FILL;
            }
        }
    }
}
