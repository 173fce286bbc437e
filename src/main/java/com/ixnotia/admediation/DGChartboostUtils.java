/*
 * Connects the Chartboost SDK to the mediation layer through one process-wide instance. start
 * reads the app id and signature from manifest meta-data and hands them to startWithAppId, which
 * configures and starts the SDK once per distinct id/signature pair. It then installs a shared
 * delegate and registers a lifecycle listener, which forward activity events to the SDK only after
 * that start. The nested delegate receives every SDK callback and passes it first to an optional
 * outer delegate. For interstitial and rewarded-video events it then notifies the listener
 * registered for the callback's location string, converting SDK error codes into DGAdErrorCode
 * values.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLifecycleManager;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.WeakHashMap;

/**
 * Stateful singleton; obtain it through getInstance, because the SDK setup and delegate it owns
 * are shared by all adapters.
 */
public class DGChartboostUtils {
    /**
     * The id and signature are assigned together in startWithAppId, so both are null until the
     * first successful start and both are non-null afterwards.
     */
    private String mAppId = null;
    private String mAppSignature = null;
    /**
     * Created lazily by getInstance and never cleared.
     */
    private static DGChartboostUtils sInstance = null;
    /**
     * Created lazily by getDelegate, so the SDK and any adapter that registers listeners all use
     * the same delegate object.
     */
    private ChartboostSingletonDelegate mDelegate = null;
    /**
     * Static, so the listener is added to DGAdLifecycleManager at most once per process, however
     * many times the SDK is restarted.
     */
    private static DGAdLifecycleManager.DGAdLifecycleListener sLifecycleListener = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized DGChartboostUtils getInstance() {
        if (sInstance == null) {
            sInstance = new DGChartboostUtils();
        }
        return sInstance;
    }

    /**
     * Not synchronized; in practice it is first reached from startWithAppId or from an adapter
     * that registers a listener.
     */
    public ChartboostSingletonDelegate getDelegate() {
        if (mDelegate == null) {
            mDelegate = new ChartboostSingletonDelegate();
        }
        return mDelegate;
    }

    /**
     * True as soon as startWithAppId has accepted a pair; the lifecycle callbacks use it to stay
     * silent until then.
     */
    public boolean isChartboostInited() {
        return (mAppId != null && mAppSignature != null);
    }

    /**
     * Returns false without touching the SDK when either meta-data value is missing or empty;
     * otherwise it returns the result of startWithAppId.
     */
    public boolean start(@NonNull Activity activity) {
        String appId = DGAdUtils.getMetaData(activity, "ChartBoost_APPID");
        String appSignature = DGAdUtils.getMetaData(activity, "ChartBoost_AppSignature");
        if (appId == null || appSignature == null || appId.isEmpty() || appSignature.isEmpty()) {
            DGAdLog.e("DGChartboostUtils start without meta-data!");
            return false;
        }
        return startWithAppId(activity, appId, appSignature);
    }

    /**
     * Returns false when the same pair is already active. For example, a second start() with
     * unchanged manifest values does nothing, while a different id or signature stores the new
     * pair and runs the whole setup again.
     */
    public boolean startWithAppId(@NonNull Activity activity, @NonNull String appId, @NonNull String appSignature) {
        // appId and appSignature are the receivers of equals, so a null stored field simply
        // compares unequal on the first call.
        if (appId.equals(mAppId) && appSignature.equals(mAppSignature)) {
            return false;
        }
        mAppId = appId;
        mAppSignature = appSignature;
        // Consent is set before startWithAppId so that the session begins with behavioral data use
        // already restricted.
        if (DGAdUtils.fallUnderGDPR()) {
            Chartboost.setPIDataUseConsent(activity, Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        }
        Chartboost.startWithAppId(activity, mAppId, mAppSignature);
        // From here every SDK callback goes to the shared delegate, which fans it out to the outer
        // delegate and the per-location listeners.
        Chartboost.setDelegate(getDelegate());
        // With this off and auto-cache off on the next line, ads are fetched only when something
        // explicitly asks for them.
        Chartboost.setShouldRequestInterstitialsInFirstSession(false);
        Chartboost.setAutoCacheAds(false);
        // The listener's onCreate is empty, so this is the only point at which the SDK receives
        // onCreate, and it only gets it for the activity passed to start.
        Chartboost.onCreate(activity);
        initLifecycleListener();
        return true;
    }

    /**
     * The null check keeps repeated starts from adding duplicate listeners. Each callback checks
     * isChartboostInited on the singleton before forwarding to the SDK.
     */
    private static void initLifecycleListener() {
        if (sLifecycleListener == null) {
            sLifecycleListener = new DGAdLifecycleManager.DGAdLifecycleListener() {
                @Override
                public void onCreate(@NonNull Activity activity) {
                }

                @Override
                public void onStart(@NonNull Activity activity) {
                    if (DGChartboostUtils.getInstance().isChartboostInited()) {
                        Chartboost.onStart(activity);
                    }
                }

                @Override
                public void onRestart(@NonNull Activity activity) {
                }

                @Override
                public void onPause(@NonNull Activity activity) {
                    if (DGChartboostUtils.getInstance().isChartboostInited()) {
                        Chartboost.onPause(activity);
                    }
                }

                @Override
                public void onResume(@NonNull Activity activity) {
                    if (DGChartboostUtils.getInstance().isChartboostInited()) {
                        Chartboost.onResume(activity);
                    }
                }

                @Override
                public void onStop(@NonNull Activity activity) {
                    if (DGChartboostUtils.getInstance().isChartboostInited()) {
                        Chartboost.onStop(activity);
                    }
                }

                @Override
                public void onDestroy(@NonNull Activity activity) {
                    if (DGChartboostUtils.getInstance().isChartboostInited()) {
                        Chartboost.onDestroy(activity);
                    }
                }

                @Override
                public boolean onBackPressed(@NonNull Activity activity) {
                    if (DGChartboostUtils.getInstance().isChartboostInited()) {
                        // Returns the SDK's answer so the caller can tell whether the back press
                        // was consumed; it returns false when the SDK has not been started.
                        return Chartboost.onBackPressed();
                    }
                    return false;
                }
            };
            // Registration happens only after startWithAppId has set the id and signature, so the
            // isChartboostInited guards pass from the first event on.
            DGAdLifecycleManager.getInstance().addListener(sLifecycleListener);
        }
    }

    /**
     * Handed to the SDK as its only delegate. Each callback logs, forwards to mDelegate when one
     * is set, and then looks up the listener for the same location. Interstitial and
     * rewarded-video listeners live in separate maps, so one location can have one of each.
     */
    public static class ChartboostSingletonDelegate extends ChartboostDelegate {
        /**
         * One listener per location key; registering again for the same location replaces the
         * earlier listener. WeakHashMap holds its keys weakly, so an entry lasts only while its
         * key string is still reachable elsewhere.
         */
        private WeakHashMap<String, DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener> mInterstitialListeners;
        private WeakHashMap<String, DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener> mRewardedVideoListeners;
        /**
         * Optional outer delegate. While it is null, the should* queries answer true and the event
         * callbacks go only to the listeners.
         */
        private ChartboostDelegate mDelegate;

        public ChartboostSingletonDelegate() {
            mInterstitialListeners = new WeakHashMap<>();
            mRewardedVideoListeners = new WeakHashMap<>();
        }

        public ChartboostDelegate getDelegate() {
            return mDelegate;
        }

        public void setDelegate(ChartboostDelegate delegate) {
            mDelegate = delegate;
        }

        public void registerInterstitialListener(@NonNull String location, @NonNull DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener) {
            // Nothing is stored unless both arguments pass DGAdAssert.checkNotNull.
            if (DGAdAssert.checkNotNull(location) && DGAdAssert.checkNotNull(listener)) {
                mInterstitialListeners.put(location, listener);
            }
        }

        public void unregisterInterstitialListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                mInterstitialListeners.remove(location);
            }
        }

        /**
         * Returns null when the location fails the null check or when no listener is registered
         * for it.
         */
        public DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener getInterstitialListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                return mInterstitialListeners.get(location);
            }
            return null;
        }

        public void registerRewardedVideoListener(@NonNull String location, @NonNull DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener) {
            if (DGAdAssert.checkNotNull(location) && DGAdAssert.checkNotNull(listener)) {
                mRewardedVideoListeners.put(location, listener);
            }
        }

        public void unregisterRewardedVideoListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                mRewardedVideoListeners.remove(location);
            }
        }

        public DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener getRewardedVideoListener(@NonNull String location) {
            if (DGAdAssert.checkNotNull(location)) {
                return mRewardedVideoListeners.get(location);
            }
            return null;
        }

        /**
         * interstitial
         */

        @Override
        public boolean shouldRequestInterstitial(String location) {
            // The outer delegate can veto requests; without one, every location is allowed to
            // request.
            if (mDelegate != null) {
                return mDelegate.shouldRequestInterstitial(location);
            }
            return true;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            if (mDelegate != null) {
                return mDelegate.shouldDisplayInterstitial(location);
            }
            return true;
        }

        @Override
        public void didCacheInterstitial(String location) {
            DGAdLog.d("didCacheInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didCacheInterstitial(location);
            }
            // An event for a location with no registered listener is only logged and forwarded.
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialLoaded();
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadInterstitial:%s:%s", location, error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToLoadInterstitial(location, error);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                // SDK impression errors are mapped to mediation codes. For example,
                // NETWORK_FAILURE becomes NO_CONNECTION and NO_AD_FOUND becomes NETWORK_NO_FILL.
                if (CBError.CBImpressionError.INTERNET_UNAVAILABLE == error || CBError.CBImpressionError.NETWORK_FAILURE == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.NO_CONNECTION);
                } else if (CBError.CBImpressionError.INTERNAL == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.INTERNAL_ERROR);
                } else if (CBError.CBImpressionError.NO_AD_FOUND == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.NETWORK_NO_FILL);
                } else if (CBError.CBImpressionError.INVALID_LOCATION == error) {
                    listener.onInterstitialFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                } else {
                    // Any other impression error is logged at error level and reported as
                    // UNSPECIFIED.
                    DGAdLog.e("didFailToLoadInterstitial:%s", error);
                    listener.onInterstitialFailed(DGAdErrorCode.UNSPECIFIED);
                }
            }
        }

        @Override
        public void didDismissInterstitial(String location) {
            DGAdLog.d("didDismissInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didDismissInterstitial(location);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialDismissed();
            }
        }

        /**
         * Only logged and forwarded; the listener learns that the ad went away from
         * didDismissInterstitial.
         */
        @Override
        public void didCloseInterstitial(String location) {
            DGAdLog.d("didCloseInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didCloseInterstitial(location);
            }
        }

        @Override
        public void didClickInterstitial(String location) {
            DGAdLog.d("didClickInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didClickInterstitial(location);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialClicked();
            }
        }

        @Override
        public void didDisplayInterstitial(String location) {
            DGAdLog.d("didDisplayInterstitial:%s", location);
            if (mDelegate != null) {
                mDelegate.didDisplayInterstitial(location);
            }
            DGAdInterstitialCustomEvent.DGAdInterstitialCustomEventListener listener = mInterstitialListeners.get(location);
            if (listener != null) {
                listener.onInterstitialShown();
            }
        }

        /**
         * Click-recording failures are not passed to the listener; they are only logged and
         * forwarded.
         */
        @Override
        public void didFailToRecordClick(String location, CBError.CBClickError error) {
            DGAdLog.d("didFailToRecordClick:%s", error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToRecordClick(location, error);
            }
        }

        /**
         * RewardedVideo
         */

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            // Same default as the interstitial queries: display is allowed unless the outer
            // delegate says otherwise.
            if (mDelegate != null) {
                return mDelegate.shouldDisplayRewardedVideo(location);
            }
            return true;
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            DGAdLog.d("didCacheRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didCacheRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoLoadSuccess();
            }
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadRewardedVideo:%s:%s", location, error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToLoadRewardedVideo(location, error);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                if (CBError.CBImpressionError.INTERNET_UNAVAILABLE == error || CBError.CBImpressionError.NETWORK_FAILURE == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.NO_CONNECTION);
                } else if (CBError.CBImpressionError.INTERNAL == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
                } else if (CBError.CBImpressionError.NO_AD_FOUND == error || CBError.CBImpressionError.VIDEO_UNAVAILABLE == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.NETWORK_NO_FILL);
                } else if (CBError.CBImpressionError.INVALID_LOCATION == error) {
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
                } else {
                    DGAdLog.e("didFailToLoadRewardedVideo:%s", error);
                    listener.onRewardedVideoLoadFailure(DGAdErrorCode.UNSPECIFIED);
                }
            }
        }

        /**
         * The SDK's dismiss event becomes the listener's closed event; didCloseRewardedVideo below
         * does not notify the listener.
         */
        @Override
        public void didDismissRewardedVideo(String location) {
            DGAdLog.d("didDismissRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didDismissRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoClosed();
            }
        }

        @Override
        public void didCloseRewardedVideo(String location) {
            DGAdLog.d("didCloseRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didCloseRewardedVideo(location);
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            DGAdLog.d("didClickRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didClickRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoClicked();
            }
        }

        /**
         * The reward amount reaches only the outer delegate; the listener's completion call
         * carries no amount.
         */
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            DGAdLog.d("didCompleteRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didCompleteRewardedVideo(location, reward);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoCompleted();
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            DGAdLog.d("didDisplayRewardedVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.didDisplayRewardedVideo(location);
            }
            DGAdRewardedVideoCustomEvent.DGAdRewardedVideoCustomEventListener listener = mRewardedVideoListeners.get(location);
            if (listener != null) {
                listener.onRewardedVideoStarted();
            }
        }

        /**
         * This callback and the in-play callbacks below have no listener maps, so they are only
         * logged and forwarded.
         */
        @Override
        public void willDisplayVideo(String location) {
            DGAdLog.d("willDisplayVideo:%s", location);
            if (mDelegate != null) {
                mDelegate.willDisplayVideo(location);
            }
        }

        @Override
        public void didCacheInPlay(String location) {
            DGAdLog.d("didCacheInPlay:%s", location);
            if (mDelegate != null) {
                mDelegate.didCacheInPlay(location);
            }
        }

        @Override
        public void didFailToLoadInPlay(String location, CBError.CBImpressionError error) {
            DGAdLog.d("didFailToLoadInPlay:%s:%s", location, error.toString());
            if (mDelegate != null) {
                mDelegate.didFailToLoadInPlay(location, error);
            }
        }

        /**
         * The initialization notice is forwarded only; no listener is told.
         */
        @Override
        public void didInitialize() {
            if (mDelegate != null) {
                mDelegate.didInitialize();
            }
        }
    }
}
