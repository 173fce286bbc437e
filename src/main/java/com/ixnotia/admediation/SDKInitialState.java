package com.ixnotia.admediation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDK initialisation shared by the adapters of one platform.
 */
public class SDKInitialState {
    /**
     * Set by the first AdMob load in the process, banner, interstitial or rewarded video alike.
     */
    public static final AtomicBoolean isAdmobInitialized = new AtomicBoolean(false);
}
