/*
 * Tests the billing bridge as the game uses it. Before each test, the process-wide singletons and
 * DDJni's dialog are reset by reflection, the store is stocked with two in-app products and one
 * subscription, and System.out is captured, since that is where the game's messages are printed.
 * Each test then calls UnityIap and drains the main looper before asserting on those messages, the
 * dialogs, the log and the no-ads preference. Purchases are JSON strings signed with SHA1withRSA
 * by a key pair made once per class; start() hands UnityIap the public half, so those signatures
 * pass.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melteno.billing.BillingManager;
import com.melteno.billing.DDIap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Collections;

/**
 * The game's part, through UnityIap's static calls, with the launcher Activity started as the app
 * starts it. The store is the billing stand-in; purchases are signed with the tests' own key.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityIapTest {
    private static final String INAPP = BillingClient.SkuType.INAPP;
    private static final String SUBS = BillingClient.SkuType.SUBS;

    /**
     * Shared by every test: signed() signs with the private half, and start() hands UnityIap the
     * public half.
     */
    private static KeyPair sKeys;

    /**
     * Collects everything printed during a test; unity() reads it, and start() and some tests
     * clear it to isolate later calls.
     */
    private final ByteArrayOutputStream mUnity = new ByteArrayOutputStream();
    private PrintStream mStdout;
    private ActivityController<MainActivity> mController;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        sKeys = generator.generateKeyPair();
    }

    @Before
    public void setUp() throws Exception {
        // The singletons outlive a test in Robolectric's sandbox: start each test as a new process.
        setField(UnityIap.getInstance(), UnityIap.class, "mInited", false);
        // mSubsInited is cleared too, so isSubscriptionInited starts out false in each test.
        setField(UnityIap.getInstance(), UnityIap.class, "mSubsInited", false);
        setField(null, DDIap.class, "INSTANCE", null);
        setField(null, DDJni.class, "sProgress", null);
        BillingClient.clearStore();
        // Restocked for each test: coins and noads are in-app products and vip is the one
        // subscription, which the validate test's expected prices depend on.
        BillingClient.addProduct("coins", INAPP, "$0.99");
        BillingClient.addProduct("noads", INAPP, "$2.99");
        BillingClient.addProduct("vip", SUBS, "$4.99");
        mStdout = System.out;
        // Autoflush is on, so each println reaches mUnity before the assertions read it.
        System.setOut(new PrintStream(mUnity, true));
    }

    @After
    public void tearDown() {
        // Runs whether or not the test failed, so later tests and the runner print to the real
        // stdout.
        System.setOut(mStdout);
    }

    /**
     * Reflection reaches private fields; with a null target, as for INSTANCE and sProgress, the
     * field set is a static one.
     */
    private static void setField(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Starts the app, then hands UnityIap the tests' public key in place of the shipped (empty) one. */
    private void start() {
        // setup() runs onCreate, onStart and onResume, so MainActivity has already created
        // UnityIap with its own key before the next line runs.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        String key = Base64.encodeToString(sKeys.getPublic().getEncoded(), Base64.NO_WRAP);
        // Calls onCreate a second time, with the tests' key and no subscription SKUs; the
        // signature checks that follow use this key.
        UnityIap.getInstance().onCreate(key, Collections.<String>emptyList());
        idle();
        // Drops the messages sent during start-up, so assertions see only what the test's own
        // calls produced.
        mUnity.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs the exact bytes of the JSON string; changing the string by even one character
     * afterwards breaks the signature, which failureIsReportedForTheCurrentSku relies on.
     */
    private static Purchase signed(String sku, String token, boolean autoRenewing) throws Exception {
        JSONObject json = new JSONObject().put("productId", sku).put("purchaseToken", token);
        if (autoRenewing) {
            json.put("autoRenewing", true);
        }
        String data = json.toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(sKeys.getPrivate());
        signer.update(data.getBytes());
        // NO_WRAP keeps the Base64 signature on a single line.
        return new Purchase(data, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private String unity() {
        return mUnity.toString();
    }

    private static String heard(String method, String message) {
        // Builds one printed message; for example, heard("onSubscriptions", "null") gives
        // "UnitySendMessage UnityIap.onSubscriptions(null)".
        return "UnitySendMessage UnityIap." + method + "(" + message + ")";
    }

    private static boolean progressShowing() {
        // Only the latest dialog is checked, so an older dialog still showing goes unseen once a
        // newer one has been built.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private boolean noAdPreference() {
        // Reads the flag stored under DDIap_NOAD in the activity's private preferences; it is
        // false when never written.
        return mController.get().getPreferences(Context.MODE_PRIVATE).getBoolean("DDIap_NOAD", false);
    }

    @Test
    public void startConnectsBillingAndLoadsOwnedPurchases() throws Exception {
        Purchase owned = signed("vip", "t-vip", true);
        // With true, the purchase goes among those already owned, which restore reports; tests
        // that pass false hand it to the next billing flow instead.
        BillingClient.handPurchase(owned, true);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();

        assertTrue(UnityIap.isIAPSupported());
        // The shipped key is empty: the owned purchase fails the signature check and is dropped.
        assertTrue(unity().contains(heard("onSubscriptions", "null")));
        // Nothing passed the check, so the list reads as an empty JSON array, while the message
        // above carried null.
        assertEquals("[]", UnityIap.getSubscriptions());
    }

    @Test
    public void purchaseOfConsumableSucceedsAndIsConsumed() throws Exception {
        start();
        Purchase coins = signed("coins", "t-coins", false);
        BillingClient.handPurchase(coins, false);

        UnityIap.purchase("coins");
        // Runs just one task, so the waiting dialog can be seen up before the billing flow
        // finishes.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(progressShowing());
        idle();

        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", coins.getOriginalJson())));
        assertFalse(progressShowing());
        // The first log under the launcher's tag comes from its GameHandler, so the finished SKU
        // reached PubShareService's handler.
        assertTrue(ShadowLog.getLogsForTag("melteno").get(0).msg.contains("coins"));
        // Consumed: a restore no longer reports it.
        mUnity.reset();
        UnityIap.restore();
        idle();
        assertFalse(unity().contains("onProductPurchaseSucceeded"));
    }

    @Test
    public void subscriptionSucceedsAndIsReportedToTheGame() throws Exception {
        start();
        Purchase vip = signed("vip", "t-vip", true);
        BillingClient.handPurchase(vip, false);

        UnityIap.subscription("vip");
        idle();

        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", vip.getOriginalJson())));
        // The subscription is reported twice: once as a purchase, and once as its JSON inside a
        // one-element array.
        assertTrue(unity().contains(heard("onSubscriptions", "[" + vip.getOriginalJson() + "]")));
        assertFalse(progressShowing());
    }

    @Test
    public void restoreReportsOwnedPurchasesAndSubscriptions() throws Exception {
        start();
        Purchase noads = signed("noads", "t-noads", false);
        Purchase vip = signed("vip", "t-vip", true);
        BillingClient.handPurchase(noads, true);
        BillingClient.handPurchase(vip, true);
        UnityIap.setNonConsumableSku("noads");

        UnityIap.restore();
        idle();

        // Restore sends the subscription list and a purchase success for both owned purchases, the
        // subscription included.
        assertTrue(unity().contains(heard("onSubscriptions", "[" + vip.getOriginalJson() + "]")));
        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", noads.getOriginalJson())));
        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", vip.getOriginalJson())));
    }

    @Test
    public void validateAnswersPricesOfTheKnownSkus() throws Exception {
        start();

        // The reply is a single JSON object that maps each priced SKU to its price string.
        UnityIap.validate("coins|noads|vip|unknown");
        idle();

        // vip is a subscription and unknown is not sold: neither is among the in-app prices.
        assertTrue(unity().contains(heard("onProductValidateSucceeded", "{\"coins\":\"$0.99\",\"noads\":\"$2.99\"}")));
    }

    @Test
    public void requestMadeWhileBillingConnectsRunsOnceConnected() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Called right after setup with no drain, so the connection is still pending when validate
        // runs.
        UnityIap.getInstance().onCreate("", Collections.<String>emptyList());

        // The game asks for prices before billing has finished connecting.
        DDIap.getInstance().validate("coins");
        // One drain finishes the connection and then runs the request that was waiting on it.
        idle();

        assertTrue(unity().contains(heard("onProductValidateSucceeded", "{\"coins\":\"$0.99\"}")));
    }

    @Test
    public void consumeDroppedByAFailedReconnectCanBeMadeAgain() throws Exception {
        start();
        Purchase coins = signed("coins", "t-coins", false);
        BillingClient.handPurchase(coins, true);
        // Turned off before the new manager connects, so its first connection attempt fails.
        BillingClient.setBillingUnavailable(true);
        // A second BillingManager alongside UnityIap's own, with DDIap as its listener, so its
        // results reach the game as messages.
        BillingManager manager = new BillingManager(mController.get(), DDIap.getInstance(), "");
        idle();

        // This consume meets a failed reconnect and is dropped.
        manager.consumeAsync(coins);
        idle();
        BillingClient.setBillingUnavailable(false);
        // With billing back, the same purchase is consumed again, and the success message below
        // shows that this attempt went through.
        manager.consumeAsync(coins);
        idle();

        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", coins.getOriginalJson())));
    }

    @Test
    public void purchaseOfNoAdSkuSwitchesAdsOffAndKeepsIt() throws Exception {
        start();
        // noads is marked to switch ads off; until it is bought, isIAPNoAD stays false.
        UnityIap.setNoAd("noads", true);
        BillingClient.handPurchase(signed("noads", "t-noads", false), false);
        assertFalse(UnityIap.isIAPNoAD());

        UnityIap.purchase("noads");
        idle();

        assertTrue(UnityIap.isIAPNoAD());
        // The flag is written to preferences as well as held in memory.
        assertTrue(noAdPreference());
    }

    @Test
    public void nonConsumablePurchaseFinishesWithoutConsuming() throws Exception {
        start();
        Purchase noads = signed("noads", "t-noads", false);
        BillingClient.handPurchase(noads, false);
        // Marked before the purchase, so the purchase path sees it and leaves the purchase
        // unconsumed.
        UnityIap.setNonConsumableSku("noads");

        UnityIap.purchase("noads");
        idle();
        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", noads.getOriginalJson())));

        // Still owned: a restore reports it again.
        mUnity.reset();
        UnityIap.restore();
        idle();
        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", noads.getOriginalJson())));
    }

    @Test
    public void subscriptionsStateFollowsOwnedSubscriptions() throws Exception {
        // Checked before start(), while the value reset in setUp still holds.
        assertFalse(UnityIap.isSubscriptionInited());
        Purchase vip = signed("vip", "t-vip", true);
        BillingClient.handPurchase(vip, true);
        start();

        UnityIap.restore();
        idle();

        assertTrue(UnityIap.isSubscriptionInited());
        assertEquals("[" + vip.getOriginalJson() + "]", UnityIap.getSubscriptions());
    }

    @Test
    public void purchaseArrivingWhilePausedIsHandledOnResume() throws Exception {
        start();
        Purchase coins = signed("coins", "t-coins", false);
        BillingClient.handPurchase(coins, false);

        UnityIap.purchase("coins");
        // Paused before the drain, so the result stays unhandled for as long as the activity is
        // paused.
        mController.pause();
        idle();
        assertFalse(unity().contains("onProductPurchaseSucceeded"));

        // Resuming lets UnityIap handle the result that was held back.
        mController.resume();
        idle();
        assertTrue(unity().contains(heard("onProductPurchaseSucceeded", coins.getOriginalJson())));
    }

    @Test
    public void deviceThatCannotBillShowsNotSupportedAndFails() throws Exception {
        // Turned off before start, so the first connection fails and isIAPSupported reads false.
        BillingClient.setBillingUnavailable(true);
        start();
        assertFalse(UnityIap.isIAPSupported());

        UnityIap.purchase("coins");
        UnityIap.subscription("vip");
        idle();

        assertTrue(unity().contains(heard("onProductPurchaseFailed", "coins")));
        assertTrue(unity().contains(heard("onProductPurchaseFailed", "vip")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("In-app purchases are not supported on this device.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Dismissed first, so a dialog showing after restore has to be a new alert raised by
        // restore.
        dialog.dismiss();
        UnityIap.restore();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void callsBeforeOnCreateAreRefused() {
        // No activity is built in this test, so UnityIap is still in the state that setUp left it.
        assertFalse(UnityIap.isIAPSupported());
        assertFalse(UnityIap.isIAPNoAD());
        assertFalse(UnityIap.isSubscriptionInited());
        assertEquals("[]", UnityIap.getSubscriptions());

        UnityIap.purchase("coins");
        UnityIap.subscription("vip");
        UnityIap.validate("coins");
        UnityIap.restore();
        idle();

        // The whole output is compared: purchase and subscription fail by SKU, while validate and
        // restore print nothing.
        assertEquals(heard("onProductPurchaseFailed", "coins") + "\n" + heard("onProductPurchaseFailed", "vip") + "\n",
                unity());
        // Refused calls build no waiting dialog.
        assertFalse(progressShowing());
    }

    @Test
    public void failureIsReportedForTheCurrentSku() throws Exception {
        start();

        // Nothing paid: the flow ends USER_CANCELED with no purchase list.
        UnityIap.purchase("coins");
        idle();
        assertTrue(unity().contains(heard("onProductPurchaseFailed", "coins")));
        assertFalse(progressShowing());

        // A purchase whose signature fails is dropped: an OK update with nothing in it.
        mUnity.reset();
        Purchase genuine = signed("noads", "t-noads", false);
        // The added space changes the signed bytes but not the JSON's meaning, so only the
        // signature check can catch it.
        Purchase forged = new Purchase(genuine.getOriginalJson().replace("noads\"", "noads\" "), genuine.getSignature());
        BillingClient.handPurchase(forged, false);
        UnityIap.purchase("noads");
        idle();
        // The failure names noads, the SKU of the flow in progress, because the update carried no
        // purchase to take a name from.
        assertTrue(unity().contains(heard("onProductPurchaseFailed", "noads")));
        assertFalse(unity().contains("onProductPurchaseSucceeded"));
    }

    @Test
    public void adsSwitchOffByPerSkuEntryBeforeTheAutoType() throws Exception {
        start();
        // A subscription with no entry leaves ads on: the auto type covers one-off purchases only.
        BillingClient.handPurchase(signed("vip", "t-vip", true), false);
        UnityIap.subscription("vip");
        idle();
        assertFalse(UnityIap.isIAPNoAD());

        // A one-off purchase whose entry says no leaves ads on.
        UnityIap.setNoAdInfo("coins", false);
        BillingClient.handPurchase(signed("coins", "t-coins", false), false);
        UnityIap.purchase("coins");
        idle();
        assertFalse(UnityIap.isIAPNoAD());

        // A one-off purchase with no entry switches them off.
        BillingClient.handPurchase(signed("noads", "t-noads", false), false);
        UnityIap.purchase("noads");
        idle();
        assertTrue(UnityIap.isIAPNoAD());
        assertTrue(noAdPreference());
    }
}
