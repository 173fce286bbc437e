/*
 * Adapts the Google Mobile Ads interstitial to DGAdInterstitialCustomEvent. loadInterstitial
 * checks for a unit id, initializes MobileAds once through the shared SDKInitialState flag, then
 * builds a fresh InterstitialAd whose AdListener relays loaded, failed, opened, clicked,
 * left-application and closed events to the mediation listener. showInterstitial displays only
 * when isReady reports a loaded ad; otherwise it reports a dismissal so the caller still gets a
 * closing event. onInvalidate drops the listener and the ad so that later SDK callbacks reach no
 * one.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Map;

public class GooglePlayServicesInterstitial extends DGAdInterstitialCustomEvent {

    public static final String APP_ID_KEY = "platform_app_id";
    public static final String UNIT_ID_KEY = "platform_id";

    private String mUnitId = null;
    private InterstitialAd mInterstitial = null;

    /**
     * Ensures that the extras map has the required values.
     *
     * @param serverExtras The map to validate.
     * @return boolean True if the map is valid.
     */
    private boolean extrasAreValid(final Map<String, Object> serverExtras) {
        // Only the unit id key is required, since interstitials take no size extras.
        return serverExtras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(Map<String, Object> localExtras){
        // Prefers the unit id from the last load, then the extras value, and returns null when
        // neither has one.
        if(mUnitId!=null && !mUnitId.isEmpty()){
            return mUnitId;
        }
        if(localExtras.containsKey(UNIT_ID_KEY)){
            return (String) localExtras.get(UNIT_ID_KEY);
        }
        return null;
    }

    @Override
    public void loadInterstitial(final Context context, DGAdInterstitialCustomEventListener adInterstitialCustomEventListener, final Map<String, Object> localExtras) {
        // Stored first so that the configuration failure branch below can report through
        // getAdListener.
        setAdListener(adInterstitialCustomEventListener);

        if(context==null || !extrasAreValid(localExtras)){
            if(context==null) {
                DGAdLog.e("GooglePlayServicesInterstitial context is null!");
            }
            if(!extrasAreValid(localExtras)) {
                DGAdLog.e("GooglePlayServicesInterstitial extras invalid:%s", localExtras.toString());
            }
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String) localExtras.get(UNIT_ID_KEY);

        // The same process-wide guard the banner and rewarded adapters use: whichever adapter
        // reaches it first initializes the SDK, passing the app id only when one is present.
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

        // Unhooking the old listener before replacing the ad keeps its late callbacks from
        // reaching this event's listener.
        if (mInterstitial != null) {
            mInterstitial.setAdListener(null);
            mInterstitial = null;
        }
        mInterstitial = new InterstitialAd(context);
        mInterstitial.setAdUnitId(mUnitId);
        DGAdLog.d("GooglePlayServicesInterstitial unitId=%s", mInterstitial.getAdUnitId());
        mInterstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                DGAdLog.d("GooglePlayServicesInterstitial onAdLoaded");
                // Every relay checks getAdListener because onInvalidate may already have set it to
                // null.
                if(getAdListener()!=null) {
                    getAdListener().onInterstitialLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                DGAdLog.d("GooglePlayServicesInterstitial onAdFailedToLoad");
                if(getAdListener()!=null) {
                    getAdListener().onInterstitialFailed(ConvertError.fromAdmob(errorCode));
                }
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                super.onAdOpened();
                DGAdLog.d("GooglePlayServicesInterstitial onAdOpened");
                if(getAdListener()!=null){
                    // The SDK's opened event is reported as the interstitial being shown.
                    getAdListener().onInterstitialShown();
                }
            }

            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                super.onAdClicked();
                DGAdLog.d("GooglePlayServicesInterstitial onAdClicked");
                if(getAdListener()!=null) {
                    getAdListener().onInterstitialClicked();
                }
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                super.onAdLeftApplication();
                DGAdLog.d("GooglePlayServicesInterstitial onAdLeftApplication");
                if(getAdListener()!=null) {
                    getAdListener().onLeaveApplication();
                }
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the interstitial ad is closed.
                super.onAdClosed();
                DGAdLog.d("GooglePlayServicesInterstitial onAdClosed");
                if(getAdListener()!=null) {
                    getAdListener().onInterstitialDismissed();
                }
            }

            @Override
            public void onAdImpression(){
                // Impressions are only logged, not forwarded to the mediation listener.
                super.onAdImpression();
                DGAdLog.d("GooglePlayServicesInterstitial onAdImpression");
            }
        });

        try {
            final AdRequest.Builder builder = new AdRequest.Builder();
            mInterstitial.loadAd(builder.build());
        }
        catch (NoClassDefFoundError e){
            // A missing Ads class at runtime surfaces as NoClassDefFoundError and is reported as
            // NETWORK_NO_FILL.
            getAdListener().onInterstitialFailed(DGAdErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public boolean isReady(){
        // False before the first load, after onInvalidate, and while a load is still pending.
        return mInterstitial != null && mInterstitial.isLoaded();
    }

    @Override
    public void showInterstitial() {
        if(isReady()) {
            mInterstitial.show();
        }
        else {
            // Logs which of the two not-ready cases applies before the dismissal is reported.
            if (mInterstitial == null) {
                DGAdLog.e("mInterstitial is null!");
            } else {
                DGAdLog.e("mInterstitial is not Ready!");
            }
            if (getAdListener() != null) {
                // A show request that cannot display is reported as a dismissal rather than a
                // failure, so the caller's flow ends the same way as after a normal close.
                getAdListener().onInterstitialDismissed();
            }
        }
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);
        if(mInterstitial!=null) {
            mInterstitial.setAdListener(null);
            mInterstitial = null;
        }

    }
}
