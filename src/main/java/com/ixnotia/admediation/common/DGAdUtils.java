/*
 * Static helpers for the ad adapters: toasts, a GDPR test, a manifest switch for adaptive AdMob
 * banners, and detaching a view. toast and isAdmobAdaptiveBannerOn read the context stored by
 * setContext, which MainActivity sets to the application context, so setContext must run before
 * either is called.
 */
package com.ixnotia.admediation.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DGAdUtils {
    /** The manifest's meta-data that switches AdMob banners to the adaptive size. */
    private static final String ADMOB_ADAPTIVE_BANNER_KEY = "Admob_AdaptiveBanner";
    /** The countries of the EU and the EEA, where GDPR applies. */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static void toast(String format, Object... args) {
        Toast.makeText(sContext, String.format(format, args), Toast.LENGTH_SHORT).show();
    }

    public static boolean fallUnderGDPR() {
        // Goes by the device's locale setting, not its location; a device set to en_US in France
        // returns false.
        return GDPR_COUNTRIES.contains(Locale.getDefault().getCountry());
    }

    public static boolean isAdmobAdaptiveBannerOn() {
        try {
            Bundle metaData = sContext.getPackageManager()
                    .getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle and a missing key both read as false, because getBoolean
            // defaults to false.
            return metaData != null && metaData.getBoolean(ADMOB_ADAPTIVE_BANNER_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void removeView(View view) {
        // A view with no parent, or whose parent is not a ViewGroup, is left alone, so a second
        // call does nothing.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
