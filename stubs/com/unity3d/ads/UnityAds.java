// Stand-in for Unity Ads 3.x (not served here): an ad service with plain fill. Once initialised
// with a game id, every placement is ready: those already asked about hear it later on the main
// thread. A show starts the placement and finishes it COMPLETED.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.LinkedHashSet;
import java.util.Set;

public class UnityAds {
    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    public enum PlacementState {
        READY,
        NOT_AVAILABLE,
        DISABLED,
        WAITING,
        NO_FILL
    }

    public enum UnityAdsError {
        INVALID_ARGUMENT,
        VIDEO_PLAYER_ERROR,
        SHOW_ERROR,
        INTERNAL_ERROR
    }

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final Set<String> sPlacements = new LinkedHashSet<>();
    private static IUnityAdsExtendedListener sListener;
    private static boolean sReady;

    /**
     * The game id is ignored: readiness comes one main-thread turn later, not from the service,
     * and only placements already asked about get onUnityAdsReady.
     */
    public static void initialize(Activity activity, String gameId, final IUnityAdsExtendedListener listener) {
        sListener = listener;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sReady = true;
                for (String placementId : sPlacements) {
                    listener.onUnityAdsReady(placementId);
                }
            }
        });
    }

    public static boolean isInitialized() {
        return sListener != null;
    }

    public static boolean isReady(String placementId) {
        return getPlacementState(placementId) == PlacementState.READY;
    }

    public static PlacementState getPlacementState(String placementId) {
        if (!isInitialized()) {
            return PlacementState.NOT_AVAILABLE;
        }
        sPlacements.add(placementId);
        return sReady ? PlacementState.READY : PlacementState.WAITING;
    }

    public static void show(Activity activity, final String placementId) {
        if (!isReady(placementId)) {
            if (sListener != null) {
                sListener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            }
            return;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                sListener.onUnityAdsStart(placementId);
                // Every show ends COMPLETED, never SKIPPED or ERROR as a real playback can.
                sListener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
