/*
 * Runs the app end to end and prints what happens instead of asserting anything. Two in-app
 * products are stocked before the activity starts, then the game's UnityIap calls run, then the
 * waiting dialog's state is printed, then each ad adapter is built by platform, loaded, shown and
 * invalidated with listeners that print their callbacks. Draining the main looper after each
 * asynchronous step lets its callbacks finish first, so the output follows call order.
 */
package com.dralerix.melteno.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.ixnotia.admediation.AdEventLog;
import com.ixnotia.admediation.event.DGAdInterstitialCustomEvent;
import com.ixnotia.admediation.event.DGAdRewardedVideoCustomEvent;
import com.ixnotia.admediation.factory.DGAdBannerFactory;
import com.ixnotia.admediation.factory.DGAdInterstitialFactory;
import com.ixnotia.admediation.factory.DGAdRewardedVideoFactory;
import com.ixnotia.admediation.type.DGAdPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * The README's start command: launches the app and plays the game's part through UnityIap's static
 * calls. The store sells two products and nothing is paid; each line "UnitySendMessage ..." is a
 * message that reached the game. Then it plays the mediation core's part with the ad adapters and
 * prints each listener callback.
 */
@RunWith(RobolectricTestRunner.class)
public class IapExample {

    @Test
    public void run() {
        // Stocked before setup, so the store already holds both products when the activity's
        // onCreate starts billing.
        BillingClient.addProduct("coins_100", BillingClient.SkuType.INAPP, "$0.99");
        BillingClient.addProduct("remove_ads", BillingClient.SkuType.INAPP, "$2.99");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the billing connection begun in onCreate settle before the first UnityIap call asks
        // whether billing is supported.
        idle();

        System.out.println("isIAPSupported: " + UnityIap.isIAPSupported());
        // remove_ads is marked to switch ads off, and on the next line as non-consumable, before
        // any purchase runs.
        UnityIap.setNoAdInfo("remove_ads", true);
        UnityIap.setNonConsumableSku("remove_ads");
        // SKUs are joined with '|'; the prices come back to the game as one
        // onProductValidateSucceeded message.
        UnityIap.validate("coins_100|remove_ads");
        // One billing flow at a time, as the store's screen is modal.
        UnityIap.purchase("coins_100");
        idle();
        UnityIap.subscription("vip_month");
        idle();
        UnityIap.restore();
        idle();

        System.out.println("getSubscriptions: " + UnityIap.getSubscriptions());
        System.out.println("isIAPNoAD: " + UnityIap.isIAPNoAD());
        // Returns the latest dialog built, which is DDJni's waiting dialog if a purchase showed
        // one; null means no dialog was built.
        Dialog progress = ShadowDialog.getLatestDialog();
        System.out.println("waiting dialog up: " + (progress != null && progress.isShowing()));

        playMediationCore(activity);
    }

    /** Builds each ad adapter with its factory, loads it with the extras the core hands in, shows it. */
    private static void playMediationCore(Activity activity) {
        AdEventLog bannerLog = listener("AdMob banner: ");
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense).loadBanner(activity, bannerLog,
                Map.<String, Object>of("platform_id", "banner-unit", "adWidth", 320, "adHeight", 50));
        idle();
        // loadedView is the view this banner's listener got on load; clicking it exercises the
        // adapter's click handling.
        bannerLog.loadedView.performClick();
        // The second banner asks for 800x90 instead of 320x50; no drain follows, so its callbacks
        // print during the next drain inside show.
        DGAdBannerFactory.buildCustomEvent(DGAdPlatform.Adsense).loadBanner(activity, listener("AdMob banner 800x90: "),
                Map.<String, Object>of("platform_id", "banner-unit", "adWidth", 800, "adHeight", 90));

        show(activity, DGAdPlatform.Adsense, Map.<String, Object>of("platform_id", "interstitial-unit"),
                Map.<String, Object>of("platform_id", "rewarded-unit"));
        // Unity's adapters take a game id under platform_game_id, where AdMob's take a unit id
        // under platform_id.
        show(activity, DGAdPlatform.Unity, Map.<String, Object>of("platform_game_id", "1234"),
                Map.<String, Object>of("platform_game_id", "1234"));

        // Prints whatever the factory returns for a platform whose adapter is not in this build.
        System.out.println("Facebook interstitial (not in the build): "
                + DGAdInterstitialFactory.buildCustomEvent(DGAdPlatform.Facebook));
    }

    /**
     * For one platform, runs one interstitial and then one rewarded video, each as load, drain,
     * show, drain, invalidate, so the load callbacks have run before show is called.
     */
    private static void show(Activity activity, DGAdPlatform platform, Map<String, Object> interstitialExtras,
                             Map<String, Object> rewardedExtras) {
        DGAdInterstitialCustomEvent interstitial = DGAdInterstitialFactory.buildCustomEvent(platform);
        interstitial.loadInterstitial(activity, listener(platform + " interstitial: "), interstitialExtras);
        idle();
        interstitial.showInterstitial();
        idle();
        interstitial.onInvalidate();

        DGAdRewardedVideoCustomEvent video = DGAdRewardedVideoFactory.buildCustomEvent(platform);
        video.loadRewardedVideo(activity, listener(platform + " rewarded video: "), rewardedExtras);
        idle();
        video.show();
        idle();
        video.onInvalidate();
    }

    private static AdEventLog listener(String name) {
        // Each listener puts its name in front of the callbacks it prints, so the lines of
        // different adapters can be told apart.
        return new AdEventLog(name, System.out::println);
    }

    private static void idle() {
        // Runs the tasks due on the main looper, including those posted by the tasks it runs,
        // until none are left.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
