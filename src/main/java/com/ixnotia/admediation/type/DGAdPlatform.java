package com.ixnotia.admediation.type;

/**
 * The ad platforms the factories map to adapters.
 */
public enum DGAdPlatform {
    Facebook,
    Adsense,
    Mopub,
    Mmedia,
    Tencent,
    IronSource2,
    AppLovin,
    Unity,
    Adcolony,
    Toutiao,
    MobVista
}
