/*
 * Maps each banner ad platform to the fully qualified name of its adapter class and creates
 * adapters by reflection, so an adapter is used only if its class can be loaded at run time.
 * buildCustomEvent gets the name from getClassName, loads that class, checks that it extends
 * DGAdBannerCustomEvent and calls its no-argument constructor, returning null on any failure.
 * isImplemented reports whether a named class loads as a banner event and caches each answer in a
 * static map shared by all callers.
 */
package com.ixnotia.admediation.factory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.event.DGAdBannerCustomEvent;
import com.ixnotia.admediation.type.DGAdPlatform;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Banner's creation factory for custom event.
 */
public class DGAdBannerFactory {
    /**
     * Holds answers from isImplemented, keyed by class name. Entries are only ever added, so a
     * class first found missing keeps being reported as missing.
     */
    private static HashMap<String, Boolean> sClassQuery = new HashMap<>();

    @Nullable
    public static String getClassName(@NonNull DGAdPlatform platform) {
        if (DGAdPlatform.Facebook == platform) {
            return "com.ixnotia.admediation.FacebookBanner";
        }
        else if (DGAdPlatform.Adsense == platform) {
            return "com.ixnotia.admediation.GooglePlayServicesBanner";
        } else if (DGAdPlatform.Mopub == platform) {
            return "com.ixnotia.admediation.MopubBanner";
        }
        else if (DGAdPlatform.Mmedia == platform) {
            return "com.ixnotia.admediation.MillennialBanner";

        }
        else if (DGAdPlatform.Tencent == platform) {
            return "com.ixnotia.admediation.TencentBanner";
        }
        // Platforms with no banner adapter here, such as Unity, reach this point. checkState
        // receives false and a message naming the platform, and null follows if that call returns.
        DGAdAssert.checkState(false, String.format("DGAdBannerFactory:getClassName from %s is null", platform));
        return null;
    }

    public static DGAdBannerCustomEvent buildCustomEvent(@NonNull DGAdPlatform platform) {
        String className = getClassName(platform);
        if (className != null) {
            try {
                final Class<? extends DGAdBannerCustomEvent> customEventClass =
                        Class.forName(className).asSubclass(DGAdBannerCustomEvent.class);
                final Constructor<?> customEventNoArgsConstructor = customEventClass.getDeclaredConstructor();

                // Allows a non-public no-argument constructor to be called. A missing class, a
                // wrong supertype, a missing constructor or a constructor that throws all end in
                // the catch and return null.
                customEventNoArgsConstructor.setAccessible(true);
                return (DGAdBannerCustomEvent) customEventNoArgsConstructor.newInstance();
            } catch (Exception exception) {
                DGAdLog.e("buildCustomEvent:%s", exception);
                return null;
            }
        }
        return null;
    }

    public static boolean isImplemented(@NonNull String className) {
        if (sClassQuery.containsKey(className)) {
            return sClassQuery.get(className);
        }

        boolean implemented = false;
        try {
            final Class<? extends DGAdBannerCustomEvent> customEventClass =
                    Class.forName(className).asSubclass(DGAdBannerCustomEvent.class);
            if (customEventClass != null) {
                implemented = true;
            }
        } catch (ClassNotFoundException  e) {
            // do nothing here
        }
        sClassQuery.put(className, implemented);
        return implemented;
    }
}
