package com.ixnotia.admediation.event;

import android.content.Context;
import android.view.View;

import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

/**
 * Base of the banner adapters. The mediation core builds one with DGAdBannerFactory, loads it with
 * its listener and extras, and invalidates it when done.
 */
public abstract class DGAdBannerCustomEvent {
    private DGAdBannerCustomEventListener mAdListener;

    public abstract String sdkPlacementId(Map<String, Object> localExtras);

    public abstract void loadBanner(Context context, DGAdBannerCustomEventListener listener, Map<String, Object> localExtras);

    public abstract void onInvalidate();

    public boolean isAutoLogImpression() {
        return false;
    }

    public void setAdListener(DGAdBannerCustomEventListener listener) {
        mAdListener = listener;
    }

    public DGAdBannerCustomEventListener getAdListener() {
        return mAdListener;
    }

    public interface DGAdBannerCustomEventListener {
        void onBannerLoaded(View view);

        void onBannerFailed(DGAdErrorCode errorCode);

        void onBannerClicked();
    }
}
