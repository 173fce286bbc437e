/*
 * Adapts Chartboost interstitials to the mediation custom-event interface. loadInterstitial checks
 * the extras, starts Chartboost through DGChartboostUtils if it is not yet started, picks a
 * location and registers this event's listener for it on the shared delegate. A cached ad is
 * reported as loaded at once; otherwise caching is requested. showInterstitial plays the cached
 * ad, and onInvalidate clears the location and the listener.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.chartboost.sdk.Chartboost;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class ChartboostInterstitial extends DGAdInterstitialCustomEvent {

    public static final String APP_ID_KEY = "platform_app_id";
    public static final String APP_SIGNATURE_KEY = "platform_app_sign";
    public static final String LOCATION_KEY = "platform_ad_loc";
    public static final String LOCATION_DEFAULT = "Default";

    /**
     * Null before the first load and after onInvalidate. showInterstitial and onInvalidate both
     * treat null as meaning nothing was loaded.
     */
    private String mLocation = null;

    /**
     * Credentials matter only while Chartboost is not yet started, and then only the presence of
     * both keys is tested.
     */
    public boolean extrasAreValid(Map<String, Object> extras) {
        return DGChartboostUtils.getInstance().isChartboostInited() ||
                (extras.containsKey(APP_ID_KEY) && extras.containsKey(APP_SIGNATURE_KEY));
    }

    /**
     * Uses the location from the last load first, then the extras value, then "Default". Before
     * any load, extras without the key give "Default".
     */
    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if( mLocation != null && !mLocation.isEmpty() ) {
            return mLocation;
        } else if( extras.containsKey(LOCATION_KEY) ) {
            return (String) extras.get(LOCATION_KEY);
        } else {
            return LOCATION_DEFAULT;
        }
    }

    @Override
    public void loadInterstitial(Context context, DGAdInterstitialCustomEventListener adListener, Map<String, Object> extras) {
        setAdListener(adListener);

        if( context != null && extrasAreValid(extras) ) {
            // Starting Chartboost needs an Activity, because the context is cast to one here.
            if( !DGChartboostUtils.getInstance().isChartboostInited() ) {
                final String appId = (String) extras.get(APP_ID_KEY);
                final String appSign = (String) extras.get(APP_SIGNATURE_KEY);

                DGChartboostUtils.getInstance().startWithAppId((Activity)context, appId, appSign);
            }

            final String location = (String) extras.get(LOCATION_KEY);
            // A null or empty location falls back to "Default", matching sdkPlacementId.
            if( TextUtils.isEmpty(location) ) {
                mLocation = LOCATION_DEFAULT;
            } else {
                mLocation = location;
            }
            DGAdLog.d("ChartboostInterstitial Location:%s", mLocation);

            DGChartboostUtils.getInstance().getDelegate().registerInterstitialListener(mLocation, getAdListener());

            // Without a cached ad, no listener callback is made here; only a cache request is
            // sent.
            if( Chartboost.hasInterstitial(mLocation) ) {
                getAdListener().onInterstitialLoaded();
            } else {
                Chartboost.cacheInterstitial(mLocation);
            }
        } else {
            if( context == null ) {
                DGAdLog.e("ChartboostInterstitial context is null!");
            }

            if( !extrasAreValid(extras) ) {
                DGAdLog.e("ChartboostInterstitial extras invalid:%s", extras.toString());
            }

            // A null context and invalid extras both end in the same configuration error, after
            // each cause is logged.
            getAdListener().onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public void showInterstitial() {
        if( mLocation != null && Chartboost.hasInterstitial(mLocation) ) {
            Chartboost.showInterstitial(mLocation);
        } else {
            // A missing ad is reported as dismissed, so the listener still receives a closing
            // event.
            if( getAdListener() != null ) {
                getAdListener().onInterstitialDismissed();
            }

            if( mLocation == null ) {
                DGAdLog.e("mLocation is null");
            } else {
                DGAdLog.e("Chartboost has no interstitial for location:%s", mLocation);
            }
        }
    }

    @Override
    public void onInvalidate() {
        if( mLocation != null ) {
            final DGAdInterstitialCustomEventListener listener = DGChartboostUtils.getInstance().getDelegate().getInterstitialListener(mLocation);
            // Unregisters only if the delegate still holds this event's listener for the location.
            // This leaves in place a listener that another event registered for the same location.
            if( listener != null && listener == getAdListener() ) {
                DGChartboostUtils.getInstance().getDelegate().unregisterInterstitialListener(mLocation);
            }

            mLocation = null;
        }

        setAdListener(null);
    }
}
