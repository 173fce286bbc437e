/*
 * Renders a loaded Facebook native ad into an app-supplied layout described by a
 * FacebookViewBinder. createAdView inflates the binder's layout. renderAdView then looks up, or
 * builds once and caches, a FacebookNativeViewHolder for that view, fills in the title, body and
 * call-to-action text, registers the views with the ad for interaction, rebuilds the AdChoices
 * icon and applies any extra bindings. The holder keeps its views through weak references and the
 * cache is a WeakHashMap, so neither keeps an inflated ad view alive. FacebookViewBinder is
 * assembled through its Builder, whose ids stay 0 when their setter is not called.
 */
package com.ixnotia.admediation.natives;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class FacebookAdRenderer implements DGAdNativeAdRenderer<FacebookNative.FacebookNativeAd> {

    /**
     * Set once in the constructor. This one binder describes the layout used for every ad this
     * renderer draws.
     */
    private final FacebookViewBinder mViewBinder;
    /**
     * Keyed weakly by view, so a holder is dropped once its view is no longer referenced
     * elsewhere. The holder keeps its views weakly, so it does not keep its own key alive.
     */
    final WeakHashMap<View, FacebookNativeViewHolder> mViewHolderMap;

    public FacebookAdRenderer(@NonNull FacebookViewBinder facebookViewBinder) {
        mViewBinder = facebookViewBinder;
        mViewHolderMap = new WeakHashMap<View, FacebookNativeViewHolder>();
    }

    @NonNull
    @Override
    public View createAdView(@NonNull Context context, @NonNull ViewGroup parent) {
        // attachToRoot is false, so the new view only takes the parent's layout parameters and the
        // caller decides when to add it.
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(@NonNull View view, @NonNull FacebookNative.FacebookNativeAd facebookNativeAd) {
        // Reusing a cached holder means the findViewById lookups run once per view, even when the
        // same view is rendered again for a different ad.
        FacebookNativeViewHolder facebookNativeAdViewHolder = mViewHolderMap.get(view);
        if (facebookNativeAdViewHolder == null) {
            facebookNativeAdViewHolder = FacebookNativeViewHolder.fromViewBinder(view, mViewBinder);
            mViewHolderMap.put(view, facebookNativeAdViewHolder);
        }

        update(facebookNativeAdViewHolder, facebookNativeAd);
        // Passes the binder's extra resource ids together with a copy of the ad's extras, which
        // getExtras builds fresh on each call.
        DGAdNativeRendererHelper.updateExtras(facebookNativeAdViewHolder.getMainView(), mViewBinder.extras, facebookNativeAd.getExtras());
    }

    @Override
    public boolean supports(@NonNull DGAdBaseNativeAd nativeAd) {
        // Accepts only FacebookNativeAd instances; any other ad type returns false.
        return nativeAd instanceof FacebookNative.FacebookNativeAd;
    }

    @Override
    public void setBackgroundColor(@NonNull View view, int color) {
        view.setBackgroundColor(color);
    }

    private void update(@NonNull FacebookNativeViewHolder facebookNativeAdViewHolder,
                        @NonNull FacebookNative.FacebookNativeAd facebookNativeAd) {

        DGAdNativeRendererHelper.addTextView(facebookNativeAdViewHolder.getTitleView(), facebookNativeAd.getTitle());
        DGAdNativeRendererHelper.addTextView(facebookNativeAdViewHolder.getTextView(), facebookNativeAd.getText());
        DGAdNativeRendererHelper.addTextView(facebookNativeAdViewHolder.getCallToActionView(), facebookNativeAd.getCallToAction());

        final LinearLayout adChoicesContainer = facebookNativeAdViewHolder.getAdChoicesContainer();
        // Registration runs on every render, before the AdChoices view is rebuilt. The media and
        // icon views may be null if their ids were not found in the layout.
        facebookNativeAd.registerChildViewsForInteraction(facebookNativeAdViewHolder.getMainView(), facebookNativeAdViewHolder.getMediaView(), facebookNativeAdViewHolder.getAdIconView());
        if (adChoicesContainer != null) {
            // Clearing first keeps repeated renders of a recycled view from stacking several
            // AdChoices icons in the container.
            adChoicesContainer.removeAllViews();
            final AdChoicesView adChoicesView = new AdChoicesView(adChoicesContainer.getContext(), facebookNativeAd.getFacebookNativeAd(), true);
            final ViewGroup.LayoutParams layoutParams = adChoicesView.getLayoutParams();
            // The alignment rule is added only when the AdChoices view already carries
            // RelativeLayout parameters. ALIGN_PARENT_END needs API 17 (JELLY_BEAN_MR1), so older
            // devices align to the right instead.
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_END);
                } else {
                    ((RelativeLayout.LayoutParams) layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
            adChoicesContainer.addView(adChoicesView);
        }
    }

    /**
     * Does nothing once the main view has been collected or was never set.
     */
    private static void setViewVisibility(FacebookNativeViewHolder fbNativeViewHolder, int visibility) {
        if (fbNativeViewHolder.getMainView() != null) {
            fbNativeViewHolder.getMainView().setVisibility(visibility);
        }
    }

    static class FacebookNativeViewHolder {

        /**
         * Each reference starts as a WeakReference to null, so every getter returns null rather
         * than throwing on a holder built without a view or binder.
         */
        private WeakReference<View> mainView = new WeakReference<>(null);
        private WeakReference<TextView> titleView = new WeakReference<>(null);
        private WeakReference<TextView> textView = new WeakReference<>(null);
        private WeakReference<TextView> callToActionView = new WeakReference<>(null);
        private WeakReference<MediaView> mediaView = new WeakReference<>(null);
        private WeakReference<AdIconView> adIconView = new WeakReference<>(null);
        private WeakReference<LinearLayout> adChoicesContainer = new WeakReference<>(null);

        private FacebookNativeViewHolder() {
        }

        /**
         * A null view or binder yields a holder whose getters all return null. Ids not found in
         * the layout also leave their getter null. Each found view must match its cast type, so the
         * view at adChoicesRelativeLayoutId must be a LinearLayout or a ClassCastException is
         * thrown.
         */
        static FacebookNativeViewHolder fromViewBinder(@Nullable final View mainView,
                                                       @Nullable final FacebookViewBinder viewBinder) {
            if (mainView == null || viewBinder == null) {
                return new FacebookNativeViewHolder();
            }

            final FacebookNativeViewHolder fbNativeViewHolder = new FacebookNativeViewHolder();
            fbNativeViewHolder.mainView = new WeakReference<>(mainView);
            fbNativeViewHolder.titleView = new WeakReference<>((TextView) mainView.findViewById(viewBinder.titleId));
            fbNativeViewHolder.textView = new WeakReference<>((TextView) mainView.findViewById(viewBinder.textId));
            fbNativeViewHolder.callToActionView = new WeakReference<>((TextView) mainView.findViewById(viewBinder.callToActionId));
            fbNativeViewHolder.adChoicesContainer = new WeakReference<>((LinearLayout)mainView.findViewById(viewBinder.adChoicesRelativeLayoutId));
            fbNativeViewHolder.mediaView = new WeakReference<>((MediaView) mainView.findViewById(viewBinder.mediaViewId));
            fbNativeViewHolder.adIconView = new WeakReference<>((AdIconView) mainView.findViewById(viewBinder.adIconViewId));

            return fbNativeViewHolder;
        }

        @Nullable
        public View getMainView() {
            return mainView.get();
        }

        @Nullable
        public TextView getTitleView() {
            return titleView.get();
        }

        @Nullable
        public TextView getTextView() {
            return textView.get();
        }

        @Nullable
        public TextView getCallToActionView() {
            return callToActionView.get();
        }

        @Nullable
        public LinearLayout getAdChoicesContainer() { return adChoicesContainer.get(); }

        @Nullable
        public AdIconView getAdIconView() {
            return adIconView.get();
        }

        @Nullable
        public MediaView getMediaView() {
            return mediaView.get();
        }
    }

    public static class FacebookViewBinder {

        /**
         * Ids not set through the Builder stay 0. layoutId is always supplied through the Builder
         * constructor.
         */
        final int layoutId;
        final int titleId;
        final int textId;
        final int callToActionId;
        final int adChoicesRelativeLayoutId;
        @NonNull
        final Map<String, Integer> extras;

        final int mediaViewId;
        final int adIconViewId;

        private FacebookViewBinder(@NonNull final Builder builder) {
            layoutId = builder.layoutId;
            titleId = builder.titleId;
            textId = builder.textId;
            callToActionId = builder.callToActionId;
            adChoicesRelativeLayoutId = builder.adChoicesRelativeLayoutId;
            // The binder keeps the builder's map object rather than a copy, so addExtra calls made
            // on the builder after build also change this binder's extras.
            extras = builder.extras;
            mediaViewId = builder.mediaViewId;
            adIconViewId = builder.adIconViewId;
        }

        public static class Builder {

            private final int layoutId;
            private int titleId;
            private int textId;
            private int callToActionId;
            private int adChoicesRelativeLayoutId;
            private int mediaViewId;
            private int adIconViewId;
            @NonNull
            private Map<String, Integer> extras = Collections.emptyMap();

            public Builder(int layoutId) {
                this.layoutId = layoutId;
                this.extras = new HashMap<>();
            }

            @NonNull
            public final FacebookAdRenderer.FacebookViewBinder.Builder titleId(int titleId) {
                this.titleId = titleId;
                return this;
            }

            @NonNull
            public final FacebookAdRenderer.FacebookViewBinder.Builder textId(int textId) {
                this.textId = textId;
                return this;
            }

            @NonNull
            public final FacebookAdRenderer.FacebookViewBinder.Builder callToActionId(int callToActionId) {
                this.callToActionId = callToActionId;
                return this;
            }

            @NonNull
            public final FacebookAdRenderer.FacebookViewBinder.Builder adChoicesRelativeLayoutId(int adChoicesRelativeLayoutId) {
                this.adChoicesRelativeLayoutId = adChoicesRelativeLayoutId;
                return this;
            }

            @NonNull
            public final FacebookAdRenderer.FacebookViewBinder.Builder extras(Map<String, Integer> resourceIds) {
                // Copies the given map and discards any entries added before. A null map throws
                // NullPointerException from the HashMap copy constructor.
                this.extras = new HashMap<>(resourceIds);
                return this;
            }

            @NonNull
            public final FacebookAdRenderer.FacebookViewBinder.Builder addExtra(String key, int resourceId) {
                // A repeated key overwrites the earlier resource id.
                this.extras.put(key, resourceId);
                return this;
            }

            @NonNull
            public FacebookAdRenderer.FacebookViewBinder.Builder mediaViewId(int id) {
                this.mediaViewId = id;
                return this;
            }

            @NonNull
            public FacebookAdRenderer.FacebookViewBinder.Builder adIconViewId(int id) {
                this.adIconViewId = id;
                return this;
            }


            @NonNull
            public FacebookAdRenderer.FacebookViewBinder build() {
                return new FacebookAdRenderer.FacebookViewBinder(this);
            }
        }
    }
}
