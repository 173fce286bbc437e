package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base of the rewarded video adapters. The mediation core builds one with DGAdRewardedVideoFactory,
 * loads it with its listener and extras, shows it once ready and invalidates it when done.
 */
public abstract class DGAdRewardedVideoCustomEvent {
    /**
     * Set once by the mediation core for every rewarded video: it hears playback events that arrive
     * after an event's own listener is gone.
     */
    private static DGAdRewardedVideoCustomEventListener sGlobalAdListener;

    private DGAdRewardedVideoCustomEventListener mAdListener;

    public abstract String sdkPlacementId(Map<String, Object> serverExtras);

    public abstract void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener listener, Map<String, Object> serverExtras);

    public abstract boolean isReady();

    public abstract void show();

    public abstract void onInvalidate();

    public boolean isSingleton() {
        return false;
    }

    public void setAdListener(DGAdRewardedVideoCustomEventListener listener) {
        mAdListener = listener;
    }

    public DGAdRewardedVideoCustomEventListener getAdListener() {
        return mAdListener;
    }

    public static void setGlobalAdListener(DGAdRewardedVideoCustomEventListener listener) {
        sGlobalAdListener = listener;
    }

    public static DGAdRewardedVideoCustomEventListener getGlobalAdListener() {
        return sGlobalAdListener;
    }

    public interface DGAdRewardedVideoCustomEventListener {
        void onRewardedVideoLoadSuccess();

        void onRewardedVideoLoadFailure(DGAdErrorCode errorCode);

        void onRewardedVideoStarted();

        void onRewardedVideoClicked();

        void onRewardedVideoCompleted();

        void onRewardedVideoClosed();

        void onRewardedVideoPlaybackError(DGAdErrorCode errorCode);

        void onRewardedVideoExpired();
    }
}
