// Stand-in for Google Mobile Ads (not served here): an ad service with plain fill, which has
// nothing to start.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, String appId) {
    }
}
