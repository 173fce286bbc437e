// Stand-in for Google Mobile Ads (not served here): a banner view that shows one plain solid
// placeholder of its ad size. A click on a loaded banner opens the ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View implements AdRequest.Ad {
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private boolean mLoaded;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x42, 0x85, 0xF4));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLoaded && mAdListener != null) {
                    mAdListener.onAdClicked();
                    mAdListener.onAdOpened();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Without an ad unit id this load reports onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST) later,
     * and it never checks the ad size, whereas the real AdView throws IllegalStateException at
     * loadAd when either is unset.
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

    public void destroy() {
        mLoaded = false;
        mAdListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(mAdSize.getWidth() * density), Math.round(mAdSize.getHeight() * density));
    }
}
