package com.ixnotia.admediation.common;

import android.util.Log;

/**
 * The ad adapters' log, under one tag. A message given without arguments is written as it is.
 */
public class DGAdLog {
    private static final String TAG = "DGAdMediation";

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
