package com.ixnotia.admediation.common;

public class DGAdAssert {
    /**
     * Logs the message as an error when the state does not hold, and returns the state.
     */
    public static boolean checkState(boolean state, String message) {
        if (!state) {
            DGAdLog.e(message);
        }
        return state;
    }
}
