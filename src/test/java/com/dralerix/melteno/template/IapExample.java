package com.dralerix.melteno.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: launches the app and plays the game's part through UnityIap's static
 * calls. The store sells two products and nothing is paid; each line "UnitySendMessage ..." is a
 * message that reached the game.
 */
@RunWith(RobolectricTestRunner.class)
public class IapExample {

    @Test
    public void run() {
        BillingClient.addProduct("coins_100", BillingClient.SkuType.INAPP, "$0.99");
        BillingClient.addProduct("remove_ads", BillingClient.SkuType.INAPP, "$2.99");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        System.out.println("isIAPSupported: " + UnityIap.isIAPSupported());
        UnityIap.setNoAdInfo("remove_ads", true);
        UnityIap.setNonConsumableSku("remove_ads");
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
        Dialog progress = ShadowDialog.getLatestDialog();
        System.out.println("waiting dialog up: " + (progress != null && progress.isShowing()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
