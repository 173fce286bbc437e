// Stand-in for Google Mobile Ads (not served here): an ad request and AdMob's load error codes.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Runs an ad's request later on the main thread: one with an ad unit id is filled, one without
     * is refused as an invalid request. The ad's listener at that moment hears the result.
     */
    static void fill(final String adUnitId, final Ad ad) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean filled = adUnitId != null && !adUnitId.isEmpty();
                if (filled) {
                    ad.onFilled();
                }
                AdListener listener = ad.getAdListener();
                if (listener != null && filled) {
                    listener.onAdLoaded();
                } else if (listener != null) {
                    listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    /** A banner or interstitial that a request fills. */
    interface Ad {
        void onFilled();

        AdListener getAdListener();
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
