/*
 * Process-wide holder for a single GameHandler, reached through an eagerly built singleton. The
 * launcher sets the handler once; setting it again replaces it, and until it is set,
 * getGameHandler returns null.
 */
package com.dralerix.melteno.template;

/**
 * Holds the game's handler, which hears each finished purchase.
 */
public class PubShareService {
    public interface GameHandler {
        void onIabPurchaseFinished(String sku);
    }

    private static final PubShareService INSTANCE = new PubShareService();

    private GameHandler mGameHandler;

    public static PubShareService getInstance() {
        return INSTANCE;
    }

    public void setGameHandler(GameHandler handler) {
        mGameHandler = handler;
    }

    public GameHandler getGameHandler() {
        return mGameHandler;
    }
}
