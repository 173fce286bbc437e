// Stand-in for Google Mobile Ads (not served here): a full-screen ad. Shown, it opens and then
// closes; it can be shown once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements AdRequest.Ad {
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * A missing ad unit id reports onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST) later, whereas the
     * real InterstitialAd throws IllegalStateException at loadAd.
     */
    public void loadAd(AdRequest request) {
        AdRequest.fill(mAdUnitId, this);
    }

    @Override
    public void onFilled() {
        mLoaded = true;
    }

    @Override
    public AdListener getAdListener() {
        return mAdListener;
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        mLoaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener != null) {
                    mAdListener.onAdOpened();
                    mAdListener.onAdImpression();
                    mAdListener.onAdClosed();
                }
            }
        });
    }
}
