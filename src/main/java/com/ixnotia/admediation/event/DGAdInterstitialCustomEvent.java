package com.ixnotia.admediation.event;

import android.content.Context;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base of the interstitial adapters. The mediation core builds one with DGAdInterstitialFactory,
 * loads it with its listener and extras, shows it once ready and invalidates it when done.
 */
public abstract class DGAdInterstitialCustomEvent {
    private DGAdInterstitialCustomEventListener mAdListener;

    public abstract String sdkPlacementId(Map<String, Object> serverExtras);

    public abstract void loadInterstitial(Context context, DGAdInterstitialCustomEventListener listener, Map<String, Object> serverExtras);

    public abstract boolean isReady();

    public abstract void showInterstitial();

    public abstract void onInvalidate();

    public boolean isSingleton() {
        return false;
    }

    public void setAdListener(DGAdInterstitialCustomEventListener listener) {
        mAdListener = listener;
    }

    public DGAdInterstitialCustomEventListener getAdListener() {
        return mAdListener;
    }

    public interface DGAdInterstitialCustomEventListener {
        void onInterstitialLoaded();

        void onInterstitialFailed(DGAdErrorCode errorCode);

        void onInterstitialShown();

        void onInterstitialClicked();

        void onLeaveApplication();

        void onInterstitialDismissed();

        void onInterstitialExpired();
    }
}
