/*
 * Adapts the Google Mobile Ads banner to the mediation layer's DGAdBannerCustomEvent contract.
 * loadBanner validates the extras, picks an AdSize through calculateAdSize and initializes
 * MobileAds once per process through the shared SDKInitialState flag. It then replaces any
 * previous AdView with a new one whose AdListener forwards load, failure and open events to the
 * mediation listener. The unit id and the AdView are kept between loadBanner and onInvalidate,
 * which clears both and detaches the listener so that late SDK callbacks are dropped.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Map;

/**
 * Admob banner表示
 *
 */
public class GooglePlayServicesBanner extends DGAdBannerCustomEvent {

    public static final String APP_ID_KEY = "platform_app_id";
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Set by loadBanner from the extras and cleared by onInvalidate; sdkPlacementId prefers it
     * over the map.
     */
    private String mUnitId = null;
    private AdView mAdView = null;
    @Override
    public String sdkPlacementId(Map<String, Object> localExtras){
        // Returns the unit id from the last successful load first, then the raw extras value, and
        // null when neither has one; an empty cached id falls through to the map.
        if(mUnitId!=null && !mUnitId.isEmpty()){
            return mUnitId;
        }
        if(localExtras.containsKey(UNIT_ID_KEY)){
            return (String) localExtras.get(UNIT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadBanner(final Context context, DGAdBannerCustomEventListener adBannerCustomEventListener, Map<String, Object> localExtras) {
        // The listener is stored before validation so that the configuration failure below can
        // still be reported through getAdListener.
        setAdListener(adBannerCustomEventListener);

        if(context==null || !extrasAreValid(localExtras)){
            if(context==null) {
                DGAdLog.e("GooglePlayServicesBanner context is null!");
            }
            if(!extrasAreValid(localExtras)) {
                DGAdLog.e("GooglePlayServicesBanner extras invalid:%s", localExtras.toString());
            }
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String) localExtras.get(UNIT_ID_KEY);

        // The width and height extras are unboxed with int casts, so they must be Integer values;
        // a null result from calculateAdSize means no supported size fits the request.
        AdSize adSize = calculateAdSize(context, (int) localExtras.get("adWidth"), (int) localExtras.get("adHeight"));
        if(adSize==null){
            getAdListener().onBannerFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // getAndSet(true) returns the previous flag, so only the first adapter of any format to
        // reach this point calls MobileAds.initialize, and all later ones skip it; a missing or
        // empty app id uses the context-only overload.
        if (!SDKInitialState.isAdmobInitialized.getAndSet(true)) {
            String appId = (String) localExtras.get(APP_ID_KEY);
            if(TextUtils.isEmpty(appId)) {
                DGAdLog.d("MobileAds.initialize...");
                MobileAds.initialize(context);
            } else {
                DGAdLog.d("MobileAds.initialize with appid=%s ...", appId);
                MobileAds.initialize(context, appId);
            }

        }

        // Detaches, removes and destroys the previous AdView so that a reload does not leave its
        // callbacks wired to this event.
        cleanAdView();

        mAdView = new AdView(context);
        mAdView.setAdUnitId(mUnitId);
        DGAdLog.d("GooglePlayServicesBanner unitId=%s", mAdView.getAdUnitId());
        mAdView.setAdSize(adSize);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                DGAdLog.v("GooglePlayServicesBanner onAdLoaded");
                if(getAdListener()!=null) {
                    // Passes the mAdView field as it is when the callback fires, not a captured
                    // local.
                    getAdListener().onBannerLoaded(mAdView);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                DGAdLog.v("GooglePlayServicesBanner onAdFailedToLoad:%d", errorCode);
                if(getAdListener()!=null) {
                    getAdListener().onBannerFailed(ConvertError.fromAdmob(errorCode));
                }
            }

            @Override
            public void onAdOpened() {
                DGAdLog.v("GooglePlayServicesBanner onAdOpened");
                // An opened ad is reported to the mediation layer as a banner click, while
                // onAdClicked below only logs.
                if(getAdListener()!=null) {
                    getAdListener().onBannerClicked();
                }
            }

            @Override
            public void onAdClosed() {
                DGAdLog.v("GooglePlayServicesBanner onAdClosed");
            }

            @Override
            public void onAdLeftApplication() {
                DGAdLog.v("GooglePlayServicesBanner onAdLeftApplication");
            }

            @Override
            public void onAdClicked(){
                // Code to be executed when the user clicks on an ad.
                DGAdLog.d("GooglePlayServicesBanner onAdClicked");
            }
        });

        try {
            DGAdLog.v("GooglePlayServicesBanner loadAd");
            final AdRequest.Builder builder = new AdRequest.Builder();
            mAdView.loadAd(builder.build());
        }
        catch (NoClassDefFoundError e){
            // If the Ads classes are absent at runtime, loadAd throws NoClassDefFoundError and the
            // load is reported as NETWORK_NO_FILL instead of crashing.
            getAdListener().onBannerFailed(DGAdErrorCode.NETWORK_NO_FILL);
        }
    }

    /**
     * Ensures that the extras map has the required values.
     *
     * @param serverExtras The map to validate.
     * @return boolean True if the map is valid.
     */
    private boolean extrasAreValid(Map<String, Object> serverExtras) {
        // Only the presence of the keys is checked, not whether their values are null or of the
        // right type.
        return serverExtras.containsKey(UNIT_ID_KEY)
                && serverExtras.containsKey("adWidth")
                && serverExtras.containsKey("adHeight");
    }

    /**
     * Shared by every banner instance, so once an adaptive size is computed it is reused for all
     * later loads in the process.
     */
    private static AdSize sAdSize;
    /**
     * A request of exactly 300x250 returns MEDIUM_RECTANGLE whether adaptive banners are on or
     * not, and with adaptive on every other request gets the cached screen-width adaptive size.
     * Otherwise the first fixed size that both dimensions fit wins, in the order 320x50, 300x250,
     * 468x60, 728x90: 468x60 is too wide for the first two and yields FULL_BANNER, while 320x100
     * is too wide for the rectangle and too tall for the rest, so null is returned.
     */
    private AdSize calculateAdSize(Context context, int reqAdWidth, int reqAdHeight) {
        //レクタングルのみはそのまま返す
        if(reqAdWidth==AdSize.MEDIUM_RECTANGLE.getWidth()
                && reqAdHeight==AdSize.MEDIUM_RECTANGLE.getHeight()){
            return AdSize.MEDIUM_RECTANGLE;
        }

        if(DGAdUtils.isAdmobAdaptiveBannerOn()) {
            if (sAdSize == null) {
                sAdSize = AdSize.getCurrentOrientationBannerAdSizeWithWidth(context, DGAdDips.screenWidthAsIntDips(context));
            }
            return sAdSize;
        }else {
            if (reqAdWidth <= AdSize.BANNER.getWidth() && reqAdHeight <= AdSize.BANNER.getHeight()) {
                return AdSize.BANNER;
            } else if (reqAdWidth <= AdSize.MEDIUM_RECTANGLE.getWidth() && reqAdHeight <= AdSize.MEDIUM_RECTANGLE.getHeight()) {
                return AdSize.MEDIUM_RECTANGLE;
            } else if (reqAdWidth <= AdSize.FULL_BANNER.getWidth() && reqAdHeight <= AdSize.FULL_BANNER.getHeight()) {
                return AdSize.FULL_BANNER;
            } else if (reqAdWidth <= AdSize.LEADERBOARD.getWidth() && reqAdHeight <= AdSize.LEADERBOARD.getHeight()) {
                return AdSize.LEADERBOARD;
            } else {
                return null;
            }
        }
    }

    private void cleanAdView() {
        // Does nothing when no view exists, so it can run on the first load as well as on
        // invalidate.
        if(mAdView!=null) {
            mAdView.setAdListener(null);
            DGAdUtils.removeView(mAdView);
            mAdView.destroy();
            mAdView = null;
        }
    }
    @Override
    public void onInvalidate() {
        // Clearing the unit id makes sdkPlacementId fall back to the extras map afterwards.
        mUnitId = null;
        setAdListener(null);
        cleanAdView();
    }

    @Override
    public boolean isAutoLogImpression(){return true;}
}
