/*
 * Turns the callbacks of the banner, interstitial and rewarded-video listeners into short strings
 * and passes them to one Consumer, with heard() putting the log's prefix in front; AdAdaptersTest
 * passes mEvents::add as that sink and compares the list. A banner's loaded event also keeps its
 * view in loadedView, so a test can click it.
 */
package com.ixnotia.admediation;

import android.view.View;

import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.function.Consumer;

/**
 * The mediation core's listener for the tests and the example: hands each callback of the three
 * listeners, under its prefix, to the sink. A loaded banner is told by its size in dp.
 */
public class AdEventLog implements DGAdBannerCustomEvent.DGAdBannerCustomEventListener,
        DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener,
        DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener {
    private final String mPrefix;
    private final Consumer<String> mSink;
    /**
     * Public so a test can click the last loaded banner; each onBannerLoaded overwrites it.
     */
    public View loadedView;

    public AdEventLog(String prefix, Consumer<String> sink) {
        mPrefix = prefix;
        mSink = sink;
    }

    private void heard(String event) {
        // The prefix is joined with no separator, so it carries its own space: prefix "r " gives
        // "r loadSuccess".
        mSink.accept(mPrefix + event);
    }

    @Override public void onBannerLoaded(View view) {
        loadedView = view;
        // Measured with no size limit, the view reports the size it wants; it need not be attached
        // to a window first.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        float density = view.getResources().getDisplayMetrics().density;
        // Pixels are divided by the screen density and rounded to dp: at density 2, a 640x100 px
        // view gives "bannerLoaded 320x50".
        heard("bannerLoaded " + Math.round(view.getMeasuredWidth() / density) + "x"
                + Math.round(view.getMeasuredHeight() / density));
    }
    @Override public void onBannerFailed(DGAdErrorCode errorCode) { heard("bannerFailed " + errorCode); }
    @Override public void onBannerClicked() { heard("bannerClicked"); }
    @Override public void onInterstitialLoaded() { heard("interstitialLoaded"); }
    @Override public void onInterstitialFailed(DGAdErrorCode errorCode) { heard("interstitialFailed " + errorCode); }
    @Override public void onInterstitialShown() { heard("interstitialShown"); }
    @Override public void onInterstitialClicked() { heard("interstitialClicked"); }
    @Override public void onLeaveApplication() { heard("leaveApplication"); }
    @Override public void onInterstitialDismissed() { heard("interstitialDismissed"); }
    @Override public void onInterstitialExpired() { heard("interstitialExpired"); }
    @Override public void onRewardedVideoLoadSuccess() { heard("loadSuccess"); }
    @Override public void onRewardedVideoLoadFailure(DGAdErrorCode errorCode) { heard("loadFailure " + errorCode); }
    @Override public void onRewardedVideoStarted() { heard("started"); }
    @Override public void onRewardedVideoClicked() { heard("clicked"); }
    @Override public void onRewardedVideoCompleted() { heard("completed"); }
    @Override public void onRewardedVideoClosed() { heard("closed"); }
    @Override public void onRewardedVideoPlaybackError(DGAdErrorCode errorCode) { heard("playbackError " + errorCode); }
    @Override public void onRewardedVideoExpired() { heard("expired"); }
}
