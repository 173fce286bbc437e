package com.dralerix.melteno.template;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The activity the game runs in, and a handler on the main thread.
 */
public class Utils {
    private static Activity sActivity;
    private static Handler sHandler;

    public static void setActivity(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }
}
