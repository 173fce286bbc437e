/*
 * Adapts Facebook Audience Network native ads to the mediation layer's native custom-event
 * interface. loadNativeAd stores the caller's listener, rejects a null context or extras without a
 * placement id, calls SDKInitialState.checkFacebookInit, wraps a new NativeAd in FacebookNativeAd,
 * registers a FacebookAdRenderer the first time any instance loads, and then starts the load.
 * FacebookNativeAd is the SDK's listener: it turns load, error, click and impression callbacks
 * into mediation events and exposes the ad's text for rendering. onInvalidate clears the listeners
 * and destroys the wrapped ad, so later load and error callbacks are dropped.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.ixnotia.admediation.ConvertError;
import com.ixnotia.admediation.SDKInitialState;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdNativeCustomEvent;
import com.ixnotia.admediation.supports.R;
import com.ixnotia.admediation.type.DGAdErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookNative extends DGAdNativeCustomEvent {

    /**
     * Key under which the mediation extras carry the Facebook placement id. Both validation and
     * sdkPlacementId look it up.
     */
    private static final String PLACEMENT_ID_KEY = "platform_placement_id";
    /**
     * Static, so the renderer check below runs once per process rather than once per
     * FacebookNative instance.
     */
    private static Boolean sIsRendererRegistered = false;
    @Nullable
    private String mPlacementId = null;
    @Nullable
    private FacebookNativeAd mFacebookNativeAd = null;

    private boolean extrasAreValid(@NonNull final Map<String, Object> extras) {
        return extras.containsKey(PLACEMENT_ID_KEY);
    }

    @Override
    public String sdkPlacementId(@NonNull final Map<String, Object> extras) {
        // Once loadNativeAd has stored a non-empty id, that id takes precedence over whatever the
        // extras passed here contain.
        if (mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        if (extras.containsKey(PLACEMENT_ID_KEY)) {
            return (String) extras.get(PLACEMENT_ID_KEY) ;
        } else {
            return null;
        }
    }

    @Override
    public void loadNativeAd(@NonNull final Context context, @NonNull final DGAdNativeCustomEvent.DGAdNativeCustomEventListener nativeCustomEventListener, @NonNull final Map<String, Object> extras) {
        // Set before validation so that the configuration failure below can be reported through
        // getAdListener.
        setAdListener(nativeCustomEventListener);
        if (context == null || !extrasAreValid(extras)) {
            if (context == null) {
                DGAdLog.e("FacebookNative context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("FacebookNative extras invalid:%s", extras.toString());
            }
            getAdListener().onNativeAdFailed(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        // Validation only checked that the key exists. A non-String value throws
        // ClassCastException here, and a null value passes through as the placement id.
        mPlacementId = (String) extras.get(PLACEMENT_ID_KEY);
        SDKInitialState.checkFacebookInit(context);
        final NativeAd facebookNativeAd = new NativeAd(context, mPlacementId);
        // The wrapper gets the listener directly, so SDK callbacks reach the caller without going
        // through getAdListener.
        mFacebookNativeAd = new FacebookNativeAd(context, facebookNativeAd, nativeCustomEventListener);
        DGAdLog.d("FacebookNative placementId=%s", mFacebookNativeAd.getFacebookNativeAd().getPlacementId());
        if (!sIsRendererRegistered) {
            // the renderer is registered only once and shared by every Facebook placement
            sIsRendererRegistered = true;
            // A renderer already registered for Facebook ads is left in place. Only when none
            // exists is this one built, using the bundled layout and its view ids.
            if (DGAdNativeRendererRegistry.getInstance().getRendererForAd(mFacebookNativeAd) == null) {
                final FacebookAdRenderer fbRenderer = new FacebookAdRenderer(new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_layout_fb)
                        .titleId(R.id.native_title)
                        .textId(R.id.native_text)
                        .mediaViewId(R.id.native_mediaLayout)
                        .adIconViewId(R.id.native_icon_image)
                        .callToActionId(R.id.native_cta)
                        .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_image)
                        .build());
                DGAdNativeRendererRegistry.getInstance().registerAdRenderer(fbRenderer);
            }
        }

        // Loading starts only after the renderer step, so the renderer is registered before any
        // load callback can arrive.
        mFacebookNativeAd.loadAd();
    }

    @Override
    public void onInvalidate() {
        setAdListener(null);
        if (mFacebookNativeAd != null) {
            // clear nulls the wrapper's listener and unregisters its views before destroy releases
            // the SDK ad. The field is then set to null, so a second call does nothing.
            mFacebookNativeAd.clear(null);
            mFacebookNativeAd.destroy();
            mFacebookNativeAd = null;
        }
    }

    /**
     * Collects the leaf views under the root, at most ten levels deep, and registers them as
     * clickable together with the media and icon views. With no wrapped ad it returns without
     * registering anything.
     */
    private static void registerChildViewsForInteraction(@NonNull final View view, @Nullable final NativeAd facebookNativeAd, @Nullable final MediaView mediaView, @Nullable final AdIconView adIconView) {
        if (facebookNativeAd == null) {
            return;
        }

        // ensure we have a reference to every view that needs to be clickable
        final List<View> clickableViews = new ArrayList<View>();

        // Assemble all views, up to a maximum depth
        assembleChildViewsWithLimit(view, clickableViews, 10);

        // go behind the scenes and alert FAN of these view objects
        if (clickableViews.size() == 1) {
            // A single collected view means the tree has only one leaf, possibly the root itself,
            // so the overload without a clickable list is used.
            facebookNativeAd.registerViewForInteraction(view, mediaView, adIconView);
        } else {
            facebookNativeAd.registerViewForInteraction(view, mediaView, adIconView, clickableViews);
        }
    }

    private static void assembleChildViewsWithLimit(@Nullable final View view, @NonNull final List<View> clickableViews, final int depth) {
        if (view == null) {
            DGAdLog.d("View given is null. Ignoring");
            return;
        }
        // At depth 0 the view is taken whole, whether or not it is a ViewGroup, so any deeper
        // subtree becomes one clickable unit.
        if (depth <= 0) {
            DGAdLog.d("Depth limit reached; adding this view regardless of its type.");
            clickableViews.add(view);
            return;
        }
        // Example: a root LinearLayout holding a TextView and an empty FrameLayout, at depth 10.
        // The root is not added; its children are visited at depth 9, and both are added, since an
        // empty group counts as a leaf.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Recurse
                assembleChildViewsWithLimit(((ViewGroup) view).getChildAt(i), clickableViews, depth - 1);
            }
            return;
        }

        clickableViews.add(view);
    }

    static class FacebookNativeAd extends DGAdBaseNativeAd implements NativeAdListener {

        private static final String SOCIAL_CONTEXT_FOR_AD = "socialContextForAd";
        @NonNull private final Context mContext;
        @NonNull private final NativeAd mNativeAd;
        private DGAdNativeCustomEvent.DGAdNativeCustomEventListener mCustomEventNativeListener;
        @NonNull private final Map<String, Object> mExtras;


        FacebookNativeAd(@NonNull final Context context,
                         @NonNull final NativeAd facebookNativeAd,
                         @Nullable final DGAdNativeCustomEvent.DGAdNativeCustomEventListener nativeCustomEventListener) {
            // Only the application context is kept, so the wrapper does not hold on to the
            // caller's Context, such as an Activity.
            mContext = context.getApplicationContext();
            mNativeAd = facebookNativeAd;
            mCustomEventNativeListener = nativeCustomEventListener;
            mExtras = new HashMap<String, Object>();
        }

        /*
         * Lifecycle Handlers
         */
        void loadAd() {
            // Set the listener; Facebook fires callbacks for ad loading or failure to this listener
            mNativeAd.setAdListener(this);

            // Native ads are loaded via NativeAd.loadAd()
            mNativeAd.loadAd();
        }

        /*
         * Ad content getters
         */

        public final String getTitle() {
            return mNativeAd.getAdHeadline();
        }

        public final String getText() {
            return mNativeAd.getAdBodyText();
        }

        public final String getCallToAction() {
            return mNativeAd.getAdCallToAction();
        }

        @Nullable
        public final String getPrivacyInformationIconClickThroughUrl() {
            return mNativeAd.getAdChoicesLinkUrl();
        }

        @Override
        public void onAdLoaded(final Ad ad) {
            // Once an ad has been loaded, make sure to
            // notify the addListener that an ad has loaded
            if (mCustomEventNativeListener == null) {
                // Loads that finish after clear or destroy arrive with no listener and are dropped
                // here.
                DGAdLog.e("FacebookNativeAd onAdLoaded:mCustomEventNativeListener==null!");
                return;
            }

            // A callback for a different Ad object, or for an ad the SDK does not report as
            // loaded, is reported as a failure instead of a load.
            if (!mNativeAd.equals(ad) || !mNativeAd.isAdLoaded()) {
                mCustomEventNativeListener.onNativeAdFailed(DGAdErrorCode.NETWORK_INVALID_STATE);
                return;
            }

            // Stored only when the SDK returns non-null social context, because addExtra skips
            // null values.
            addExtra(SOCIAL_CONTEXT_FOR_AD, mNativeAd.getAdSocialContext());

            // The loaded ad is wrapped in DGAdNativeAd before it reaches the mediation listener.
            DGAdNativeAd dgAdNativeAd = new DGAdNativeAd(this);
            mCustomEventNativeListener.onNativeAdLoaded(dgAdNativeAd);
        }

        @Override
        public void onMediaDownloaded(final Ad ad) {
        }

        @Override
        public void onError(final Ad ad, final AdError adError) {
            // Errors arriving after clear or destroy are ignored, because the listener is null by
            // then.
            if (mCustomEventNativeListener != null) {
                // Convert the Facebook error code into a mediation error code.
                mCustomEventNativeListener.onNativeAdFailed(ConvertError.fromFacebook(adError.getErrorCode()));
            }
        }

        @Override
        public void onAdClicked(final Ad ad) {
            // Forwarded through the base class's notifier rather than mCustomEventNativeListener,
            // so nulling that field does not stop it.
            notifyAdClicked();
        }

        @Override
        public void onLoggingImpression(final Ad ad) {
            notifyAdImpressed();
        }

        /**
         * Left empty. View registration happens during rendering, through
         * registerChildViewsForInteraction.
         */
        @Override
        public void prepare(@NonNull View view) {

        }

        @Override
        public void clear(@Nullable View view) {
            mCustomEventNativeListener = null;
            if (mNativeAd != null) {
                // Undoes the registration made at render time, so those views stop reporting
                // interaction to this ad.
                mNativeAd.unregisterView();
            }
        }

        @Override
        public void destroy() {
            mCustomEventNativeListener = null;
            if (mNativeAd != null) {
                mNativeAd.destroy();
            }
        }

        @Nullable
        public final Object getExtra(@Nullable final String key) {
            if (null != key) {
                return mExtras.get(key);

            }
            return null;
        }

        @NonNull
        public final Map<String, Object> getExtras() {
            // Returns a fresh copy on each call, so callers cannot change the stored extras
            // through it.
            return new HashMap<String, Object>(mExtras);
        }

        public final void addExtra(@Nullable final String key, @Nullable final Object object) {
            // Null keys and values are skipped, so a null from getExtra always means the key is
            // absent.
            if (null != key && null != object) {
                mExtras.put(key, object);
            }
        }
        /*
        * Pass-through getters and helpers
        */
        void registerChildViewsForInteraction(@NonNull final View view, @Nullable final MediaView mediaView, @Nullable final AdIconView adIconView) {
            // FacebookAdRenderer calls this on every render, passing the holder's main, media and
            // icon views.
            FacebookNative.registerChildViewsForInteraction(view, mNativeAd, mediaView, adIconView);
        }

        NativeAd getFacebookNativeAd() {
            return mNativeAd;
        }
    }

}
