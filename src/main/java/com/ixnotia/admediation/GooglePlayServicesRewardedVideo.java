/*
 * Adapts the Google Mobile Ads RewardedAd to DGAdRewardedVideoCustomEvent in two phases.
 * loadRewardedVideo keeps the context, checks for a unit id, initializes MobileAds once through
 * the shared SDKInitialState flag, and loads a new RewardedAd whose load callback reports success
 * or a translated error. show, which works only after isReady is true, attaches a separate
 * RewardedAdCallback that relays opened, closed, reward and display-failure events, falling back
 * to the global listener when this event's own listener has been cleared. onInvalidate drops the
 * context, the listener and the ad.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

/**
 * Admob的custom event向けMediation对应类
 * Rewarded video interface
 */
public class GooglePlayServicesRewardedVideo extends DGAdRewardedVideoCustomEvent {

    public static final String APP_ID_KEY = "platform_app_id";
    public static final String UNIT_ID_KEY = "platform_id";

    // cast to Activity when the ad is shown
    private Context mContext = null;
    /**
     * Set from the extras on load; onInvalidate leaves it in place, so sdkPlacementId keeps
     * returning it.
     */
    private String mUnitId = null;

    /**
     * Replaced on each load and read by isReady and show; a null value means nothing can be shown.
     */
    private RewardedAd mRewardedAd = null;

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

    /**
     * Ensures that the extras map has the required values.
     *
     * @param serverExtras The map to validate.
     * @return boolean True if the map is valid.
     */
    private boolean extrasAreValid(Map<String, Object> serverExtras) {
        return serverExtras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public void loadRewardedVideo(final Context context, final DGAdRewardedVideoCustomEventListener adRewardedVideoCustomEventListener, Map<String, Object> localExtras) {
        // Stored before validation, even when null; because show casts it to Activity, loading
        // with a non-Activity context makes a later show throw ClassCastException.
        mContext = context;
        setAdListener(adRewardedVideoCustomEventListener);

        //callback event必ず出す
        if (context==null || !extrasAreValid(localExtras)) {
            if(context==null) {
                DGAdLog.e("GooglePlayServicesRewardedVideo context is null!");
            }
            if(!extrasAreValid(localExtras)) {
                DGAdLog.e("GooglePlayServicesRewardedVideo extras invalid:%s", localExtras.toString());
            }
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mUnitId = (String) localExtras.get(UNIT_ID_KEY);

        // getAndSet(true) returns the previous flag, so only the first adapter of any format
        // initializes MobileAds, with the app id only when one is present.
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

        DGAdLog.d("GooglePlayServicesRewardedVideo loadAd:%s", mUnitId);
        // A new RewardedAd is created on every load, and any previous one is simply replaced.
        mRewardedAd = new RewardedAd(context, mUnitId);
        RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                // Ad successfully loaded.
                if(getAdListener()!=null) {
                    // Load outcomes go only to this event's listener; unlike the show callbacks
                    // there is no global fallback, and a cleared listener is only logged.
                    getAdListener().onRewardedVideoLoadSuccess();
                }
                else{
                    DGAdLog.e("GooglePlayServicesRewardedVideo onRewardedAdLoaded: getAdListener is null!");
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                // Ad failed to load.
                if(getAdListener()!=null) {
                    getAdListener().onRewardedVideoLoadFailure(ConvertError.fromAdmob(errorCode));
                } else {
                    DGAdLog.e("GooglePlayServicesRewardedVideo onRewardedAdFailedToLoad: getAdListener is null!");
                }
            }
        };
        AdRequest.Builder builder = new AdRequest.Builder();
        mRewardedAd.loadAd(builder.build(), loadCallback);
    }

    @Override
    public boolean isReady (){
        return mRewardedAd != null && mRewardedAd.isLoaded();
    }

    @Override
    public void show() {
        if (isReady()) {
            DGAdLog.d("GooglePlayServicesRewardedVideo show():%s", mUnitId);
            // The display callback is created per show, so each event is relayed to whichever
            // listener exists at the moment it fires.
            RewardedAdCallback rewardedCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdOpened() {
                    DGAdLog.d("GooglePlayServicesRewardedVideo onRewardedAdOpened:%s", mUnitId);
                    // Ad opened.
                    if(getAdListener()!=null) {
                        // After onInvalidate clears this listener, opened, closed, reward and
                        // failure events go to getGlobalAdListener instead; when both are null the
                        // event is dropped.
                        getAdListener().onRewardedVideoStarted();
                    }
                    else if(getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoStarted();
                    }
                }

                @Override
                public void onRewardedAdClosed() {
                    DGAdLog.d("GooglePlayServicesRewardedVideo onRewardedAdClosed:%s", mUnitId);
                    // Ad closed; fall back to the global listener when this event has none.
                    if(getAdListener()!=null) {
                        getAdListener().onRewardedVideoClosed();
                    }
                    else if(getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoClosed();
                    }
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // User earned reward.
                    if(getAdListener()!=null) {
                        // An earned reward is reported as completion, and the amount and type in
                        // the RewardItem are not passed on.
                        getAdListener().onRewardedVideoCompleted();
                    }
                    else if(getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoCompleted();
                    }
                }

                @Override
                public void onRewardedAdFailedToShow(int errorCode) {
                    // Ad failed to display.
                    if(getAdListener()!=null) {
                        getAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(errorCode));
                    }
                    else if(getGlobalAdListener()!=null){
                        getGlobalAdListener().onRewardedVideoPlaybackError(ConvertError.fromAdmob(errorCode));
                    }
                }
            };
            // mContext still holds the context from loadRewardedVideo here, because isReady is
            // true only while mRewardedAd, which onInvalidate clears together with mContext, is
            // set.
            mRewardedAd.show((Activity) mContext, rewardedCallback);
        }
        else {
            if (mRewardedAd == null) {
                DGAdLog.e("mRewardedVideo is null!");
            } else {
                DGAdLog.e("mRewardedVideo is not Ready!");
            }
            if (getAdListener() != null) {
                // A show request that cannot display is reported as a VIDEO_NOT_AVAILABLE playback
                // error, and only to this event's own listener.
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        mContext = null;
        setAdListener(null);
        if (mRewardedAd != null) {
            mRewardedAd = null;
        }
    }
}
