package com.engin;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

/**
 * Sends billing results to the game: one message each, to the method named after the call.
 */
public class UnityMessenger {
    static final String GAME_OBJECT = "UnityIap";

    public static void onProductPurchaseSucceeded(String json) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "onProductPurchaseSucceeded", json);
    }

    public static void onProductPurchaseFailed(String sku) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "onProductPurchaseFailed", sku);
    }

    public static void onProductValidateSucceeded(String json) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "onProductValidateSucceeded", json);
    }

    /** A null list reaches the game as null. */
    public static void onSubscriptions(JSONArray subscriptions) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "onSubscriptions", subscriptions != null ? subscriptions.toString() : null);
    }
}
