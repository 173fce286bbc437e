/*
 * Bridges a Tapjoy rewarded-video placement to the mediation layer's rewarded-video custom event.
 * loadRewardedVideo checks the extras, connects the Tapjoy SDK if it is not connected yet, and
 * only then creates the placement and requests its content, so loading may finish after an
 * asynchronous connect. This class is the placement listener and, while an ad is on screen, the
 * video listener, and it turns Tapjoy callbacks into calls on the mediation listener. isReady and
 * show depend on mPlacement, which createPlacement sets. Playback events fall back to the global
 * listener when no per-load listener is set; load events go only to the per-load listener.
 */
package com.ixnotia.admediation;

import android.content.Context;
import android.text.TextUtils;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.type.DGAdErrorCode;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Map;

public class TapjoyRewardedVideo extends DGAdRewardedVideoCustomEvent implements TJPlacementListener, TJVideoListener {
    /**
     * The value is cast to String and parsed with Boolean.valueOf, so only "true" in any letter
     * case turns debug logging on; any other text turns it off.
     */
    public static final String DEBUG_ENABLED = "debugEnabled";
    public static final String SDK_KEY = "platform_sdk_key";
    public static final String PLACEMENT_NAME = "platform_placement_id";

    /**
     * Stays null until createPlacement runs, which can be inside the connect callback; isReady and
     * show treat null as not ready.
     */
    private TJPlacement mPlacement = null;
    private Context mContext = null;


    private boolean extrasAreValid(Map<String, Object> extras) {
        return (extras.containsKey(PLACEMENT_NAME));
    }

    /**
     * Once a placement exists its Tapjoy name wins; before that the name comes from the extras,
     * and null is returned when neither is present.
     */
    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if (mPlacement != null)
            return mPlacement.getName();

        if (extras.containsKey(PLACEMENT_NAME))
            return (String) extras.get(PLACEMENT_NAME);

        return null;
    }

    /**
     * 初始化Tapjoy SDK
     * 创建并加载Tapjoy视频播放器
     */
    @Override
    public void loadRewardedVideo(final Context context, final DGAdRewardedVideoCustomEventListener listener, Map<String, Object> extras) {
        mContext = context;
        setAdListener(listener);

        // Each failed check is logged separately, but the listener receives only one
        // ADAPTER_CONFIGURATION_ERROR, and nothing is requested from Tapjoy.
        if (context == null || !extrasAreValid(extras)) {
            if (context == null)
                DGAdLog.e("TapjoyRewardedVideo context is null!");
            if (!extrasAreValid(extras))
                DGAdLog.e("TapjoyRewardedVideo extras invalid:%s", extras.toString());

            if (getAdListener() != null) {
                getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            }
            return;
        }

        final String placementId = (String) extras.get(PLACEMENT_NAME);

        // 初始化Tapjoy SDK
        boolean isConnected = Tapjoy.isConnected();

        // The debug flag and SDK key are applied only on the first connect; when Tapjoy is already
        // connected, those extras are ignored and the placement is created at once.
        if (!isConnected) {
            if (extras.containsKey(DEBUG_ENABLED))
                Tapjoy.setDebugEnabled(Boolean.valueOf((String) extras.get(DEBUG_ENABLED)));

            String sdkKey = (String) extras.get(SDK_KEY);
            // An SDK key in the extras takes precedence, and the manifest metadata entry is only a
            // fallback.
            if (TextUtils.isEmpty(sdkKey))
                sdkKey = DGAdUtils.getMetaData(context, "Tapjoy_SDKKey_ID");

            if (TextUtils.isEmpty(sdkKey)) {
                DGAdLog.e("Tapjoy is not isConnected. You must call Tapjoy.connect()!");

                if (getAdListener() != null) {
                    getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
                }

                return;
            }

            DGAdLog.d("Connecting to Tapjoy via settings...");

            // connect is asynchronous: the placement is created only in onConnectSuccess, using
            // the captured placementId, and a failed connect reports INTERNAL_ERROR instead.
            Tapjoy.connect(context, sdkKey, null, new TJConnectListener() {
                @Override
                public void onConnectSuccess() {
                    DGAdLog.d("Tapjoy connected successfully");

                    // 创建Tapjoy视频播放器
                    createPlacement(placementId);
                }

                @Override
                public void onConnectFailure() {
                    DGAdLog.d("Tapjoy connect failed");

                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
                    }
                }
            });
        } else {
            // 创建Tapjoy视频播放器
            createPlacement(placementId);
        }
    }

    private void createPlacement(String placementName) {
        DGAdLog.d("TapjoyRewardedVideo placementName=%s", placementName);
        // Passing this as the placement listener routes onRequestSuccess, onContentReady and
        // onRequestFailure back to this instance.
        mPlacement = Tapjoy.getPlacement(placementName, TapjoyRewardedVideo.this);
        // Request Tapjoy video content.
        mPlacement.requestContent();
    }

    /**
     * 判断视频播放器是否加载就绪
     *
     * @return true加载完毕, false未加载完毕
     */
    @Override
    public boolean isReady() {
        return (mPlacement != null && mPlacement.isContentReady());
    }

    /**
     * Show rewarded video, please call {@link #isReady()} then call this show when ready
     */
    @Override
    public void show() {
        if (isReady()) {
            mPlacement.showContent();
        } else {
            if (mPlacement == null)
                DGAdLog.e("mRewardedVideo is null!");
            else
                DGAdLog.e("mRewardedVideo is not Ready!");

            // Only one listener is told: the per-load listener when set, otherwise the global one.
            if (getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            } else if (getGlobalAdListener() != null) {
                getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        // After this, load callbacks are silently dropped, while playback callbacks can still
        // reach the global listener.
        setAdListener(null);
    }

    /**
     * Tapjoy TJPlacementListener callbacks implementation
     */
    @Override
    public void onRequestSuccess(TJPlacement placement) {
        // A successful request with no content counts as NO_FILL; when content is available,
        // nothing is reported here, and success waits for onContentReady.
        if (getAdListener() != null && !placement.isContentAvailable()) {
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.NO_FILL);
        }
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess();
        }
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        // Every request failure maps to NO_CONNECTION, whatever the TJError says.
        if (getAdListener() != null) {
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.NO_CONNECTION);
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        // The video listener is registered only while content is showing and is cleared again on
        // dismiss, so onVideoError and onVideoComplete reach this instance during that window.
        Tapjoy.setVideoListener(this);

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoStarted();
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoStarted();
        }
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        Tapjoy.setVideoListener(null);

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoClosed();
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoClosed();
        }
    }

    /**
     * Purchase and reward requests are only logged; completion is signalled to the mediation layer
     * through onVideoComplete instead.
     */
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
        DGAdLog.v("onPurchaseRequest");
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {
        DGAdLog.v("onRewardRequest");
    }

    /**
     * Tapjoy TJVideoListener implementation
     */

    @Override
    public void onVideoStart() {
        DGAdLog.v("onVideoStart");
    }

    @Override
    public void onVideoError(int statusCode) {
        DGAdLog.e("onVideoError:%d", statusCode);

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    public void onVideoComplete() {

        if (getAdListener() != null) {
            getAdListener().onRewardedVideoCompleted();
        } else if (getGlobalAdListener() != null) {
            getGlobalAdListener().onRewardedVideoCompleted();
        }
    }
}
