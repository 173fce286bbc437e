/*
 * Adapts Chartboost rewarded videos to the mediation custom-event interface. loadRewardedVideo
 * checks the extras, starts Chartboost through DGChartboostUtils if needed, settles on a location
 * and registers the listener with the shared delegate before checking the cache. isReady and show
 * both depend on that location and on Chartboost's cache, and onInvalidate undoes the
 * registration.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.chartboost.sdk.Chartboost;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.Map;

public class ChartboostRewardedVideo extends DGAdRewardedVideoCustomEvent {

    public static final String APP_ID_KEY = "platform_app_id";
    public static final String APP_SIGNATURE_KEY = "platform_app_sign";
    public static final String LOCATION_KEY = "platform_ad_loc";
    public static final String LOCATION_DEFAULT = "Default";

    /**
     * Set by loadRewardedVideo and cleared by onInvalidate. While it is null, isReady returns
     * false.
     */
    private String mLocation = null;

    /**
     * Passes when Chartboost is already started, or when both credential keys are present.
     */
    public boolean extrasAreValid(Map<String, Object> extras) {
        return DGChartboostUtils.getInstance().isChartboostInited() ||
                (extras.containsKey(APP_ID_KEY) && extras.containsKey(APP_SIGNATURE_KEY));
    }

    /**
     * Order of preference: the location from the last load, then the extras value (which may
     * itself be null or empty), then "Default".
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
    public void loadRewardedVideo(Context context, DGAdRewardedVideoCustomEventListener adListener, Map<String, Object> extras) {
        setAdListener(adListener);

        if( context != null && extrasAreValid(extras) ) {
            // Chartboost is started here with the credentials. The context must be an Activity for
            // the cast to succeed.
            if( !DGChartboostUtils.getInstance().isChartboostInited() ) {
                final String appId = (String) extras.get(APP_ID_KEY);
                final String appSign = (String) extras.get(APP_SIGNATURE_KEY);

                DGChartboostUtils.getInstance().startWithAppId((Activity)context, appId, appSign);
            }

            final String location = (String) extras.get(LOCATION_KEY);
            if( TextUtils.isEmpty(location) ) {
                mLocation = LOCATION_DEFAULT;
            } else {
                mLocation = location;
            }

            // Registration comes before the cache check, so the listener is already in place when
            // caching is requested.
            DGChartboostUtils.getInstance().getDelegate().registerRewardedVideoListener(mLocation, getAdListener());

            // A cached video reports success immediately; otherwise only a cache request is made.
            if( Chartboost.hasRewardedVideo(mLocation) ) {
                getAdListener().onRewardedVideoLoadSuccess();
            } else {
                Chartboost.cacheRewardedVideo(mLocation);
            }
        } else {
            if( context == null ) {
                DGAdLog.e("ChartboostRewardedVideo context is null!");
            }

            if( !extrasAreValid(extras) ) {
                DGAdLog.e("ChartboostRewardedVideo extras invalid:%s", extras.toString());
            }

            // Any failed precondition ends here with a configuration error.
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public boolean isReady() {
        // False before any load, after onInvalidate, or while Chartboost has no cached video for
        // the location.
        return mLocation != null && Chartboost.hasRewardedVideo(mLocation);
    }

    @Override
    public void show() {
        if( isReady() ) {
            Chartboost.showRewardedVideo(mLocation);
        } else {
            // Without a video, the listener gets a playback error and then a close, so a caller
            // waiting for closure still receives one.
            if( getAdListener() != null ) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
                getAdListener().onRewardedVideoClosed();
            }

            if( mLocation == null ) {
                DGAdLog.e("mLocation is null");
            } else {
                DGAdLog.e("Chartboost has no rewardedVideo for location:%s", mLocation);
            }
        }
    }

    @Override
    public void onInvalidate() {
        if( mLocation != null ) {
            final DGAdRewardedVideoCustomEventListener listener = DGChartboostUtils.getInstance().getDelegate().getRewardedVideoListener(mLocation);
            // The identity check keeps a listener that a different event registered for the same
            // location.
            if( listener != null && listener == getAdListener() ) {
                DGChartboostUtils.getInstance().getDelegate().unregisterRewardedVideoListener(mLocation);
            }

            mLocation = null;
        }

        setAdListener(null);
    }
}
